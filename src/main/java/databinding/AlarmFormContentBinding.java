package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cylerex.firadio.R;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.rengwuxian.materialedittext.MaterialEditText;

/** View binding of layout/alarm_form_content.xml (written by hand, shaped like a generated one). */
public final class AlarmFormContentBinding {

    /** station arrow (iv_alarm_station). */
    @NonNull
    public final ImageView ivAlarmStation;

    /** preview button (iv_alarm_preview). */
    @NonNull
    public final ImageView ivAlarmPreview;

    /** alarm name (met_alarm_name). */
    @NonNull
    public final MaterialEditText metAlarmName;

    /** postpone minutes (met_alarm_postpone). */
    @NonNull
    public final MaterialEditText metAlarmPostpone;

    /** volume (s_alarm_volume). */
    @NonNull
    public final Slider sAlarmVolume;

    /** enabled switch (sw_alarm_enabled). */
    @NonNull
    public final SwitchMaterial swAlarmEnabled;

    /** details switch: rising volume (sw_alarm_rising). */
    @NonNull
    public final SwitchMaterial swAlarmRising;

    /** name label (tv_alarm_name). */
    @NonNull
    public final TextView tvAlarmName;

    /** postpone unit (tv_alarm_postpone_unit). */
    @NonNull
    public final TextView tvAlarmPostponeUnit;

    /** time "HH:mm" (tv_alarm_time). */
    @NonNull
    public final TextView tvAlarmTime;

    /** volume label (tv_alarm_volume). */
    @NonNull
    public final TextView tvAlarmVolume;

    /** Friday (tv_day_fri). */
    @NonNull
    public final TextView tvDayFri;

    /** Monday (tv_day_mon). */
    @NonNull
    public final TextView tvDayMon;

    /** postpone label (tv_alarm_postpone). */
    @NonNull
    public final TextView tvAlarmPostpone;

    /** station name (tv_alarm_station). */
    @NonNull
    public final TextView tvAlarmStation;

    /** station row (ll_alarm_station). */
    @NonNull
    public final LinearLayout llAlarmStation;

    /** Saturday (tv_day_sat). */
    @NonNull
    public final TextView tvDaySat;

    /** Sunday (tv_day_sun). */
    @NonNull
    public final TextView tvDaySun;

    /** Thursday (tv_day_thu). */
    @NonNull
    public final TextView tvDayThu;

    /** Tuesday (tv_day_tue). */
    @NonNull
    public final TextView tvDayTue;

    /** Wednesday (tv_day_wed). */
    @NonNull
    public final TextView tvDayWed;

    private AlarmFormContentBinding(@NonNull ImageView ivAlarmStation, @NonNull ImageView ivAlarmPreview, @NonNull MaterialEditText metAlarmName, @NonNull MaterialEditText metAlarmPostpone, @NonNull Slider sAlarmVolume, @NonNull SwitchMaterial swAlarmEnabled, @NonNull SwitchMaterial swAlarmRising, @NonNull TextView tvAlarmName, @NonNull TextView tvAlarmPostponeUnit, @NonNull TextView tvAlarmTime, @NonNull TextView tvAlarmVolume, @NonNull TextView tvDayFri, @NonNull TextView tvDayMon, @NonNull TextView tvAlarmPostpone, @NonNull TextView tvAlarmStation, @NonNull LinearLayout llAlarmStation, @NonNull TextView tvDaySat, @NonNull TextView tvDaySun, @NonNull TextView tvDayThu, @NonNull TextView tvDayTue, @NonNull TextView tvDayWed) {
        this.ivAlarmStation = ivAlarmStation;
        this.ivAlarmPreview = ivAlarmPreview;
        this.metAlarmName = metAlarmName;
        this.metAlarmPostpone = metAlarmPostpone;
        this.sAlarmVolume = sAlarmVolume;
        this.swAlarmEnabled = swAlarmEnabled;
        this.swAlarmRising = swAlarmRising;
        this.tvAlarmName = tvAlarmName;
        this.tvAlarmPostponeUnit = tvAlarmPostponeUnit;
        this.tvAlarmTime = tvAlarmTime;
        this.tvAlarmVolume = tvAlarmVolume;
        this.tvDayFri = tvDayFri;
        this.tvDayMon = tvDayMon;
        this.tvAlarmPostpone = tvAlarmPostpone;
        this.tvAlarmStation = tvAlarmStation;
        this.llAlarmStation = llAlarmStation;
        this.tvDaySat = tvDaySat;
        this.tvDaySun = tvDaySun;
        this.tvDayThu = tvDayThu;
        this.tvDayTue = tvDayTue;
        this.tvDayWed = tvDayWed;
    }

    @NonNull
    public static AlarmFormContentBinding bind(@NonNull View rootView) {
        return new AlarmFormContentBinding(rootView.findViewById(R.id.iv_alarm_station),
                rootView.findViewById(R.id.iv_alarm_preview),
                rootView.findViewById(R.id.met_alarm_name),
                rootView.findViewById(R.id.met_alarm_postpone),
                rootView.findViewById(R.id.s_alarm_volume),
                rootView.findViewById(R.id.sw_alarm_enabled),
                rootView.findViewById(R.id.sw_alarm_rising),
                rootView.findViewById(R.id.tv_alarm_name),
                rootView.findViewById(R.id.tv_alarm_postpone_unit),
                rootView.findViewById(R.id.tv_alarm_time),
                rootView.findViewById(R.id.tv_alarm_volume),
                rootView.findViewById(R.id.tv_day_fri),
                rootView.findViewById(R.id.tv_day_mon),
                rootView.findViewById(R.id.tv_alarm_postpone),
                rootView.findViewById(R.id.tv_alarm_station),
                rootView.findViewById(R.id.ll_alarm_station),
                rootView.findViewById(R.id.tv_day_sat),
                rootView.findViewById(R.id.tv_day_sun),
                rootView.findViewById(R.id.tv_day_thu),
                rootView.findViewById(R.id.tv_day_tue),
                rootView.findViewById(R.id.tv_day_wed));
    }
}
