/*
 * Drives the alarm feature end to end: the main screen's label sets or clears a simple alarm after
 * its permission prompts, the advanced form stores its fields and schedules a ring, and firing a
 * scheduled ring opens the ringing screen, which plays the station's stream or the bundled alarm
 * sound. Scheduled alarms are read from the shadow AlarmManager. The ring is the one entry
 * carrying alarm-clock info, and a notice is the one without it. ring() must run before
 * defaultSound(), because only ring() installs the player listener and the sound's media info. The
 * FullScreenIntents shadow answers the full-screen-intent check from a flag that mainScreen sets.
 */
package com.cylerex.skradio.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.radio.RadioStation
import app.radio.util.PlaybackHelper
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.cylerex.firadio.R
import com.cylerex.skradio.Host
import com.cylerex.skradio.activities.MainActivity
import com.cylerex.skradio.activities.alarm.AlarmRingActivity
import com.cylerex.skradio.activities.alarm.AlarmSettingsActivity
import com.google.android.material.slider.Slider
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import model.Alarm
import model.AlarmEntity
import model.Preference
import model.RadioRepository
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The alarms: the main screen's simple alarm, the advanced form, and the ringing screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenIntents::class])
class AlarmTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the application AlarmManager's shadow afresh and
     * scheduledAlarms reflects the latest change.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Holds every ShadowMediaPlayer created after ring() registers its listener, in creation
     * order; defaultSound() searches it from the end.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * The latest screen opened by ring(), kept so stopRinging can stop its player after the test.
     */
    private var ringing: AlarmRingActivity? = null

    @Before
    fun forgetEarlierApplication() = Host.forgetEarlierApplication()

    /** A player left running would ring on into the next test. */
    @After
    fun stopRinging() {
        // Only an unfinished ringing screen is stopped; if the test already pressed stop, or never
        // rang, nothing happens.
        ringing?.takeUnless { it.isFinishing }?.findViewById<View>(R.id.b_ring_stop)?.performClick()
    }

    /**
     * With grant false, nothing is granted: no media or notification permission, no exact alarms
     * and no full-screen intents, so a label click must walk through each request.
     */
    private fun mainScreen(grant: Boolean = true): MainActivity {
        if (grant) shadowOf(app).grantPermissions("android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS")
        ShadowAlarmManager.setCanScheduleExactAlarms(grant)
        FullScreenIntents.allowed = grant
        return Host.startApp()
    }

    /**
     * Presses the positive button of the most recently shown dialog, which must be a
     * MaterialDialog or the cast throws.
     */
    private fun positive() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

    /** The alarm clock set for the next ring (a notice before it is set as a plain alarm). */
    private fun ringAlarm() = alarms.scheduledAlarms.single { it.alarmClockInfo != null }

    /**
     * Turns the ring's trigger time into a local Calendar so tests can compare hour, minute and
     * weekday.
     */
    private fun nextRing() = Calendar.getInstance().apply { timeInMillis = ringAlarm().triggerAtMs }

    /**
     * Uses url for both the low- and the high-quality address, and returns the saved station so
     * its id can be used.
     */
    private fun ownStation(url: String) = RadioStation("Loopback FM", url, url, "", true).also { it.save(); RadioRepository.instance.reset() }

    @Test
    fun simpleAlarmAsksItsPermissionsIsSetShownAndRemoved() {
        // Starts with nothing granted, so each step of the label's permission chain can be
        // observed.
        val main = mainScreen(grant = false)
        val label = main.findViewById<TextView>(R.id.tv_alarm)
        label.performClick()
        // The two runtime permissions are asked one per request, media first; each is granted and
        // its result fed back as 0, PackageManager.PERMISSION_GRANTED, before the next one is
        // asked.
        for (permission in listOf("android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS")) {
            val asked = shadowOf(main).lastRequestedPermission
            assertEquals(permission, asked.requestedPermissions.single())
            shadowOf(app).grantPermissions(permission)
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        }
        // Exact alarms, then full-screen intents: each a dialog that opens the settings page granting it.
        fun settingsOpened() = positive().let { shadowOf(main).nextStartedActivity.action }
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settingsOpened())
        // The settings page never really runs, so the grant is flipped by hand and the label
        // clicked again to resume the chain.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        label.performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settingsOpened())
        FullScreenIntents.allowed = true
        label.performClick()
        // Only after both special grants does the click reach the time picker, which is found by
        // its fragment tag once pending work has run.
        Host.idle()

        val picker = main.supportFragmentManager.findFragmentByTag("RadioStartTimepicker") as TimePickerDialog
        // Calling the listener with 7:30 shows 07:30 on the label, enables the simple entity and
        // schedules the alarm clock at 07:30 local time.
        picker.onTimeSetListener.onTimeSet(picker, 7, 30, 0)
        assertEquals("07:30", label.text)
        val stored = AlarmEntity.find(false)!!
        assertTrue(stored.enabled)
        val at = nextRing()
        assertEquals(listOf(7, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        // Clicking the label of a set alarm opens a confirmation; accepting it disables the
        // entity, restores the no-time text and cancels every scheduled alarm.
        label.performClick()
        positive()
        assertEquals(main.getString(R.string.no_time), label.text)
        assertFalse(AlarmEntity.find(false)!!.enabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun advancedFormKeepsDaysStationVolumeAndNameAndWarnsOfLoudVolume() {
        // With this preference the label opens the advanced form in place of the time picker.
        Preference("key_inapp_full_alarms", "1").save()
        ownStation("http://127.0.0.1:9/")
        val main = mainScreen()
        main.findViewById<View>(R.id.tv_alarm).performClick()
        // The same Intent is reused below to reopen the form, so the second instance shows what
        // the first stored.
        val open = shadowOf(main).nextStartedActivity
        var form = Robolectric.buildActivity(AlarmSettingsActivity::class.java, open).setup().get()
        val days = listOf(R.id.tv_day_mon, R.id.tv_day_tue, R.id.tv_day_wed, R.id.tv_day_thu, R.id.tv_day_fri, R.id.tv_day_sat, R.id.tv_day_sun)
        form.findViewById<View>(R.id.sw_alarm_enabled).performClick()
        form.findViewById<View>(R.id.tv_day_mon).performClick()
        form.findViewById<View>(R.id.tv_day_fri).performClick()
        // The station dialog searches by text; the wait ends only when the list holds exactly one
        // row, the match, which is then clicked.
        form.findViewById<View>(R.id.tv_alarm_station).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.met_radio_search).setText("loopback")
        val list = dialog.findViewById<RecyclerView>(R.id.rv_radios)
        Host.waitFor("the search") { list.getChildAt(0)?.takeIf { list.adapter!!.itemCount == 1 } }.performClick()
        val volume = form.findViewById<Slider>(R.id.s_alarm_volume)
        // The loudness warning starts between 69 and 70: 69 shows no toast, while 70 shows
        // alarm_volume_too_high.
        volume.value = 69f
        assertNull(ShadowToast.getLatestToast())
        volume.value = 70f
        assertEquals(form.getString(R.string.alarm_volume_too_high), ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.met_alarm_name).setText("Work")
        // With only Monday and Friday chosen, the next ring falls on one of them whatever day the
        // test runs.
        val at = nextRing()
        assertTrue(at.get(Calendar.DAY_OF_WEEK) in listOf(Calendar.MONDAY, Calendar.FRIDAY))
        form.finish()

        // A fresh form built from the same Intent must load every field back from storage;
        // selected days are those whose content description ends in alarm on.
        form = Robolectric.buildActivity(AlarmSettingsActivity::class.java, open).setup().get()
        val on = days.filter { form.findViewById<View>(it).contentDescription.endsWith("alarm on") }
        assertEquals(listOf(R.id.tv_day_mon, R.id.tv_day_fri), on)
        assertEquals("Loopback FM", form.findViewById<TextView>(R.id.tv_alarm_station).text.toString())
        assertEquals(70f, form.findViewById<Slider>(R.id.s_alarm_volume).value)
        assertEquals("Work", form.findViewById<EditText>(R.id.met_alarm_name).text.toString())
    }

    @Test
    fun notifyBeforeSetsANoticeThatShowsTheAlarmsTimeAndName() {
        // Built without an Intent, so the default time applies; the notice title below shows it as
        // 07:00.
        val form = Robolectric.buildActivity(AlarmSettingsActivity::class.java).setup().get()
        form.findViewById<View>(R.id.sw_alarm_enabled).performClick()
        form.findViewById<EditText>(R.id.met_alarm_name).setText("Work")
        val minutes = form.findViewById<EditText>(R.id.met_alarm_postpone)
        // A non-zero postpone adds a second scheduled alarm without alarm-clock info, set 15
        // minutes, 900000 ms, before the ring.
        minutes.setText("15")
        val notice = alarms.scheduledAlarms.single { it.alarmClockInfo == null }
        assertEquals(15 * 60_000L, ringAlarm().triggerAtMs - notice.triggerAtMs)
        // Firing the notice posts a single notification that is titled with the ring time, carries
        // the alarm's name and opens MainActivity when tapped.
        alarms.fireAlarm(notice)
        Host.idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Alarm at 07:00", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Work", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        // Setting 0 removes the notice, so only the ring stays scheduled.
        minutes.setText("0")
        assertEquals(listOf(ringAlarm()), alarms.scheduledAlarms)
    }

    /** Fires the alarm set for the next ring and opens the ringing screen it starts, once the network is there. */
    private fun ring(): AlarmRingActivity {
        // The bundled alarm sound is given a 1000 ms duration and no preparation delay, so the
        // shadow player can prepare and start it.
        val resource = PlaybackHelper.getResourceUri(app, R.raw.alarm)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, resource), ShadowMediaPlayer.MediaInfo(1000, 0))
        // Records every player the app creates from here on, for defaultSound() to inspect.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network reports internet capability, which the ringing screen looks for
        // before it plays.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build())
        alarms.fireAlarm(ringAlarm())
        Host.idle()
        // The ring's broadcast starts the ringing screen; the screen is built from the Intent the
        // application started, and it is recorded for stopRinging.
        val ring = Robolectric.buildActivity(AlarmRingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        ringing = ring
        // Connectivity is announced only after the screen is set up, so the running screen
        // receives the broadcast.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Host.idle()
        return ring
    }

    private fun advancedAlarm(url: String) {
        Preference("key_inapp_full_alarms", "1").save()
        // The alarm is advanced, enabled and tied to the own station, and it is saved before
        // Alarm.schedule so the scheduled ring refers to a stored alarm.
        val alarm = AlarmEntity().apply { advanced = true; enabled = true; radioId = ownStation(url).id }
        alarm.save()
        Alarm.schedule(app, alarm)
    }

    /**
     * Waits until the most recently created STARTED player is playing the bundled alarm resource,
     * then returns its shadow.
     */
    private fun defaultSound() = Host.waitFor("the default sound") {
        players.lastOrNull { it.state == ShadowMediaPlayer.State.STARTED }?.takeIf {
            it.dataSource == DataSource.toDataSource(app, PlaybackHelper.getResourceUri(app, R.raw.alarm))
        }
    }

    @Test
    fun ringingScreenRequestsTheStationsStream() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("ID3"))
        // Port 0 lets the system choose a free loopback port, which server.url then includes.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        advancedAlarm(server.url("/live.mp3").toString())
        val ring = ring()
        assertEquals("Loopback FM", ring.findViewById<TextView>(R.id.tv_ring_station).text.toString())
        // takeRequest returns null after 10 ms without a request, so the wait retries until the
        // stream has been fetched.
        assertEquals("/live.mp3", Host.waitFor("the stream request") { server.takeRequest(10, TimeUnit.MILLISECONDS) }.path)
        server.shutdown()
    }

    @Test
    fun unreachableStreamFallsBackToTheDefaultSound() {
        val server = MockWebServer()
        // The server is started only to get a free port and then shut down, leaving a URL where
        // nothing listens.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        val url = server.url("/live.mp3").toString()
        server.shutdown()
        advancedAlarm(url)
        ring()
        defaultSound()
    }

    @Test
    fun streamWithAnUntrustedCertificateFallsBackToTheDefaultSound() {
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()).build().sslSocketFactory(), false)
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("ID3"))
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        advancedAlarm(server.url("/live.mp3").toString())
        ring()
        defaultSound()
        assertEquals(0, server.requestCount)
        server.shutdown()
    }

    @Test
    fun stopEndsTheRingingAndDeactivatesTheSimpleAlarm() {
        // A simple 7:30 alarm is set directly, so its ring is the one ring() fires.
        Alarm.setSimpleAlarm(app, 7, 30)
        val ring = ring()
        val sound = defaultSound()
        // Stop finishes the screen, ends the player, disables the simple alarm and leaves nothing
        // scheduled.
        ring.findViewById<View>(R.id.b_ring_stop).performClick()
        assertTrue(ring.isFinishing)
        assertEquals(ShadowMediaPlayer.State.END, sound.state)
        assertFalse(AlarmEntity.find(false)!!.enabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}

/** Whether the user lets the app show full-screen intents (asked from API 34 on). */
@Implements(NotificationManager::class)
class FullScreenIntents : ShadowNotificationManager() {
    /**
     * Robolectric calls this in place of NotificationManager.canUseFullScreenIntent, and it
     * returns the shared flag.
     */
    @Implementation
    protected fun canUseFullScreenIntent() = allowed

    companion object {
        /**
         * Static for the whole process: it starts false and keeps its last value across tests
         * until a test sets it again.
         */
        var allowed = false
    }
}
