/*
 * Checks the themes pager: the ocean page can be applied, while the forest page offers buy until
 * key_inapp_green_theme is "1". The second test starts the app through Host and opens themes from
 * the main menu. It then applies forest and follows the restart intent into a fresh app to compare
 * its primary colour. The helpers read view visibility, the title switcher's texts and the current
 * theme's colorPrimary.
 */
package com.cylerex.skradio.screens

import android.app.Activity
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cylerex.firadio.R
import com.cylerex.skradio.Host
import com.cylerex.skradio.activities.SplashActivity
import com.cylerex.skradio.activities.ThemesActivity
import model.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ThemesTest {

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /** Robolectric's ViewAnimator shadow does not move the switcher's next view, so its texts are read. */
    private fun Activity.titles() = findViewById<TextSwitcher>(R.id.ts_theme_title).let { ts ->
        (0 until ts.childCount).map { (ts.getChildAt(it) as TextView).text.toString() } }
    /**
     * Resolves colorPrimary from the activity's theme (0 if absent), so the applied theme can be
     * compared as a plain colour value.
     */
    private fun Activity.primary() = theme.obtainStyledAttributes(intArrayOf(com.google.android.material.R.attr.colorPrimary)).getColor(0, 0)

    @Test
    fun lockedForestPageOffersBuy() {
        val themes = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        Host.idle()
        // The title is searched among all switcher children, not just the visible one.
        assertTrue(themes.getString(R.string.theme_ocean) in themes.titles())
        assertTrue(themes.shown(R.id.btn_apply))
        themes.findViewById<View>(R.id.iv_next_theme).performClick()
        Host.idle()
        assertTrue(themes.getString(R.string.theme_forest) in themes.titles())
        // Forest is not owned in this test, so buy takes the place of apply.
        assertTrue(themes.shown(R.id.btn_buy) && !themes.shown(R.id.btn_apply))
    }

    @Test
    fun ownedForestAppliesAndTheAppRestartsInItsColours() {
        // Owning the green theme before startup is what makes the forest page appliable.
        Preference("key_inapp_green_theme", "1").save()
        val main = Host.startApp()
        // Before anything is applied, the app is in the ocean colours.
        assertEquals(ContextCompat.getColor(main, R.color.ocean_primary_regular_color), main.primary())
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_themes))
        // The intent fired by the themes menu item is replayed, so ThemesActivity starts as the
        // app would start it.
        val themes = Robolectric.buildActivity(ThemesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Host.idle()
        themes.findViewById<View>(R.id.iv_next_theme).performClick()
        Host.idle()
        assertTrue(themes.shown(R.id.btn_apply) && !themes.shown(R.id.btn_buy))
        themes.findViewById<View>(R.id.btn_apply).performClick()
        // Forest is stored as theme "2". Applying it finishes the screen and starts SplashActivity
        // to restart the app.
        assertEquals("2", Preference("key_theme").value)
        assertTrue(themes.isFinishing)
        val restart = shadowOf(themes).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component?.className)

        val themed = Host.startApp(restart)
        assertEquals(ContextCompat.getColor(themed, R.color.forest_primary_regular_color), themed.primary())
        // iv_decoration is shown once the forest theme is in effect.
        assertTrue(themed.shown(R.id.iv_decoration))
    }
}
