package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.cylerex.firadio.R;

/** View binding of layout main_slider (the main screen's station pager), written as the generated one would be. */
public final class MainSliderBinding {

    @NonNull
    private final LinearLayout rootView;
    @NonNull public final ImageView ivNext;
    @NonNull public final ImageView ivPrevious;
    @NonNull public final TextView tvSong;
    @NonNull public final ViewPager vpRadios;

    private MainSliderBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        ivNext = find(rootView, R.id.iv_next, "ivNext");
        ivPrevious = find(rootView, R.id.iv_previous, "ivPrevious");
        tvSong = find(rootView, R.id.tv_song, "tvSong");
        vpRadios = find(rootView, R.id.vp_radios, "vpRadios");
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainSliderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainSliderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.main_slider, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MainSliderBinding bind(@NonNull View rootView) {
        return new MainSliderBinding((LinearLayout) rootView);
    }

    private static <T extends View> T find(View root, int id, String name) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return view;
    }
}
