// Stand-in for the ad network's SDK and its consent form: no network, no real ads; the banner is a
// plain placeholder that shows where an ad goes. Rules, all from the app's own preferences:
// - consent: key_ads_consent is "" until answered (listen says "showConsentDialog"), then "1" (given,
//   "true") or "0" (refused, "false"); the consent dialog and the settings switch write it.
// - AdManagerBuilder().build(): a PremiumAdManager (offers the paid removal) once consent was
//   refused, otherwise an AdManager (ad switch and providers list).
// - load() and observeAdsState(): ads available unless key_inapp_ads_removal is "1".
// util.ConsentChecker reads the same consent key.
package ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cylerex.firadio.R
import model.Preference

open class AdManager {

    /** Tells how consent stands: "showConsentDialog" until answered, then "true" or "false". */
    fun listen(activity: Activity, onValue: (String) -> Unit) {
        onValue(when (consent()) { "1" -> "true"; "0" -> "false"; else -> "showConsentDialog" })
    }

    fun checkConsent(activity: Activity): Boolean = isEnabled(activity)

    /**
     * A plain dialog that records the answer. "Remove ads" buys nothing (unpaid: an empty owned
     * list) and then shows the app's own remove-ads banner.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showConsentDialog(
        consent: Any?,
        activity: Activity,
        onAnswer: (Boolean) -> Unit,
        onPurchase: (Any) -> Unit,
        onOwnBanner: () -> Unit
    ): Dialog? {
        if (activity.isFinishing) return null
        return AlertDialog.Builder(activity)
            .setTitle(R.string.ads_consent_title)
            .setMessage(R.string.ads_consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ads_consent_agree) { _, _ -> saveEnabled(activity, true); onAnswer(true) }
            .setNegativeButton(R.string.ads_consent_refuse) { _, _ -> saveEnabled(activity, false); onAnswer(false) }
            .setNeutralButton(R.string.ads_consent_remove) { _, _ -> onPurchase(emptyList<String>()); onOwnBanner() }
            .show()
    }

    /** The placeholder banner, marked personalised or not. */
    fun showBanner(activity: Activity, layout: LinearLayout, consent: Boolean = isEnabled(activity)) {
        val banner = LayoutInflater.from(activity).inflate(R.layout.banner_ad_placeholder, layout, false) as TextView
        banner.setText(if (consent) R.string.ads_placeholder_personalised else R.string.ads_placeholder)
        layout.removeAllViews()
        layout.addView(banner)
        layout.visibility = View.VISIBLE
    }

    /** The settings switch: personalised ads, i.e. the consent. */
    fun isEnabled(activity: Activity): Boolean = consent() == "1"

    fun saveEnabled(activity: Activity, enabled: Boolean) {
        Preference(KEY_CONSENT, if (enabled) "1" else "0").save()
    }

    fun setEnabled(activity: Activity, layout: LinearLayout, enabled: Boolean) {
        showBanner(activity, layout, enabled)
    }

    fun providers(activity: Activity): List<String> = activity.resources.getStringArray(R.array.ads_providers).asList()

    fun observeAdsState(activity: Activity, onState: (Boolean) -> Unit) {
        onState(load(activity) is AdsAvailable)
    }

    /** Answers unpaid: the ads stay. */
    @Suppress("UNUSED_PARAMETER")
    fun purchaseRemoveAds(premium: Boolean, activity: Activity, showAds: () -> Unit, removeAds: () -> Unit, purchased: () -> Unit) {
        Log.i("AdsStandIn", "purchase ads_removal: unpaid")
        Toast.makeText(activity, R.string.billing_unpaid, Toast.LENGTH_SHORT).show()
        showAds()
    }

    /** [AdsAvailable] unless the ads removal is owned; null otherwise. */
    fun load(context: Context): Any? =
        if (Preference("key_inapp_ads_removal").value == "1") null else AdsAvailable

    companion object {
        const val KEY_CONSENT = "key_ads_consent"

        internal fun consent(): String = Preference(KEY_CONSENT).value
    }
}

/** The kind the builder gives once consent was refused: settings offer the paid removal. */
class PremiumAdManager : AdManager()

/** What [AdManager.load] gives when ads may be shown. */
object AdsAvailable

class AdManagerBuilder {
    fun build(context: Context): AdManager = if (AdManager.consent() == "0") PremiumAdManager() else AdManager()
}
