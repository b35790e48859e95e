package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylerex.firadio.R;

/** View binding of layout/alarm.xml (written by hand, shaped like a generated one). */
public final class AlarmBinding {

    @NonNull
    private final LinearLayout rootView;

    /** The form (include alarm_form). */
    @NonNull
    public final AlarmFormContentBinding b;

    /** Close (iv_alarm_back). */
    @NonNull
    public final ImageView c;

    /** The ad banner's place (ll_alarm_ads). */
    @NonNull
    public final LinearLayout f;

    private AlarmBinding(@NonNull LinearLayout rootView, @NonNull AlarmFormContentBinding b, @NonNull ImageView c,
                         @NonNull LinearLayout f) {
        this.rootView = rootView;
        this.b = b;
        this.c = c;
        this.f = f;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AlarmBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AlarmBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.alarm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AlarmBinding bind(@NonNull View rootView) {
        return new AlarmBinding((LinearLayout) rootView,
                AlarmFormContentBinding.bind(rootView.findViewById(R.id.alarm_form)),
                rootView.findViewById(R.id.iv_alarm_back),
                rootView.findViewById(R.id.ll_alarm_ads));
    }
}
