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
    public final AlarmFormContentBinding alarmForm;

    /** Close (iv_alarm_back). */
    @NonNull
    public final ImageView ivAlarmBack;

    /** The ad banner's place (ll_alarm_ads). */
    @NonNull
    public final LinearLayout llAlarmAds;

    private AlarmBinding(@NonNull LinearLayout rootView, @NonNull AlarmFormContentBinding alarmForm, @NonNull ImageView ivAlarmBack,
                         @NonNull LinearLayout llAlarmAds) {
        this.rootView = rootView;
        this.alarmForm = alarmForm;
        this.ivAlarmBack = ivAlarmBack;
        this.llAlarmAds = llAlarmAds;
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
