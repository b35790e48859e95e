package utils

import java.util.Locale
import model.AlarmEntity

/** The time of the main screen's alarm, for its time picker. */
object AlarmTimeHelper {

    /** "HH:mm" of the simple alarm, or null when it was never set. */
    fun getAlarmTime(): String? = AlarmEntity.find(false)?.let {
        String.format(Locale.ROOT, "%02d:%02d", it.hour, it.minute)
    }
}
