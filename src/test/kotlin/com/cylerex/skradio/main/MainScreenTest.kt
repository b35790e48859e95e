package com.cylerex.skradio.main

import android.app.*
import android.content.*
import android.content.Intent.*
import android.graphics.*
import android.media.*
import android.media.MediaMetadata.*
import android.view.*
import android.view.View.MeasureSpec.*
import android.widget.*
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.radio.RadioStation
import com.afollestad.materialdialogs.*
import com.afollestad.materialdialogs.WhichButton.*
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.cylerex.firadio.R
import com.cylerex.firadio.*
import com.cylerex.firadio.*
import com.cylerex.skradio.*
import com.cylerex.skradio.activities.*
import com.cylerex.skradio.enums.InfoTypeEnum
import com.cylerex.skradio.services.MusicService
import com.cylerex.skradio.ui.ReorderAdapter
import com.cylerex.skradio.viewModel.MainViewModel
import com.google.android.material.slider.Slider
import model.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import switchicon.SwitchIconView
import ui.RadiosAdapter

private const val U = "http://127.0.0.1:1/"

/** MainActivity's jobs as a user works them, on stations A FM..D FM. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    private lateinit var a: MainActivity
    private lateinit var s: List<RadioStation>
    private val vm get() = ViewModelProvider(a)[MainViewModel::class.java]
    private val cur get() = vm.getCurrentRadio().value!!.name
    private val open get() = v<androidx.slidingpanelayout.widget.SlidingPaneLayout>(R.id.sliding_panel).isOpen
    private fun r(id: Int, vararg f: Any) = a.getString(id, *f)
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun View.tap() = performClick().also { Host.idle(100) }
    private fun tap(id: Int) = v<View>(id).tap()
    private fun dlg() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun MaterialDialog.tap(b: WhichButton = POSITIVE) = getActionButton(b).tap()
    private fun Dialog.set(id: Int, t: String) = findViewById<EditText>(id).setText(t)
    private fun Dialog.tap(id: Int) = findViewById<View>(id).tap()
    private fun started() = shadowOf(a).nextStartedActivity
    private fun chosen() = started().getParcelableExtra(EXTRA_INTENT, Intent::class.java)!!
    private fun session() = HostMediaSession.all.last()
    private fun playing(i: Int) = Host.waitFor("station $i") { session().currentMetadata!!.getString(METADATA_KEY_MEDIA_ID).takeIf { it == "${s[i].id}" } }

    /** The first [favs] stations are favourites in this order. */
    private fun seed(favs: Int) {
        Preference("key_ads_consent", "1").save()
        s = "ABCD".mapIndexed { i, n ->
            RadioStation("$n FM", "$U$i", "$U$i", "${U}w$i", null, false).apply {
                save(); if (i < favs) { setFavourite(true); favouriteOrder = i + 1; save() }
            }
        }
    }

    private fun launch(bind: Boolean = true) {
        if (bind) Host.bindMusicService() else Host.forgetEarlierApplication()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        Host.idle(500)
    }

    /** The panel slides only while the window is drawn. */
    private fun frames() = a.window.decorView.let { d ->
        val c = Canvas(Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888))
        repeat(40) { d.draw(c); Host.idle(16) }
    }

    private fun rows() = v<RecyclerView>(R.id.rv_radios).run {
        measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(4000, EXACTLY)); layout(0, 0, 400, 4000)
        (0 until childCount).map(::getChildAt)
    }

    private fun View.label() = (tag as? RadiosAdapter.BaseRadioHolder)?.radio?.name ?: (this as? TextView)?.text.toString()
    private fun row(name: String) = rows().first { it.label() == name }
    private fun stations() = rows().filter { it.tag != null }.map { it.label() }
    private fun edit(name: String) = row(name).findViewById<View>(R.id.iv_radio_item_edit).tap()

    @Test
    fun pagerArrowsAndSwipe() {
        seed(3); launch()
        val pager = v<ViewPager>(R.id.vp_radios)
        assertEquals(3, pager.adapter!!.count)
        tap(R.id.iv_next); playing(1)
        assertEquals(listOf("B FM", 1), listOf(cur, pager.currentItem))
        tap(R.id.iv_previous); playing(0)
        assertEquals(listOf("A FM", 0), listOf(cur, pager.currentItem))
        pager.currentItem = 2
        playing(2)
        assertEquals("C FM", cur)
    }

    @Test
    fun oneStationNoArrowsAndHeart() {
        seed(0); launch()
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(R.id.iv_next, R.id.iv_previous).map { v<View>(it).visibility })
        for ((fav, icon, msg) in listOf(Triple(true, R.drawable.ic_heart, R.string.favourites_add), Triple(false, R.drawable.ic_heart_o, R.string.favourites_remove))) {
            tap(R.id.iv_favourite)
            assertEquals(listOf(fav, icon, if (fav) 2 else 1, "A FM " + r(msg)), listOf(RadioStation(s[0].id).isFavourite,
                shadowOf(v<ImageView>(R.id.iv_favourite).drawable).createdFromResId, stations().count { it == "A FM" }, ShadowToast.getTextOfLatestToast()))
        }
    }

    @Test
    fun panelListFilterClearAndSelect() {
        seed(1); launch()
        tap(R.id.t_main_toolbar); frames()
        assertTrue(open)
        val all = listOf("A FM", "A FM", "B FM", "C FM", "D FM")
        assertEquals(all, stations())
        v<EditText>(R.id.met_radio_search).setText("c f")
        Host.waitFor("the filter") { stations().takeIf { it == listOf("C FM") } }
        tap(R.id.iv_clear)
        Host.waitFor("the emptied search") { stations().takeIf { it == all } }
        row("C FM").tap(); frames()
        playing(2)
        assertEquals(listOf("C FM", false), listOf(cur, open))
    }

    @Test
    fun reorderSavesOrder() {
        seed(3); launch()
        row("A FM").performLongClick()
        ((dlg().getCustomView() as RecyclerView).adapter as ReorderAdapter).moveItem(0, 2)
        dlg().tap()
        assertEquals(listOf(3, 1, 2), s.take(3).map { RadioStation(it.id).favouriteOrder })
        Host.waitFor("the new order in the list") { stations().take(3).takeIf { it == listOf("B FM", "C FM", "A FM") } }
    }

    @Test
    fun ownStreams() {
        seed(0); launch()
        row(r(R.string.list_add_own)).tap()
        val d = dlg()
        fun error(id: Int) = d.findViewById<EditText>(id).error?.toString()
        d.tap()
        assertEquals(listOf(r(R.string.field_required), r(R.string.field_required), true), listOf(error(R.id.met_radio_name), error(R.id.met_url), d.isShowing))
        d.set(R.id.met_radio_name, "B FM"); d.set(R.id.met_url, "${U}own"); d.tap()
        assertEquals(listOf(r(R.string.already_exists), true), listOf(error(R.id.met_radio_name), d.isShowing))
        d.set(R.id.met_radio_name, "Own"); d.tap()
        fun own() = RadioStation.COMPANION.ownStations.map { (it as RadioStation).run { "$name $highQualityUrl" } }
        assertEquals(listOf(false, "Own ${U}own"), listOf(d.isShowing) + own())
        edit("Own")
        dlg().apply { set(R.id.met_radio_name, "Own 2"); set(R.id.met_url, "${U}2") }.tap()
        assertEquals(listOf("Own 2 ${U}2"), own())
        edit("Own 2")
        dlg().tap(NEGATIVE)
        assertEquals(listOf(listOf<String>(), false), listOf(own(), "Own 2" in stations()))
    }

    @Test
    fun suggest() {
        seed(1); launch()
        fun suggest(name: String) = row(r(R.string.list_suggest)).tap().let { ShadowDialog.getLatestDialog().apply { set(R.id.met_radio_name, name); tap(R.id.b_next) } }
        var d = suggest("cc fm")
        assertEquals(r(R.string.did_you_mean, "C FM"), d.findViewById<TextView>(R.id.tv_did_you_mean).text.toString())
        d.tap(R.id.b_yes)
        assertEquals("C FM", cur)
        d = suggest("Qwerty")
        d.set(R.id.met_website, "q.example"); d.tap(R.id.b_finish)
        val mail = chosen()
        assertEquals(listOf(ACTION_SENDTO, true), listOf(mail.action, mail.getStringExtra(EXTRA_TEXT)!!.run { contains("Qwerty") && contains("q.example") }))
    }

    @Test
    fun infoShareAndHoax() {
        seed(1)
        s[0].apply { infoType = InfoTypeEnum.hoax; lowQualityUrl = "http://radio.example/radio?url=${U}0"; save() }
        ShadowMediaMetadataRetriever.addMetadata("${U}0", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000")
        launch()
        assertEquals(1, ArrayList<View>().also { a.window.decorView.findViewsWithText(it, r(R.string.type_hoax_snackbar), View.FIND_VIEWS_WITH_TEXT) }.size)
        session().real.setMetadata(Builder().putString(METADATA_KEY_MEDIA_ID, "${s[0].id}").putString(METADATA_KEY_ARTIST, "Song").build())
        Host.waitFor("the song") { v<TextView>(R.id.tv_song).text.takeIf { it == "Song" } }
        tap(R.id.iv_info)
        val d = ShadowDialog.getLatestDialog()
        fun t(id: Int, i: Int = 1) = (d.findViewById<ViewGroup>(id).getChildAt(i) as TextView).text.toString()
        Host.waitFor("the bitrate") { t(R.id.sb_bitrate).takeIf { it == r(R.string.bitrate_kbps, 128) } }
        assertEquals(listOf("${U}w0", "${U}0", "Song", r(R.string.type_hoax_message)),
            listOf(t(R.id.sb_website), t(R.id.sb_url), t(R.id.sb_song), t(R.id.sb_infotype_message, 0)))
        d.tap(R.id.sb_share)
        assertEquals(ACTION_SEND, chosen().action)
    }

    @Test
    fun sleepTimer() {
        seed(1); launch()
        fun timer(min: String) = tap(R.id.siv_timer).also { dlg().apply { set(R.id.met_shutdown_min, min) }.tap() }
        fun state() = listOf(v<TextView>(R.id.tv_timer).text.toString(), v<SwitchIconView>(R.id.siv_timer).isIconEnabled, vm.getTimerRunning())
        val off = listOf(r(R.string.no_time), false, false)
        timer(""); timer("0")
        assertEquals(off, state())
        timer("2"); Host.idle(1000)
        assertEquals(listOf("1:59", true, true), state())
        tap(R.id.siv_timer); dlg().tap()
        assertEquals(off, state())
        timer("1"); Host.idle(61_000)
        assertEquals(off, state())
        Host.waitFor("playback to stop") { session().currentState!!.state.takeIf { it == android.media.session.PlaybackState.STATE_STOPPED } }
    }

    @Test
    fun volume() {
        seed(1); launch()
        val audio = a.getSystemService(AudioManager::class.java)
        val music = AudioManager.STREAM_MUSIC
        val slider = v<Slider>(R.id.s_volume)
        slider.value = 40f
        assertEquals(6, audio.getStreamVolume(music))
        Host.idle(600)
        audio.setStreamVolume(music, 12, 0)
        a.contentResolver.notifyChange(android.provider.Settings.System.getUriFor("volume_music_speaker"), null)
        Host.idle(100)
        assertEquals(80f, slider.value)
    }

    @Test
    fun menu() {
        seed(1)
        RuntimeEnvironment.getApplication().let { shadowOf(it).declareComponentUnbindable(ComponentName(it, MusicService::class.java)) }
        launch(false)
        val sa = shadowOf(a)
        val opened = listOf(R.id.action_about, R.id.action_themes, R.id.action_enhancements, R.id.action_settings, R.id.action_like_us_ig)
            .map { sa.clickMenuItem(it); started().run { component?.className ?: dataString } }
        assertEquals(listOf(AboutActivity::class, ThemesActivity::class, ProductsActivity::class, SettingsActivity::class).map { it.qualifiedName } + r(R.string.ig_link), opened)
        sa.clickMenuItem(R.id.action_equalizer)
        assertEquals(r(R.string.equalizer_error), ShadowToast.getTextOfLatestToast())
        val nm = a.getSystemService(NotificationManager::class.java)
        nm.notify(1, NotificationCompat.Builder(a, "c").setSmallIcon(R.drawable.ic_menu).build())
        sa.clickMenuItem(R.id.action_close); Host.idle(100)
        assertEquals(listOf(1, false), listOf(shadowOf(nm).size(), a.isFinishing))
        dlg().tap()
        assertEquals(listOf(0, true), listOf(shadowOf(nm).size(), a.isFinishing))
    }

    @Test
    fun rateDialog() {
        seed(1)
        Preference("key_total_launches", "4").save(); launch()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        Preference("key_total_launches", "5").save(); launch()
        dlg().tap(NEGATIVE)
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
