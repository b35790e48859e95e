/*
 * Binds the station list panel's views. bind takes an inflated LinearLayout root, and the
 * constructor looks up all four views by id, so a layout missing any of them fails at once rather
 * than later.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cylerex.firadio.R;
import com.rengwuxian.materialedittext.MaterialEditText;

/** View binding of layout main_radios (the main screen's station list panel), written as the generated one would be. */
public final class MainRadiosBinding {

    @NonNull public final ImageView ivClear;
    @NonNull public final ImageView ivSearch;
    @NonNull public final MaterialEditText metRadioSearch;
    @NonNull public final RecyclerView rvRadios;

    private MainRadiosBinding(@NonNull LinearLayout rootView) {
        ivClear = find(rootView, R.id.iv_clear, "ivClear");
        ivSearch = find(rootView, R.id.iv_search, "ivSearch");
        metRadioSearch = find(rootView, R.id.met_radio_search, "metRadioSearch");
        rvRadios = find(rootView, R.id.rv_radios, "rvRadios");
    }

    @NonNull
    public static MainRadiosBinding bind(@NonNull View rootView) {
        // A root of any other view class throws ClassCastException here.
        return new MainRadiosBinding((LinearLayout) rootView);
    }

    private static <T extends View> T find(View root, int id, String name) {
        T view = root.findViewById(id);
        if (view == null) {
            // The message carries the field name, not the id number, so it names the missing view
            // directly.
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return view;
    }
}
