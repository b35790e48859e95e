package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.cylerex.firadio.R;
import com.google.android.material.slider.Slider;

import switchicon.SwitchIconView;

/** View binding of layout activity_main, written as the generated one would be (includes: main_slider, main_radios). */
public final class ActivityMainBinding {

    @NonNull
    private final CoordinatorLayout rootView;
    @NonNull public final CoordinatorLayout clMain;
    @NonNull public final FrameLayout flPlay;
    @NonNull public final ImageView ivDecoration;
    @NonNull public final ImageView ivFavourite;
    @NonNull public final ImageView ivInfo;
    @NonNull public final ImageView ivPlay;
    @NonNull public final MainRadiosBinding layoutRadios;
    @NonNull public final MainSliderBinding layoutSlider;
    @NonNull public final LinearLayout llAdLayout;
    @NonNull public final Slider sVolume;
    @NonNull public final SwitchIconView sivAlarm;
    @NonNull public final SwitchIconView sivTimer;
    @NonNull public final SlidingPaneLayout slidingPanel;
    @NonNull public final TextView tvAlarm;
    @NonNull public final TextView tvTimer;

    private ActivityMainBinding(@NonNull CoordinatorLayout rootView) {
        this.rootView = rootView;
        clMain = rootView;
        flPlay = find(rootView, R.id.fl_play, "flPlay");
        ivDecoration = find(rootView, R.id.iv_decoration, "ivDecoration");
        ivFavourite = find(rootView, R.id.iv_favourite, "ivFavourite");
        ivInfo = find(rootView, R.id.iv_info, "ivInfo");
        ivPlay = find(rootView, R.id.iv_play, "ivPlay");
        layoutRadios = MainRadiosBinding.bind(find(rootView, R.id.layout_radios, "layoutRadios"));
        layoutSlider = MainSliderBinding.bind(find(rootView, R.id.layout_slider, "layoutSlider"));
        llAdLayout = find(rootView, R.id.ll_ad_layout, "llAdLayout");
        sVolume = find(rootView, R.id.s_volume, "sVolume");
        sivAlarm = find(rootView, R.id.siv_alarm, "sivAlarm");
        sivTimer = find(rootView, R.id.siv_timer, "sivTimer");
        slidingPanel = find(rootView, R.id.sliding_panel, "slidingPanel");
        tvAlarm = find(rootView, R.id.tv_alarm, "tvAlarm");
        tvTimer = find(rootView, R.id.tv_timer, "tvTimer");
    }

    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        return new ActivityMainBinding((CoordinatorLayout) rootView);
    }

    private static <T extends View> T find(View root, int id, String name) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return view;
    }
}
