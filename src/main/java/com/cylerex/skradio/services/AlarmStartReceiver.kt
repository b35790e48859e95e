package com.cylerex.skradio.services

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cylerex.firadio.R
import com.cylerex.skradio.activities.MainActivity
import com.cylerex.skradio.activities.alarm.AlarmRingActivity
import model.Alarm
import model.AlarmEntity
import java.util.Locale

/**
 * Receives a due alarm from the AlarmManager and opens the ringing screen, directly and through a
 * full-screen notification (the way in when the device is locked or the app is in the
 * background). A repeating alarm is set for its next day at once. A notice due before an alarm
 * posts a notification with the alarm's time and name that opens the main screen. After a
 * restart of the device it sets the alarms again.
 */
class AlarmStartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Alarm.scheduleAll(context)
            return
        }
        val id = intent.getIntExtra(EXTRA_ALARM_ID, 0)
        if (intent.action == ACTION_NOTIFY_BEFORE) {
            val alarm = AlarmEntity.find(id) ?: return
            val time = String.format(Locale.ROOT, "%02d:%02d", alarm.hour, alarm.minute)
            post(context, NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.alarm_at, time))
                .setContentText(alarm.name)
                .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build())
            return
        }
        if (!intent.getBooleanExtra(EXTRA_AGAIN, false)) retries = 0
        lastAlarmId = id
        AlarmEntity.find(id)?.let { if (it.enabled && it.advanced && it.days.isNotEmpty()) Alarm.schedule(context, it) }

        val ring = Intent(context, AlarmRingActivity::class.java)
            .putExtra(EXTRA_ALARM_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val open = PendingIntent.getActivity(context, id, ring, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(context.getString(R.string.alarm))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setAutoCancel(true)
            .build()
        post(context, notification)
        context.startActivity(ring)
    }

    /** Posts [notification] on the alarm channel, creating the channel first. */
    private fun post(context: Context, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.alarm), NotificationManager.IMPORTANCE_HIGH))
        }
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Notifications not allowed: for a ringing alarm the direct start is the only way in.
        }
    }

    companion object {
        const val EXTRA_ALARM_ID = "extra_alarm_id"
        const val ACTION_NOTIFY_BEFORE = "com.cylerex.skradio.action.ALARM_NOTIFY_BEFORE"
        const val NOTIFICATION_ID = 7001
        private const val EXTRA_AGAIN = "extra_again"
        private const val CHANNEL_ID = "alarm"
        private const val MAX_RETRIES = 3

        private var lastAlarmId = 0
        private var retries = 0

        /**
         * Rings the last alarm once more, with a new ringing screen (AlarmViewModel calls it after
         * stopping, when the device was not interactive, the sound failed or the audio focus was
         * lost). At most three times for one alarm.
         */
        fun trigger(application: Application) {
            if (retries++ >= MAX_RETRIES) return
            application.sendBroadcast(Intent(application, AlarmStartReceiver::class.java)
                .putExtra(EXTRA_ALARM_ID, lastAlarmId)
                .putExtra(EXTRA_AGAIN, true))
        }
    }
}
