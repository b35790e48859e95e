package model

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.radio.util.StreamUrlResolver
import com.cylerex.firadio.R
import com.cylerex.skradio.MyApplication
import com.cylerex.skradio.activities.MainActivity
import com.cylerex.skradio.services.AlarmStartReceiver
import java.util.Calendar
import java.util.Locale

/**
 * A stored alarm (an [AlarmEntity]) and its place on the AlarmManager: each enabled alarm is set
 * as an exact alarm clock for its next ring, which reaches [AlarmStartReceiver] with its id. An
 * advanced one with "Notify before" minutes also gets an exact alarm for a notice that much earlier.
 */
class Alarm(private val entity: AlarmEntity) {

    /** The stored alarm with this id (a blank, unsaved one when there is none). */
    constructor(id: Int) : this(AlarmEntity.find(id) ?: AlarmEntity())

    fun entity(): AlarmEntity = entity

    /** After ringing: an alarm that repeats on its days is set for its next day, any other is switched off. */
    fun dismiss() {
        if (entity.advanced && entity.days.isNotEmpty()) schedule(MyApplication.getAppContext(), entity)
        else entity.deactivate()
    }

    /** "Alarm in 7 h 30 min", or null when the alarm is off. */
    fun getTimeLeftText(context: Context): String? {
        if (!entity.enabled) return null
        val now = System.currentTimeMillis()
        val minutes = (entity.nextTime(now) - now + 59_999) / 60_000
        return context.getString(R.string.alarm_time_left, minutes / 60, minutes % 60)
    }

    companion object {

        /** The next ring of the enabled alarms: "07:30" within a day, "Mon 07:30" later; null when none is on. */
        fun getNextAlarmText(): String? {
            val now = System.currentTimeMillis()
            val next = AlarmEntity.findAll().filter { it.enabled }.minOfOrNull { it.nextTime(now) } ?: return null
            val calendar = Calendar.getInstance().apply { timeInMillis = next }
            val time = String.format(Locale.ROOT, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
            return if (next - now < AlarmManager.INTERVAL_DAY) time
            else StreamUrlResolver.getDayLabel((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7).toString() + " " + time
        }

        /** Sets the main screen's alarm to ring once at the next [hour]:[minute]. */
        fun setSimpleAlarm(context: Context, hour: Int, minute: Int): Alarm {
            val entity = AlarmEntity.find(false) ?: AlarmEntity()
            entity.enabled = true
            entity.hour = hour
            entity.minute = minute
            entity.save()
            schedule(context, entity)
            return Alarm(entity)
        }

        fun resetSimpleAlarm(context: Context) {
            AlarmEntity.find(false)?.deactivate()
        }

        /** The advanced alarm form comes with the full-alarms purchase. */
        fun isAdvancedAlarm(): Boolean = Preference.companion.getBoolean("key_inapp_full_alarms")

        fun isAlarmSet(): Boolean = AlarmEntity.find(false)?.enabled == true

        /** Sets every enabled alarm again (after a restart of the device). */
        fun scheduleAll(context: Context) {
            AlarmEntity.findAll().forEach { schedule(context, it) }
        }

        /** Puts a saved alarm on the AlarmManager for its next ring, or takes it off when it is off. */
        fun schedule(context: Context, entity: AlarmEntity) {
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val operation = PendingIntent.getBroadcast(context, entity.getId(),
                Intent(context, AlarmStartReceiver::class.java).putExtra(AlarmStartReceiver.EXTRA_ALARM_ID, entity.getId()),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The notice [AlarmEntity.postpone] minutes before the ring; its request code keeps apart from the ring's.
            val notice = PendingIntent.getBroadcast(context, -1 - entity.getId(),
                Intent(context, AlarmStartReceiver::class.java).setAction(AlarmStartReceiver.ACTION_NOTIFY_BEFORE)
                    .putExtra(AlarmStartReceiver.EXTRA_ALARM_ID, entity.getId()),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            manager.cancel(operation)
            manager.cancel(notice)
            if (!entity.enabled || entity.getId() == 0) return
            val now = System.currentTimeMillis()
            val time = entity.nextTime(now)
            val before = time - entity.postpone * 60_000L
            val notify = entity.advanced && entity.postpone > 0 && before > now
            val show = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            try {
                manager.setAlarmClock(AlarmManager.AlarmClockInfo(time, show), operation)
                if (notify) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, before, notice)
            } catch (e: SecurityException) {
                // Exact alarms not allowed (API 31+ without the permission): the nearest inexact one.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
                if (notify) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, before, notice)
            }
        }
    }
}
