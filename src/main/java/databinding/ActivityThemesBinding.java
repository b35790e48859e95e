package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.cylerex.firadio.R;
import com.google.android.material.tabs.TabLayout;

/** View binding for layout activity_themes, written the way the generated class would be. */
public final class ActivityThemesBinding {

    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView btnBack;
    @NonNull
    public final TextSwitcher tsThemeTitle;
    @NonNull
    public final TextSwitcher tsThemeDescription;
    @NonNull
    public final Button btnApplyNightOne;
    @NonNull
    public final Button btnApplyNightTwo;
    @NonNull
    public final LinearLayout llAdLayout;
    @NonNull
    public final ViewPager2 vpThemes;
    @Nullable
    public final TextView ivNextTheme;
    @Nullable
    public final TextView ivPreviousTheme;
    @NonNull
    public final TabLayout tabLayout;
    @NonNull
    public final Button btnBuy;
    @NonNull
    public final Button btnApply;

    private ActivityThemesBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        btnBack = find(rootView, R.id.btn_back);
        tsThemeTitle = find(rootView, R.id.ts_theme_title);
        tsThemeDescription = find(rootView, R.id.ts_theme_description);
        btnApplyNightOne = find(rootView, R.id.btn_apply_night_one);
        btnApplyNightTwo = find(rootView, R.id.btn_apply_night_two);
        llAdLayout = find(rootView, R.id.ll_ad_layout);
        vpThemes = find(rootView, R.id.vp_themes);
        ivNextTheme = rootView.findViewById(R.id.iv_next_theme);
        ivPreviousTheme = rootView.findViewById(R.id.iv_previous_theme);
        tabLayout = find(rootView, R.id.tab_layout);
        btnBuy = find(rootView, R.id.btn_buy);
        btnApply = find(rootView, R.id.btn_apply);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityThemesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityThemesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_themes, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityThemesBinding bind(@NonNull View rootView) {
        return new ActivityThemesBinding((LinearLayout) rootView);
    }

    private static <T extends View> T find(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
