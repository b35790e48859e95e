package com.cylerex.skradio.playback

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.TextView
import app.radio.RadioStation
import app.radio.util.SourceSelection
import com.cylerex.firadio.R
import com.cylerex.skradio.Host
import com.cylerex.skradio.activities.MainActivity
import com.cylerex.skradio.services.MusicService
import model.Preference
import model.RadioRepository
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Playback through MainActivity and MusicService, of own streams served live on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Every playback state the controller callback reports, in order, so tests can check the first
     * one.
     */
    private val states = mutableListOf<Int>()
    /**
     * A single capabilities object, applied again whenever a test adds a transport, as the
     * Wi-Fi-only test does.
     */
    private val network = ShadowNetworkCapabilities.newInstance()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private lateinit var service: MusicService
    private lateinit var activity: MainActivity
    private lateinit var controller: MediaControllerCompat

    @Before
    fun setUp() {
        RadioRepository.instance.reset()
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, network)
        server.dispatcher = object : Dispatcher() {
            // Any path ending in .m3u8 gets the playlist. Every other path gets a fresh stream()
            // body sent at 64000 bytes per second, four times the audio's 16000 bytes per second.
            override fun dispatch(request: RecordedRequest) = if (request.path!!.endsWith(".m3u8")) {
                // A live playlist with a 10-second target duration and one segment, seg.aac, which
                // the dispatcher then serves as the audio stream.
                MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.aac\n")
            } else stream().throttleBody(64000, 1, TimeUnit.SECONDS)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        // Only start() sets service, so this check avoids reading an unset lateinit field.
        if (::service.isInitialized) service.onDestroy()
        server.shutdown()
    }

    /** An ICY stream of 8 kHz 16-bit mono WAV silence, the song title in its first metadata block. */
    private fun stream(): MockResponse {
        // n bytes is 60 seconds of audio: 8000 samples of 2 bytes each, or 16000 bytes per second.
        val n = 16000 * 60
        // A 44-byte WAV header: RIFF size 36 + n, a 16-byte fmt chunk for PCM (1), 1 channel, 8000
        // Hz, 16000 bytes per second, block align 2 and 16 bits, then a data chunk of n zero
        // bytes.
        val audio = Buffer().writeUtf8("RIFF").writeIntLe(36 + n).writeUtf8("WAVEfmt ").writeIntLe(16).writeShortLe(1)
            .writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(n)
            .write(ByteArray(n))
        // ICY metadata is padded with zeros to a multiple of 16, so the 28-byte title becomes 32
        // bytes, announced below by a length byte of 2.
        val meta = "StreamTitle='Artist - Song';".toByteArray().let { it.copyOf((it.size + 15) / 16 * 16) }
        val body = Buffer()
        // The first 16000 audio bytes come before the title block, matching icy-metaint 16000.
        body.write(audio, 16000)
        body.writeByte(meta.size / 16).write(meta)
        // Each later 16000-byte block is followed by a zero length byte, meaning no new metadata;
        // the remaining 944000 bytes make exactly 59 full blocks.
        while (audio.size > 0) {
            body.write(audio, minOf(16000L, audio.size))
            body.writeByte(0)
        }
        return MockResponse().setHeader("Content-Type", "audio/wav").setHeader("icy-metaint", 16000).setBody(body)
    }

    /**
     * favouriteOrder is set to the id, so stations are ordered as they were created.
     */
    private fun station(name: String, low: String, high: String = low) =
        RadioStation(name, low, high, "", true).apply { save(); setFavourite(true); favouriteOrder = id; save() }

    private fun url(path: String) = server.url(path).toString()

    private fun start(vararg stations: RadioStation) {
        // The first station is selected before the service binds, so it is the one the session
        // loads; start then waits until the controller's metadata shows it.
        SourceSelection.selection.selectedSourceId = stations[0].id
        service = Host.bindMusicService()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The controller joins the service's session through its token, which must exist once
        // binding returns.
        controller = MediaControllerCompat(app, service.sessionToken!!)
        controller.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                states.add(state!!.state)
            }
        })
        Host.waitFor("the browser to connect") { mediaId()?.takeIf { it == "${stations[0].id}" } }
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun mediaId() = controller.metadata?.description?.mediaId
    private fun state() = controller.playbackState?.state
    /**
     * Polls 1 ms at a time until the server has recorded a request, then returns the oldest one
     * not yet taken.
     */
    private fun request() = Host.waitFor("a request") { server.takeRequest(1, TimeUnit.MILLISECONDS) }
    private fun path() = request().path
    private fun toast(id: Int) = Host.waitFor(app.getString(id)) { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(id) } }

    /** Until MainActivity shows the pause button, which it does while the session reports playing. */
    private fun waitPlaying() = Host.waitFor("playing") {
        activity.findViewById<View>(R.id.iv_play).contentDescription.takeIf { it == app.getString(R.string.label_pause) }
    }

    @Test
    fun playShowsSongTitleThenPauses() {
        start(station("A", url("/a")))
        click(R.id.fl_play)
        val request = request()
        assertEquals("/a", request.path)
        // The stream is fetched with a browser-style User-Agent.
        assertTrue(request.getHeader("User-Agent")!!.startsWith("Mozilla/5.0"))
        Host.waitFor("the song title") { activity.findViewById<TextView>(R.id.tv_song).text.takeIf { it == "Artist - Song" } }
        waitPlaying()
        // The very first reported state is BUFFERING, before any playing state.
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, states.first())
        // A second press on the same button pauses playback.
        click(R.id.fl_play)
        Host.idle(500)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
    }

    @Test
    fun hlsStationLoadsItsSegment() {
        start(station("H", url("/live.m3u8")))
        click(R.id.fl_play)
        assertEquals("/live.m3u8", path())
        // The segment named in the playlist is requested after the playlist itself.
        Host.waitFor("the segment") { server.takeRequest(1, TimeUnit.MILLISECONDS)?.path?.takeIf { it == "/seg.aac" } }
    }

    @Test
    fun autoplayStartsAndFocusLossPauses() {
        // With autoplay on, start() alone triggers the request and the autoplay toast.
        Preference("key_is_autoplay_enabled", "1").save()
        start(station("A", url("/a")))
        assertEquals("/a", path())
        toast(R.string.autoplay_toast)
        // The listener from the app's last focus request is called directly with a permanent loss,
        // which pauses playback.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.audioFocusRequest
        focus.onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        Host.idle(500)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
    }

    @Test
    fun nextAndPreviousChangeTheStation() {
        val a = station("A", url("/a"))
        val b = station("B", url("/b"))
        val c = station("C", url("/c"))
        start(a, b, c)
        click(R.id.iv_next)
        Host.waitFor("next") { mediaId()?.takeIf { it == "${b.id}" } }
        click(R.id.iv_previous)
        Host.waitFor("previous") { mediaId()?.takeIf { it == "${a.id}" } }
        click(R.id.iv_previous)
        // Previous from the first station wraps round to the last one, C.
        Host.waitFor("previous from the first") { mediaId()?.takeIf { it == "${c.id}" } }
    }

    @Test
    fun changeQualitySwitchesToTheHighUrl() {
        start(station("Q", url("/low"), url("/high")))
        click(R.id.fl_play)
        assertEquals("/low", path())
        waitPlaying()
        // High quality is switched on; the settings screen then returns RESULT_OK with
        // extras_quality true, so the service refetches from the high URL and publishes it as the
        // media URI.
        SourceSelection.selection.setHighQualityEnabled(app, true)
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val settings = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, Intent().putExtra("extras_quality", true))
        assertEquals("/high", path())
        assertEquals(url("/high"), controller.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
    }

    @Test
    fun sessionExtrasReachMainActivity() {
        // Opening port 0 and closing the socket again yields a loopback port where nothing
        // listens, so the station cannot be reached.
        val port = ServerSocket(0).use { it.localPort }
        start(station("Gone", "http://127.0.0.1:$port/gone"))
        shadowOf(activity).clickMenuItem(R.id.action_equalizer)
        // The equalizer Intent carries a non-zero audio session id equal to the one the session
        // publishes in its extras.
        val audioSessionId = shadowOf(activity).nextStartedActivity.getIntExtra("extra_audio_session_id", 0)
        assertNotEquals(0, audioSessionId)
        assertEquals(audioSessionId, controller.extras.getInt("com.cylerex.radio.EXTRA.AUDIO_SESSION_ID"))
        // With Wi-Fi-only set and no Wi-Fi transport, playback is refused with its own toast. Once
        // Wi-Fi is added, playback tries the dead port and ends in the generic error toast and
        // STATE_ERROR.
        Preference("key_is_wifi_only_enabled", "1").save()
        click(R.id.fl_play)
        toast(R.string.playback_wifi_only_error)
        shadowOf(network).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, network)
        click(R.id.fl_play)
        Host.waitFor("the error toast", 60) { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.playback_error) } }
        assertEquals(PlaybackStateCompat.STATE_ERROR, state())
    }

    @Test
    fun streamWithAnUntrustedCertificateIsRefused() {
        val https = MockWebServer()
        // Shares the plain server's dispatcher, so the same responses would be served if any
        // request got through.
        https.dispatcher = server.dispatcher
        https.useHttps(HandshakeCertificates.Builder().heldCertificate(HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()).build().sslSocketFactory(), false)
        https.start(InetAddress.getByName("127.0.0.1"), 0)
        start(station("Self-signed", https.url("/a").toString()))
        click(R.id.fl_play)
        toast(R.string.playback_error)
        // No request was recorded, so the connection failed during the TLS handshake.
        assertEquals(0, https.requestCount)
        https.shutdown()
    }
}
