package com.cylerex.skradio.main

import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaMetadataRetriever
import android.media.session.PlaybackState
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import androidx.viewpager.widget.ViewPager
import app.radio.RadioStation
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.cylerex.firadio.R
import com.cylerex.skradio.Host
import com.cylerex.skradio.HostMediaSession
import com.cylerex.skradio.activities.AboutActivity
import com.cylerex.skradio.activities.MainActivity
import com.cylerex.skradio.activities.ProductsActivity
import com.cylerex.skradio.activities.SettingsActivity
import com.cylerex.skradio.activities.ThemesActivity
import com.cylerex.skradio.enums.InfoTypeEnum
import com.cylerex.skradio.services.MusicService
import com.cylerex.skradio.ui.ReorderAdapter
import com.cylerex.skradio.viewModel.MainViewModel
import com.google.android.material.slider.Slider
import model.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import switchicon.SwitchIconView
import ui.RadiosAdapter

/**
 * Every seeded URL and website is built on this base, so station i streams from BASE_URL followed
 * by i.
 */
private const val BASE_URL = "http://127.0.0.1:1/"

/** MainActivity's jobs as a user works them, on stations A FM..D FM. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var radios: List<RadioStation>
    /**
     * Looked up on each use, so it follows whichever activity the latest launch built.
     */
    private val viewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]
    private val currentName get() = viewModel.getCurrentRadio().value!!.name
    private val panelOpen get() = view<SlidingPaneLayout>(R.id.sliding_panel).isOpen
    private fun string(id: Int, vararg formatArgs: Any) = activity.getString(id, *formatArgs)
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * Each tap is followed by 100 of idle time, so posted work and short animations settle before
     * the next check.
     */
    private fun View.tap() = performClick().also { Host.idle(100) }
    private fun tap(id: Int) = view<View>(id).tap()
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun MaterialDialog.tap(button: WhichButton = WhichButton.POSITIVE) = getActionButton(button).tap()
    private fun Dialog.set(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Dialog.tap(id: Int) = findViewById<View>(id).tap()
    private fun started() = shadowOf(activity).nextStartedActivity
    /**
     * The Intent wrapped inside the next started chooser; the !! throws if the started Intent
     * carries none.
     */
    private fun chosen() = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    private fun session() = HostMediaSession.all.last()
    /**
     * Waits until the latest media session's current metadata names the station at index in radios
     * by its id.
     */
    private fun playing(index: Int) = Host.waitFor("station $index") {
        session().currentMetadata!!.getString(MediaMetadata.METADATA_KEY_MEDIA_ID).takeIf { it == "${radios[index].id}" }
    }

    /** The first [favourites] stations are favourites in this order. */
    private fun seed(favourites: Int) {
        Preference("key_ads_consent", "1").save()
        // Station i gets the i-th letter, URLs BASE_URL plus i and website BASE_URL plus w plus i.
        // With favourites 3, for example, C FM at index 2 becomes a favourite with order 3.
        // Favourites are saved a second time after their flag and order change.
        radios = "ABCD".mapIndexed { index, letter ->
            RadioStation("$letter FM", "$BASE_URL$index", "$BASE_URL$index", "${BASE_URL}w$index", null, false).apply {
                save(); if (index < favourites) { setFavourite(true); favouriteOrder = index + 1; save() }
            }
        }
    }

    private fun launch(bind: Boolean = true) {
        if (bind) Host.bindMusicService() else Host.forgetEarlierApplication()
        // visible() attaches the window, which frames() needs to draw the decor view.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        Host.idle(500)
    }

    /** The panel slides only while the window is drawn. */
    private fun frames() = activity.window.decorView.let { decor ->
        val canvas = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        // Forty draws with 16 of idle between them give the panel's slide time to run; the bitmap
        // takes the decor's size, so the window must already be laid out.
        repeat(40) { decor.draw(canvas); Host.idle(16) }
    }

    private fun rows() = view<RecyclerView>(R.id.rv_radios).run {
        // Measuring and laying out at 400 by 4000 pixels makes the list create rows for its whole
        // content, not just a screenful, before the children are read.
        measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY)); layout(0, 0, 400, 4000)
        (0 until childCount).map(::getChildAt)
    }

    /**
     * Station rows are recognised by their RadiosAdapter holder tag; any other row is labelled by
     * its text as a TextView.
     */
    private fun View.label() = (tag as? RadiosAdapter.BaseRadioHolder)?.radio?.name ?: (this as? TextView)?.text.toString()
    private fun row(name: String) = rows().first { it.label() == name }
    /**
     * Keeps only tagged rows; the assertions below rely on the add-own and suggest rows being left
     * out.
     */
    private fun stations() = rows().filter { it.tag != null }.map { it.label() }
    private fun edit(name: String) = row(name).findViewById<View>(R.id.iv_radio_item_edit).tap()

    @Test
    fun pagerArrowsAndSwipe() {
        // Three favourites give three pager pages; the arrows and a direct page change each switch
        // playback to that page's station.
        seed(3); launch()
        val pager = view<ViewPager>(R.id.vp_radios)
        assertEquals(3, pager.adapter!!.count)
        tap(R.id.iv_next); playing(1)
        assertEquals(listOf("B FM", 1), listOf(currentName, pager.currentItem))
        tap(R.id.iv_previous); playing(0)
        assertEquals(listOf("A FM", 0), listOf(currentName, pager.currentItem))
        pager.currentItem = 1
        playing(1)
        pager.currentItem = 2
        playing(2)
        assertEquals("C FM", currentName)
    }

    @Test
    fun oneStationNoArrowsAndHeart() {
        seed(0); launch()
        // With no favourites, both arrows are hidden as INVISIBLE.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(R.id.iv_next, R.id.iv_previous).map { view<View>(it).visibility })
        // The heart is tapped twice. On, the station becomes a favourite, shows the filled icon,
        // appears twice in the list and toasts the add message. Off reverses each of these.
        for ((favourite, icon, message) in listOf(Triple(true, R.drawable.ic_heart, R.string.favourites_add), Triple(false, R.drawable.ic_heart_o, R.string.favourites_remove))) {
            tap(R.id.iv_favourite)
            assertEquals(listOf(favourite, icon, if (favourite) 2 else 1, "A FM " + string(message)), listOf(RadioStation(radios[0].id).isFavourite,
                shadowOf(view<ImageView>(R.id.iv_favourite).drawable).createdFromResId, stations().count { it == "A FM" }, ShadowToast.getTextOfLatestToast()))
        }
    }

    @Test
    fun panelListFilterClearAndSelect() {
        seed(1); launch()
        // The toolbar tap opens the panel, and frames() lets the slide finish before isOpen is
        // read.
        tap(R.id.t_main_toolbar); frames()
        assertTrue(panelOpen)
        // With one favourite, A FM is listed twice: once among the favourites and once among all
        // stations.
        val all = listOf("A FM", "A FM", "B FM", "C FM", "D FM")
        assertEquals(all, stations())
        // The query c f keeps only C FM, and clearing it restores the full list; both results are
        // waited for because the list updates after the text changes.
        view<EditText>(R.id.met_radio_search).setText("c f")
        Host.waitFor("the filter") { stations().takeIf { it == listOf("C FM") } }
        tap(R.id.iv_clear)
        Host.waitFor("the emptied search") { stations().takeIf { it == all } }
        // Choosing a row plays that station and closes the panel.
        row("C FM").tap(); frames()
        playing(2)
        assertEquals(listOf("C FM", false), listOf(currentName, panelOpen))
    }

    @Test
    fun reorderSavesOrder() {
        seed(3); launch()
        // A long press on a favourite opens the reorder dialog. Moving item 0 to position 2 gives
        // the order B, C, A, which is stored on confirmation as favouriteOrder 3, 1, 2 for A, B
        // and C.
        row("A FM").performLongClick()
        ((dialog().getCustomView() as RecyclerView).adapter as ReorderAdapter).moveItem(0, 2)
        dialog().tap()
        assertEquals(listOf(3, 1, 2), radios.take(3).map { RadioStation(it.id).favouriteOrder })
        Host.waitFor("the new order in the list") { stations().take(3).takeIf { it == listOf("B FM", "C FM", "A FM") } }
    }

    @Test
    fun ownStreams() {
        seed(0); launch()
        // The add-own row opens a form; submitting it empty marks both fields required and keeps
        // the form open.
        row(string(R.string.list_add_own)).tap()
        val form = dialog()
        fun error(id: Int) = form.findViewById<EditText>(id).error?.toString()
        form.tap()
        assertEquals(listOf(string(R.string.field_required), string(R.string.field_required), true), listOf(error(R.id.met_radio_name), error(R.id.met_url), form.isShowing))
        // A name matching the seeded B FM is rejected with already_exists even though the URL is
        // valid.
        form.set(R.id.met_radio_name, "B FM"); form.set(R.id.met_url, "${BASE_URL}own"); form.tap()
        assertEquals(listOf(string(R.string.already_exists), true), listOf(error(R.id.met_radio_name), form.isShowing))
        form.set(R.id.met_radio_name, "Own"); form.tap()
        // Reads the stored own stations as name and high-quality URL pairs.
        fun own() = RadioStation.COMPANION.ownStations.map { (it as RadioStation).run { "$name $highQualityUrl" } }
        assertEquals(listOf(false, "Own ${BASE_URL}own"), listOf(form.isShowing) + own())
        // Editing the own station replaces both its name and its URL; in the edit dialog, the
        // negative button then removes it from storage and from the list.
        edit("Own")
        dialog().apply { set(R.id.met_radio_name, "Own 2"); set(R.id.met_url, "${BASE_URL}2") }.tap()
        assertEquals(listOf("Own 2 ${BASE_URL}2"), own())
        edit("Own 2")
        dialog().tap(WhichButton.NEGATIVE)
        assertEquals(listOf(listOf<String>(), false), listOf(own(), "Own 2" in stations()))
    }

    @Test
    fun suggest() {
        seed(1); launch()
        // Taps the suggest row, types a name and moves to the next step, returning the dialog for
        // the later steps.
        fun suggest(name: String) = row(string(R.string.list_suggest)).tap().let { ShadowDialog.getLatestDialog().apply { set(R.id.met_radio_name, name); tap(R.id.b_next) } }
        // A near miss, cc fm, is answered with a did-you-mean for C FM, and accepting it switches
        // to C FM.
        var suggestion = suggest("cc fm")
        assertEquals(string(R.string.did_you_mean, "C FM"), suggestion.findViewById<TextView>(R.id.tv_did_you_mean).text.toString())
        suggestion.tap(R.id.b_yes)
        assertEquals("C FM", currentName)
        // An unknown name with a website ends in a chooser for a SENDTO mail whose text contains
        // both.
        suggestion = suggest("Qwerty")
        suggestion.set(R.id.met_website, "q.example"); suggestion.tap(R.id.b_finish)
        val mail = chosen()
        assertEquals(listOf(Intent.ACTION_SENDTO, true), listOf(mail.action, mail.getStringExtra(Intent.EXTRA_TEXT)!!.run { contains("Qwerty") && contains("q.example") }))
    }

    @Test
    fun infoShareAndHoax() {
        seed(1)
        // The station gets the hoax type and a low-quality URL carrying BASE_URL0 as its url query
        // parameter; the retriever reports 128000 for BASE_URL0, which the dialog shows as 128
        // kbps.
        radios[0].apply { infoType = InfoTypeEnum.hoax; lowQualityUrl = "http://radio.example/radio?url=${BASE_URL}0"; save() }
        ShadowMediaMetadataRetriever.addMetadata("${BASE_URL}0", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000")
        launch()
        // Launching with a hoax station shows exactly one view holding the hoax snackbar text.
        assertEquals(1, ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, string(R.string.type_hoax_snackbar), View.FIND_VIEWS_WITH_TEXT) }.size)
        // The song is pushed straight into the session's metadata and must then reach tv_song.
        session().real.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "${radios[0].id}")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Song").build())
        Host.waitFor("the song") { view<TextView>(R.id.tv_song).text.takeIf { it == "Song" } }
        tap(R.id.iv_info)
        val info = ShadowDialog.getLatestDialog()
        // Each info row holds a label and a value with the value in child 1, while the hoax
        // message row keeps its text in child 0.
        fun rowText(id: Int, child: Int = 1) = (info.findViewById<ViewGroup>(id).getChildAt(child) as TextView).text.toString()
        Host.waitFor("the bitrate") { rowText(R.id.sb_bitrate).takeIf { it == string(R.string.bitrate_kbps, 128) } }
        assertEquals(listOf("${BASE_URL}w0", "${BASE_URL}0", "Song", string(R.string.type_hoax_message)),
            listOf(rowText(R.id.sb_website), rowText(R.id.sb_url), rowText(R.id.sb_song), rowText(R.id.sb_infotype_message, 0)))
        // Share starts a chooser that wraps an ACTION_SEND Intent.
        info.tap(R.id.sb_share)
        assertEquals(Intent.ACTION_SEND, chosen().action)
    }

    @Test
    fun sleepTimer() {
        seed(1); launch()
        // Opens the timer dialog, types the minutes and confirms.
        fun timer(minutes: String) = tap(R.id.siv_timer).also { dialog().apply { set(R.id.met_shutdown_min, minutes) }.tap() }
        fun state() = listOf(view<TextView>(R.id.tv_timer).text.toString(), view<SwitchIconView>(R.id.siv_timer).isIconEnabled, viewModel.getTimerRunning())
        val off = listOf(string(R.string.no_time), false, false)
        // Empty and zero minutes both leave the timer off.
        timer(""); timer("0")
        assertEquals(off, state())
        // After idling 1000, a 2-minute timer reads 1:59 with its icon and running flag on;
        // tapping the running timer and confirming cancels it.
        timer("2"); Host.idle(1000)
        assertEquals(listOf("1:59", true, true), state())
        tap(R.id.siv_timer); dialog().tap()
        assertEquals(off, state())
        // A 1-minute timer left to idle past 61000 turns itself off and stops playback in the
        // session.
        timer("1"); Host.idle(61_000)
        assertEquals(off, state())
        Host.waitFor("playback to stop") { session().currentState!!.state.takeIf { it == PlaybackState.STATE_STOPPED } }
    }

    @Test
    fun volume() {
        seed(1); launch()
        val audio = activity.getSystemService(AudioManager::class.java)
        val music = AudioManager.STREAM_MUSIC
        val slider = view<Slider>(R.id.s_volume)
        // The slider works in percent of the music stream's range: 40 sets volume 6, and an
        // outside change to 12 reads back as 80, both consistent with a maximum of 15.
        slider.value = 40f
        assertEquals(6, audio.getStreamVolume(music))
        Host.idle(600)
        audio.setStreamVolume(music, 12, 0)
        // The outside change is announced by notifying the music volume settings URI, which the
        // slider observes.
        activity.contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
        Host.idle(100)
        assertEquals(80f, slider.value)
    }

    @Test
    fun menu() {
        seed(1)
        // MusicService is made unbindable and launch(false) skips Host's binding, so the menu is
        // tested without the service.
        RuntimeEnvironment.getApplication().let { shadowOf(it).declareComponentUnbindable(ComponentName(it, MusicService::class.java)) }
        launch(false)
        val shadow = shadowOf(activity)
        // Each item starts an activity, compared by class name, except action_like_us_ig, which
        // opens the ig_link address and is compared by data string.
        val opened = listOf(R.id.action_about, R.id.action_themes, R.id.action_enhancements, R.id.action_settings, R.id.action_like_us_ig)
            .map { shadow.clickMenuItem(it); started().run { component?.className ?: dataString } }
        assertEquals(listOf(AboutActivity::class, ThemesActivity::class, ProductsActivity::class, SettingsActivity::class).map { it.qualifiedName } + string(R.string.ig_link), opened)
        shadow.clickMenuItem(R.id.action_equalizer)
        assertEquals(string(R.string.equalizer_error), ShadowToast.getTextOfLatestToast())
        val notifications = activity.getSystemService(NotificationManager::class.java)
        // A posted notification shows what closing clears: the close item first asks, and only
        // confirming removes it and finishes the activity.
        notifications.notify(1, NotificationCompat.Builder(activity, "c").setSmallIcon(R.drawable.ic_menu).build())
        shadow.clickMenuItem(R.id.action_close); Host.idle(100)
        assertEquals(listOf(1, false), listOf(shadowOf(notifications).size(), activity.isFinishing))
        dialog().tap()
        assertEquals(listOf(0, true), listOf(shadowOf(notifications).size(), activity.isFinishing))
    }

    @Test
    fun rateDialog() {
        seed(1)
        // The rate dialog appears from the fifth launch: 4 shows none and 5 shows it. After it is
        // declined, the next launch adds none, so the shown count stays 1.
        Preference("key_total_launches", "4").save(); launch()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        Preference("key_total_launches", "5").save(); launch()
        dialog().tap(WhichButton.NEGATIVE)
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
