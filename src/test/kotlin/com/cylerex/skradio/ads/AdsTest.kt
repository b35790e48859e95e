/*
 * Runs the ad paths through real screens: a first start asks for consent once, after which a
 * filled banner opens ProductsActivity for ads_removal. With ads_removal already owned, no consent
 * is asked and every screen's ad layout stays hidden or empty.
 */
package com.cylerex.skradio.ads

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cylerex.firadio.R
import com.cylerex.skradio.Host
import com.cylerex.skradio.activities.ProductsActivity
import com.cylerex.skradio.activities.SettingsActivity
import com.cylerex.skradio.activities.ThemesActivity
import com.cylerex.skradio.activities.alarm.AlarmSettingsActivity
import model.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Consent, the own remove-ads banner and owned ads removal, through the app's screens and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns null when no dialog with the consent text is showing, so the same lookup both finds
     * the dialog and asserts that it is absent.
     */
    private fun consentDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.ads_consent_message)
    }

    private fun <A : Activity> open(type: Class<A>, intent: Intent) = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * An ad counts as shown only if its layout is visible and has at least one child, so a visible
     * empty layout is not an ad.
     */
    private fun showsAd(screen: Activity, id: Int) = screen.findViewById<LinearLayout>(id).let { it.visibility == View.VISIBLE && it.childCount > 0 }

    @Test
    fun firstStartAsksConsentOnceThenOwnBannerOpensProducts() {
        Preference("key_billing_unavailable", "1").save()
        val main = Host.startApp()
        val dialog = consentDialog() as AlertDialog?
        assertNotNull("the first start asks for consent", dialog)
        // After the positive answer, Host.idle runs any work due on the main looper before the
        // banner is checked.
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue("the banner shows once answered", showsAd(main, R.id.ll_ad_layout))

        main.findViewById<View>(R.id.ll_ad_layout).performClick()
        // nextStartedActivity takes the intent the banner click started, so later reads see only
        // newer starts.
        val products = shadowOf(main).nextStartedActivity
        assertEquals(ProductsActivity::class.java.name, products.component?.className)
        assertEquals("ads_removal", products.getStringExtra(app.getString(R.string.key_first_inapp_item)))

        // A second start in the same test keeps the stored answer, so the dialog must not come
        // back and the banner shows at once.
        val again = Host.startApp()
        assertNull("the answer is kept", consentDialog())
        assertTrue(showsAd(again, R.id.ll_ad_layout))
    }

    @Test
    fun ownedAdsRemovalHidesEveryAdLayout() {
        Preference("key_inapp_ads_removal", "1").save()
        val main = Host.startApp()
        assertNull(consentDialog())
        assertFalse(showsAd(main, R.id.ll_ad_layout))

        // Each menu click starts a screen whose intent is taken and launched by open, then checked
        // under that screen's own ad layout id.
        shadowOf(main).clickMenuItem(R.id.action_themes)
        assertFalse(showsAd(open(ThemesActivity::class.java, shadowOf(main).nextStartedActivity), R.id.ll_ad_layout))
        shadowOf(main).clickMenuItem(R.id.action_settings)
        assertFalse(showsAd(open(SettingsActivity::class.java, shadowOf(main).nextStartedActivity), R.id.ad_layout))
        assertFalse(showsAd(open(AlarmSettingsActivity::class.java, Intent(app, AlarmSettingsActivity::class.java)), R.id.ll_alarm_ads))
    }
}
