package com.cylerex.skradio

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.cylerex.skradio.activities.MainActivity
import com.cylerex.skradio.activities.SplashActivity
import com.cylerex.skradio.services.MusicService
import androidx.media.MediaBrowserServiceCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The README's start command: the launcher's part, from SplashActivity to a picture of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @Test
    fun launcherOpensMainScreen() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        bindMusicService()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        val next = waitForNextActivity(splash)
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = main.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** The host's part: Android binds a bound service for its clients; Robolectric needs the binder handed over. */
        fun bindMusicService(): MusicService {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.buildService(MusicService::class.java).create().get()
            val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), binder)
            return service
        }

        /** Idles the main looper, letting the splash's background load finish, until it starts an activity. */
        fun waitForNextActivity(splash: SplashActivity): Intent {
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                shadowOf(splash).nextStartedActivity?.let { return it }
                Thread.sleep(20)
            }
            throw AssertionError("the splash screen did not hand over")
        }
    }
}
