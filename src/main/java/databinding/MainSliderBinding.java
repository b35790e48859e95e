/*
 * Binds the station pager panel's views (the previous and next icons, the song text and the pager)
 * from an inflated LinearLayout root. All four are required, so bind fails as soon as one is
 * missing.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.cylerex.firadio.R;

/** View binding of layout main_slider (the main screen's station pager), written as the generated one would be. */
public final class MainSliderBinding {

    @NonNull public final ImageView ivNext;
    @NonNull public final ImageView ivPrevious;
    @NonNull public final TextView tvSong;
    @NonNull public final ViewPager vpRadios;

    private MainSliderBinding(@NonNull LinearLayout rootView) {
        ivNext = find(rootView, R.id.iv_next, "ivNext");
        ivPrevious = find(rootView, R.id.iv_previous, "ivPrevious");
        tvSong = find(rootView, R.id.tv_song, "tvSong");
        vpRadios = find(rootView, R.id.vp_radios, "vpRadios");
    }

    @NonNull
    public static MainSliderBinding bind(@NonNull View rootView) {
        return new MainSliderBinding((LinearLayout) rootView);
    }

    private static <T extends View> T find(View root, int id, String name) {
        // T is inferred from the field being assigned, so a view of the wrong class under this id
        // fails with ClassCastException at that assignment in the constructor, not here.
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return view;
    }
}
