// Stand-in for the switch-icon view library (not served): an icon that is shown full or faded.
// The main screen's alarm and timer icons (sivAlarm, sivTimer) use it.
package switchicon;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SwitchIconView extends AppCompatImageView {

    private boolean iconEnabled = true;

    public SwitchIconView(Context context) {
        super(context);
    }

    public SwitchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconEnabled(boolean enabled) {
        iconEnabled = enabled;
        setAlpha(enabled ? 1f : 0.4f);
    }

    public boolean isIconEnabled() {
        return iconEnabled;
    }
}
