/*
 * Does the host's work under Robolectric: Host starts the app the way the launcher does and drives
 * the paused main looper. When used as shadows, HostMediaSession and HostMediaController keep
 * registries of live sessions and controllers, matched by session token. A session's setters store
 * each value and push it to the controllers of its token. A new controller copies the session's
 * current state, and its transport calls are rerouted by reflection into the session's callback
 * stub. The service must be bound before the splash screen starts.
 */
package com.cylerex.skradio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Looper
import android.os.Process
import androidx.lifecycle.ViewModelProvider
import androidx.media.MediaBrowserServiceCompat
import com.cylerex.skradio.activities.MainActivity
import com.cylerex.skradio.activities.SplashActivity
import com.cylerex.skradio.services.MusicService
import model.RadioRepository
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The host's part that Android does and Robolectric leaves to the test: binding the media browser
 * service for its clients, carrying a media session's state to the controllers of its token, and
 * their transport controls back to the session.
 */
object Host {

    /** Each test has a new Application; the view-model factory and the station cache would keep an earlier one's. */
    fun forgetEarlierApplication() {
        // Clearing the cached factory makes the next AndroidViewModelFactory.getInstance build one
        // for this test's Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        RadioRepository.instance.reset()
    }

    /**
     * Builds the real MusicService after clearing the earlier app's state, and registers its
     * binder so that any bindService for MusicService's component in this app receives it.
     */
    fun bindMusicService(): MusicService {
        forgetEarlierApplication()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // MediaBrowserServiceCompat returns its browser binder only for an intent with this
        // action.
        val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
        return service
    }

    /** The launcher's start: SplashActivity from [splash], then the MainActivity it hands over to. */
    fun startApp(splash: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)): MainActivity {
        bindMusicService()
        val splashActivity = Robolectric.buildActivity(SplashActivity::class.java, splash).setup().get()
        // The splash screen hands over only after background work, so the looper is idled until an
        // activity has been started; nextStartedActivity removes the intent it returns.
        val next = waitFor("the splash screen to hand over") { shadowOf(splashActivity).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // MainActivity is built from the handed-over intent, so its extras arrive; idling 1000 ms
        // of looper time then runs the delayed posts due within that span.
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get().also { idle(1000) }
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due by then; with 0 it
     * runs only what is due now.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles the main looper while background work runs, until [done] holds. */
    fun <T> waitFor(what: String, seconds: Long = 20, done: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            idle(100)
            done()?.let { return it }
            // The real sleep lets background threads progress between checks; the first non-null
            // result of done is returned.
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }
}

/**
 * Keeps the last flags, metadata, state, extras and queue set on the real session, so controllers
 * created later can copy them.
 */
@Implements(MediaSession::class)
class HostMediaSession : ShadowMediaSession() {
    @RealObject
    lateinit var real: MediaSession
    var currentFlags = 0
    var currentMetadata: MediaMetadata? = null
    var currentState: PlaybackState? = null
    var currentExtras: Bundle? = null
    var currentQueue: List<MediaSession.QueueItem>? = null

    private fun controllers() = HostMediaController.all.filter { it.token == real.sessionToken }

    @Implementation
    protected fun setFlags(flags: Int) {
        currentFlags = flags
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        currentMetadata = metadata
        // The controller's stored value is set before its callbacks run, so a callback that reads
        // the controller sees the new metadata.
        controllers().forEach { it.setMetadata(metadata); it.executeOnMetadataChanged(metadata) }
    }

    @Implementation
    protected fun setPlaybackState(state: PlaybackState?) {
        currentState = state
        controllers().forEach { it.setPlaybackState(state); it.executeOnPlaybackStateChanged(state) }
    }

    @Implementation
    protected fun setExtras(extras: Bundle?) {
        currentExtras = extras
        controllers().forEach { c -> c.setExtras(extras); c.callbacks.forEach { it.onExtrasChanged(extras) } }
    }

    @Implementation
    protected fun setQueue(queue: List<MediaSession.QueueItem>?) {
        currentQueue = queue
        controllers().forEach { c -> c.callbacks.forEach { it.onQueueChanged(queue) } }
    }

    companion object {
        val all = mutableListOf<HostMediaSession>()

        @Resetter
        @JvmStatic
        fun resetHost() {
            all.clear()
            ShadowMediaSession.reset()
        }
    }

    init {
        all.add(this)
    }
}

@Implements(MediaController::class)
class HostMediaController : ShadowMediaController() {
    @RealObject
    lateinit var real: MediaController
    lateinit var token: MediaSession.Token

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        this.token = token
        all.add(this)
        // A controller created after the session has set its state starts with that state rather
        // than empty.
        session()?.let { s -> setMetadata(s.currentMetadata); setPlaybackState(s.currentState); setExtras(s.currentExtras) }
        routeCommands()
    }

    /** Hands transport commands (play, next, sendCustomAction ...) to the session's callback, as the system does. */
    private fun routeCommands() {
        val binder = MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }
        val inert = binder.get(real)
        val type = Class.forName("android.media.session.ISessionController")
        // Replaces the controller's private session binder with a proxy for ISessionController;
        // the original binder is kept as inert.
        binder.set(real, Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
            val a = args ?: emptyArray()
            val stub = session()?.real?.let { MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(it) }
            // For a call m with n arguments, the stub method sought is "on" plus m's name without
            // a leading "send", capitalised, taking n + 2 parameters: sendCustomAction with three
            // arguments looks for onCustomAction taking five.
            val on = stub?.javaClass?.methods?.firstOrNull { it.name == "on" + m.name.removePrefix("send").replaceFirstChar(Char::uppercase) && it.parameterCount == a.size + 2 }
            // A matching method gets the first argument, this process's pid and uid, then the
            // remaining arguments; calls with no match go to the original binder.
            if (on == null) m.invoke(inert, *a) else on.invoke(stub, a[0], Process.myPid(), Process.myUid(), *a.copyOfRange(1, a.size))
        })
    }

    /**
     * Picks the newest registered session with this token; when there is none, flags read as 0 and
     * the queue as null.
     */
    private fun session() = HostMediaSession.all.lastOrNull { it.real.sessionToken == token }

    @Implementation
    protected fun getFlags(): Long = (session()?.currentFlags ?: 0).toLong()

    @Implementation
    protected fun getQueue(): List<MediaSession.QueueItem>? = session()?.currentQueue

    companion object {
        val all = mutableListOf<HostMediaController>()

        @Resetter
        @JvmStatic
        fun resetHost() = all.clear()
    }
}
