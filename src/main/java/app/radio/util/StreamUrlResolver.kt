package app.radio.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import androidx.core.net.toUri
import app.radio.RadioStation
import com.cylerex.firadio.R
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * The app's small utilities: search keys, logo URLs, SDK and network checks, e-mail, labels.
 */
object StreamUrlResolver {

    private const val LOGO_BASE = "https://radio.example/logos/"

    /** Lower case letters and digits only, so "Radio Nova!" and "radionova" match. */
    fun normalizeName(name: String?): String =
        (name ?: "").lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** The website without scheme, "www." and trailing slashes, in lower case. */
    fun normalizeWebsite(website: String?): String =
        (website ?: "").lowercase(Locale.ROOT).trim()
            .replace(Regex("^[a-z]+://"), "").removePrefix("www.").trimEnd('/')

    /** The logo of a station is served by its uuid from the logo address the app is built with. */
    fun resolveLogoUrl(station: RadioStation): String =
        LOGO_BASE + (station.uuid ?: "") + ".png"

    /** Short weekday name; 0 is Monday, 6 is Sunday. */
    fun getDayLabel(day: Int): CharSequence =
        DateFormatSymbols.getInstance().shortWeekdays[(day + 1) % 7 + 1]

    fun sendEmail(activity: Activity, subject: String, body: String, chooserTitle: String) {
        val intent = Intent(Intent.ACTION_SENDTO, "mailto:".toUri())
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(activity.getString(R.string.contact_email)))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        activity.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    fun isSdkAtLeast(level: Int): Boolean = Build.VERSION.SDK_INT >= level

    fun isSdkAtMost(level: Int): Boolean = Build.VERSION.SDK_INT <= level

    /** True on the legacy devices, those older than [level]. */
    fun isSdkBelow(level: Int): Boolean = Build.VERSION.SDK_INT < level

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    fun formatTime(millis: Long): String {
        val seconds = millis / 1000
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }

    fun isNetworkAvailable(context: Context): Boolean = capabilities(context)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isOnWifi(context: Context): Boolean = capabilities(context)
        ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** The store page of this app, for sharing. */
    fun getAppLink(context: Context): String =
        "https://play.google.com/store/apps/details?id=" + context.packageName

    /** An alarm waits for its ringing screen while the device is not interactive. */
    fun shouldDeferAlarm(context: Context): Boolean =
        !(context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)
    }
}
