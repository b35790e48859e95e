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
    public final ImageView c;

    /** preview button (iv_alarm_preview). */
    @NonNull
    public final ImageView d;

    /** alarm name (met_alarm_name). */
    @NonNull
    public final MaterialEditText f;

    /** postpone minutes (met_alarm_postpone). */
    @NonNull
    public final MaterialEditText g;

    /** volume (s_alarm_volume). */
    @NonNull
    public final Slider h;

    /** enabled switch (sw_alarm_enabled). */
    @NonNull
    public final SwitchMaterial i;

    /** details switch: rising volume (sw_alarm_rising). */
    @NonNull
    public final SwitchMaterial j;

    /** name label (tv_alarm_name). */
    @NonNull
    public final TextView m;

    /** postpone unit (tv_alarm_postpone_unit). */
    @NonNull
    public final TextView n;

    /** time "HH:mm" (tv_alarm_time). */
    @NonNull
    public final TextView o;

    /** volume label (tv_alarm_volume). */
    @NonNull
    public final TextView p;

    /** Friday (tv_day_fri). */
    @NonNull
    public final TextView q;

    /** Monday (tv_day_mon). */
    @NonNull
    public final TextView r;

    /** postpone label (tv_alarm_postpone). */
    @NonNull
    public final TextView s;

    /** station name (tv_alarm_station). */
    @NonNull
    public final TextView t;

    /** station row (ll_alarm_station). */
    @NonNull
    public final LinearLayout u;

    /** Saturday (tv_day_sat). */
    @NonNull
    public final TextView v;

    /** Sunday (tv_day_sun). */
    @NonNull
    public final TextView w;

    /** Thursday (tv_day_thu). */
    @NonNull
    public final TextView x;

    /** Tuesday (tv_day_tue). */
    @NonNull
    public final TextView y;

    /** Wednesday (tv_day_wed). */
    @NonNull
    public final TextView z;

    private AlarmFormContentBinding(@NonNull ImageView c, @NonNull ImageView d, @NonNull MaterialEditText f, @NonNull MaterialEditText g, @NonNull Slider h, @NonNull SwitchMaterial i, @NonNull SwitchMaterial j, @NonNull TextView m, @NonNull TextView n, @NonNull TextView o, @NonNull TextView p, @NonNull TextView q, @NonNull TextView r, @NonNull TextView s, @NonNull TextView t, @NonNull LinearLayout u, @NonNull TextView v, @NonNull TextView w, @NonNull TextView x, @NonNull TextView y, @NonNull TextView z) {
        this.c = c;
        this.d = d;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.m = m;
        this.n = n;
        this.o = o;
        this.p = p;
        this.q = q;
        this.r = r;
        this.s = s;
        this.t = t;
        this.u = u;
        this.v = v;
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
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
