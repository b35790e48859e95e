/*
 * Exercises the settings screen under Robolectric. Switches and list dialogs write preferences,
 * which a new PlayerSettingsViewModel reads back. Leaving the screen returns quality and buffer
 * size to the main screen, and export and import go through files picked via activity results and
 * content-resolver streams. The ad section, the issue dialog and the links follow preferences and
 * resources. open() builds a new SettingsActivity each time, so its views reflect whatever earlier
 * steps saved; a successful import finishes the screen and restarts at SplashActivity.
 */
package com.cylerex.skradio.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import app.radio.RadioStation
import app.radio.util.StreamUrlResolver
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.cylerex.firadio.R
import com.cylerex.skradio.Host
import com.cylerex.skradio.MyApplication
import com.cylerex.skradio.activities.SettingsActivity
import com.cylerex.skradio.activities.SplashActivity
import com.cylerex.skradio.viewModel.PlayerSettingsViewModel
import model.Preference
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import types.AudioFocusAction
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The application context backs the Preference-based view models and the content resolver
     * streams.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Taps row [index] of the latest list dialog. */
    private fun pick(index: Int): String {
        // The dialog's list is measured and laid out by hand so that rows up to [index] get view
        // holders. Without this, findViewHolderForAdapterPosition can return null and the !!
        // throws.
        val list = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        val size = MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 2000, 2000)
        val row = list.findViewHolderForAdapterPosition(index)!!.itemView
        row.performClick()
        // Returns the tapped row's title so callers can check which entry they hit; for example,
        // pick(9) gives "30 sec".
        return row.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_title).text.toString()
    }

    @Test
    fun switchesAndDialogsStoreTheirChoice() {
        val activity = open()
        val quality = activity.findViewById<View>(R.id.quality_switch)
        // The quality label offers the other setting, so "to high" means low quality is stored.
        assertTrue(quality.shows(activity.getString(R.string.change_quality_to_high)))
        // One click each turns quality, autoplay and wifi-only from off to on.
        listOf(R.id.quality_switch, R.id.autoplay_switch, R.id.wifi_only_switch).forEach { activity.click(it) }
        assertTrue(quality.shows(activity.getString(R.string.change_quality_to_low)))
        // shown from API 30 to 33 only
        assertFalse(activity.findViewById<View>(R.id.notification_switch).isShown)
        activity.click(R.id.audio_focus_button)
        // Row 2 of the audio focus list is AudioFocusAction.nothing, as checked below.
        pick(2)
        activity.click(R.id.buffer_size_button)
        // Row 9 of the buffer list reads 30 seconds and is stored as 30000 milliseconds.
        assertEquals(activity.getString(R.string.sec, "30"), pick(9))

        // A fresh view model reads back what the clicks stored.
        val stored = PlayerSettingsViewModel(app)
        assertTrue(stored.highQualityEnabled && stored.autoplayEnabled && stored.wifiOnlyEnabled)
        assertEquals(AudioFocusAction.nothing, stored.audioFocusAction)
        assertEquals(30000, stored.bufferSize)

        // The next open() runs as API 33, inside the range where the notification switch is shown.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        Preference("key_is_media_notification_enabled", "1").save()
        // The notification is stored as enabled, so a single click turns it off.
        open().findViewById<View>(R.id.notification_switch).also { assertTrue(it.isShown) }.performClick()
        assertFalse(PlayerSettingsViewModel(app).mediaNotificationEnabled)
    }

    /**
     * Collects descendants whose text contains [text] and checks that at least one is actually on
     * screen.
     */
    private fun View.shows(text: String) =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown }

    @Test
    fun finishingSendsQualityAndBufferSizeThroughMain() {
        val main = Host.startApp()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // The request the main screen started for a result is replayed, so the settings result
        // goes back the way main expects it.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        settings.click(R.id.quality_switch)
        settings.click(R.id.buffer_size_button)
        // Row 6 of the buffer list is 15 seconds, which is 15000 in the result.
        pick(6)
        // Back finishes with extras_quality, true after one click, and extras_buffer_size.
        settings.click(R.id.back_button)
        val result = shadowOf(settings)
        assertTrue(settings.isFinishing)
        assertTrue(result.resultIntent.getBooleanExtra("extras_quality", false))
        assertEquals(15000, result.resultIntent.getIntExtra("extras_buffer_size", 0))
    }

    /**
     * Taps the export or import button and then answers the picker request it started with
     * RESULT_OK and [uri], as a file picker would.
     */
    private fun pickFile(activity: SettingsActivity, button: Int, uri: Uri) {
        activity.click(button)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun exportThenImportRestoresSettings() {
        // An own favourite station and two preferences are stored so the export shows what is
        // written: the buffer size and the station are, the selected source id is not.
        RadioStation("Mine", "http://127.0.0.1/lq", null, null, true).apply { setFavourite(true) }.save()
        Preference("key_buffer_size", "20000").save()
        Preference("key_selected_source_id", "7").save()
        val activity = open()
        val file = Uri.parse("content://files/backup.json")
        val out = ByteArrayOutputStream()
        // Anything written to this URI lands in out.
        shadowOf(app.contentResolver).registerOutputStream(file, out)
        pickFile(activity, R.id.export_button, file)
        val json = out.toString()
        assertTrue(json, json.contains("\"key_buffer_size\": \"20000\"") && json.contains("\"Mine\"") && !json.contains("key_selected_source_id"))
        assertEquals(app.getString(R.string.settings_exported), ShadowToast.getTextOfLatestToast())

        // The buffer is changed and the station deleted, so the import must bring both back.
        Preference("key_buffer_size", "1000").save()
        MyApplication.COMPANION.database().delete(RadioStation.COMPANION.ownStations[0] as RadioStation)
        // Ads removal ownership and theme 2 are prepended to the exported JSON. The import keeps
        // ads removal at "0" and leaves the theme empty while the green theme is not owned.
        val lockedTheme = json.replaceFirst("{", "{\"key_inapp_ads_removal\": \"1\", \"key_theme\": \"2\",")
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(lockedTheme.toByteArray()))
        pickFile(activity, R.id.import_button, file)
        assertEquals(app.getString(R.string.settings_imported), ShadowToast.getTextOfLatestToast())
        assertEquals(20000, PlayerSettingsViewModel(app).bufferSize)
        // The one favourite left must be the restored own station.
        val restored = RadioStation.COMPANION.favouriteStations.single() as RadioStation
        assertTrue(restored.name == "Mine" && restored.isOwn)
        assertEquals(listOf("0", ""), listOf(Preference("key_inapp_ads_removal").value, Preference("key_theme").value))
        assertTrue(activity.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // With the green theme owned, the same file does set theme "2", so an imported theme
        // applies only when it is owned.
        Preference("key_inapp_green_theme", "1").save()
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(lockedTheme.toByteArray()))
        pickFile(open(), R.id.import_button, file)
        assertEquals("2", Preference("key_theme").value)
    }

    @Test
    fun exportToAScreenRebuiltWhileThePickerWasOpenWritesTheSettings() {
        Preference("key_buffer_size", "20000").save()
        // The controller is kept so the activity can be recreated while the picker request is
        // still open.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().click(R.id.export_button)
        val requestCode = shadowOf(controller.get()).nextStartedActivityForResult.requestCode
        val file = Uri.parse("content://files/backup.json")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(file, out)
        // The result arrives at the recreated activity under the old request code, and the export
        // must still be written.
        shadowOf(controller.recreate().get()).callOnActivityResult(requestCode, Activity.RESULT_OK, Intent().setData(file))
        assertTrue(out.toString(), out.toString().contains("\"key_buffer_size\": \"20000\""))
    }

    @Test
    fun malformedFileChangesNothing() {
        val activity = open()
        Preference("key_buffer_size", "2000").save()
        // The four bad inputs are text that is not JSON, an array, an object with no known keys,
        // and known keys with wrong types: a non-numeric buffer size and a number where a string
        // is stored. Each case gets its own URI from the text's hashCode.
        for (text in listOf("no json", "[]", "{\"other\": 1}", "{\"key_buffer_size\": \"abc\", \"key_high_quality\": 1}")) {
            val file = Uri.parse("content://files/" + text.hashCode())
            shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(text.toByteArray()))
            pickFile(activity, R.id.import_button, file)
            // The input text is the failure message, so a failing case names itself.
            assertEquals(text, app.getString(R.string.settings_not_imported), ShadowToast.getTextOfLatestToast())
        }
        // The buffer still at 2000 and quality still off show that nothing was taken even from the
        // fourth file's recognisable keys.
        assertEquals("2000", Preference("key_buffer_size").value)
        assertFalse(PlayerSettingsViewModel(app).highQualityEnabled)
        // A failed import leaves the screen open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun adSectionFollowsTheAdManager() {
        // Each call opens a new screen, so it sees the preferences saved just before. The order is
        // ad switch, providers, premium.
        fun shown() = open().let { a -> listOf(R.id.ad_switch, R.id.providers_button, R.id.premium_button).map { a.findViewById<View>(it).isShown } }
        // With consent unanswered, AdManagerBuilder gives a plain AdManager, so the switch and
        // providers are shown.
        assertEquals(listOf(true, true, false), shown())
        Preference("key_ads_consent", "0").save()
        // Refused consent gives a PremiumAdManager, which shows premium instead.
        assertEquals(listOf(false, false, true), shown())
        Preference("key_inapp_ads_removal", "1").save()
        // Owning ads removal hides all three.
        assertEquals(listOf(false, false, false), shown())
    }

    @Test
    fun reportIssueDialogAndLinks() {
        val activity = open()
        activity.click(R.id.report_issue_button)
        val dialog = ShadowDialog.getLatestDialog()
        fun shown(id: Int) = dialog.findViewById<View>(id).visibility == View.VISIBLE
        dialog.findViewById<View>(R.id.b_playback_issue).performClick()
        // Choosing a playback issue replaces the issue chooser with the playback panel.
        assertTrue(shown(R.id.cl_playback_issue) && !shown(R.id.ll_choose_issue))
        dialog.findViewById<View>(R.id.tv_playback_link).performClick()
        // The link opens as a started intent whose data is the resource's URL.
        assertEquals(activity.getString(R.string.playback_solution_link), shadowOf(activity).nextStartedActivity.dataString)
        dialog.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(shown(R.id.ll_choose_issue))
        dialog.findViewById<View>(R.id.b_other_issue).performClick()
        // Other issue starts an intent that carries the mail intent as EXTRA_INTENT; the mail
        // subject holds the app name and version.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("FiRadio (7.21.5-35)", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val understood = dialog.findViewById<TextView>(R.id.b_understood)
        // While the app is not exempt from battery optimisation, the button offers to open that
        // setting.
        assertEquals(activity.getString(R.string.ignore_battery_optimizaton), understood.text)
        understood.performClick()
        // Tapping it opens the battery optimisation settings and closes the dialog.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(dialog.isShowing)

        // Once the app is exempt, the same button only reads understood.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        activity.click(R.id.report_issue_button)
        assertEquals(activity.getString(R.string.understood), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.b_understood).text)

        // associate_link and fb_link are empty, the others set
        val visible = listOf(R.id.associate_view, R.id.facebook_button, R.id.instagram_button, R.id.beta_button, R.id.social_layout)
            .map { activity.findViewById<View>(it).isShown }
        assertEquals(listOf(false, false, true, true, true), visible)
        activity.click(R.id.privacy_button)
        assertEquals(activity.getString(R.string.privacy_policy_link), shadowOf(activity).nextStartedActivity.dataString)
        activity.click(R.id.support_button)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Confirming the support dialog opens the app link that StreamUrlResolver gives.
        assertEquals(StreamUrlResolver.getAppLink(activity), shadowOf(activity).nextStartedActivity.dataString)
    }
}

