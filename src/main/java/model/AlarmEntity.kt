package model

import android.content.ContentValues
import app.radio.DatabaseEntity
import app.radio.RadioStation
import com.cylerex.skradio.MyApplication
import java.util.Calendar

/**
 * One row of the alarms table: the simple alarm of the main screen (advanced = false, rings once)
 * or the advanced alarm of the alarm form (rings on its days, or once when it has none).
 * Days are 0 (Monday) to 6 (Sunday). The volume is a percentage; volumeRising is the form's
 * switch for a volume that rises from low instead of the fixed volume.
 */
class AlarmEntity : DatabaseEntity() {

    private var idAlarm = 0
    var enabled = false
    var advanced = false
    var hour = 7
    var minute = 0
    var days: Array<Int> = emptyArray()
    var radioId = 0
    var volume = 50
    var volumeRising = false
    var postpone = 5
    var name = ""

    /** The chosen station, for the form's state. */
    val radio: RadioStation? get() = station()

    override fun getTableName() = "alarms"

    override fun getIdColumn() = "id_alarm"

    override fun getId() = idAlarm

    override fun setId(id: Int) {
        idAlarm = id
    }

    override fun toContentValues() = ContentValues().apply {
        put("enabled", if (enabled) 1 else 0)
        put("advanced", if (advanced) 1 else 0)
        put("hour", hour)
        put("minute", minute)
        put("days", days.joinToString(","))
        put("id_radio_source", radioId)
        put("volume", volume)
        put("volume_rising", if (volumeRising) 1 else 0)
        put("postpone", postpone)
        put("name", name)
    }

    /** The chosen station, or null when none is chosen or it was removed. */
    fun station(): RadioStation? = if (radioId == 0) null else try {
        RadioStation(radioId)
    } catch (e: NumberFormatException) {
        null
    }

    fun name(): String? = name

    fun volume(): Int = volume

    fun volumePercent(): Int = volume.coerceIn(0, 100)

    fun isVolumeRising(): Boolean = volumeRising

    /** Switches the alarm off and takes it off the AlarmManager. */
    fun deactivate() {
        enabled = false
        if (getId() != 0) save()
        Alarm.schedule(MyApplication.getAppContext(), this)
    }

    /** The next time after [now] at which the alarm rings, whether it is enabled or not. */
    fun nextTime(now: Long): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        for (i in 0..7) {
            // Calendar counts Sunday as 1 and Saturday as 7; here Monday is 0 and Sunday 6.
            val day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
            if (calendar.timeInMillis > now && (!advanced || days.isEmpty() || day in days)) break
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        return calendar.timeInMillis
    }

    companion object {

        fun findAll(): List<AlarmEntity> = find(null, null)

        fun find(id: Int): AlarmEntity? = find("id_alarm = ?", id.toString()).firstOrNull()

        /** The alarm of the main screen (advanced false) or of the alarm form (advanced true). */
        fun find(advanced: Boolean): AlarmEntity? = find("advanced = ?", if (advanced) "1" else "0").firstOrNull()

        private fun find(where: String?, arg: String?): List<AlarmEntity> =
            MyApplication.COMPANION.database().query("alarms", where, arg?.let { arrayOf(it) }, "id_alarm").map { row ->
                AlarmEntity().apply {
                    idAlarm = row["id_alarm"]!!.toInt()
                    enabled = row["enabled"] == "1"
                    advanced = row["advanced"] == "1"
                    hour = row["hour"]!!.toInt()
                    minute = row["minute"]!!.toInt()
                    days = row["days"].orEmpty().split(",").filter { it.isNotEmpty() }.map { it.toInt() }.toTypedArray()
                    radioId = row["id_radio_source"]!!.toInt()
                    volume = row["volume"]!!.toInt()
                    volumeRising = row["volume_rising"] == "1"
                    postpone = row["postpone"]!!.toInt()
                    name = row["name"].orEmpty()
                }
            }
    }
}
