/*
 * Opens the products screen with full_alarms named through the first-in-app-item extra. It checks
 * that full_alarms is listed first and is the only row selected, ahead of ads removal and all
 * themes. Host.idle() runs after setup and after the buy click, before anything is read. Tapping
 * buy on that row must not set key_inapp_full_alarms to "1", and the button stays enabled with its
 * buy label, so an unpaid purchase unlocks nothing.
 */
package com.cylerex.skradio.screens

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cylerex.firadio.R
import com.cylerex.skradio.Host
import com.cylerex.skradio.activities.ProductsActivity
import model.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProductsTest {

    @Test
    fun listsProductsFirstItemFirstAndAPurchaseStaysUnpaid() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ProductsActivity::class.java).putExtra(app.getString(R.string.key_first_inapp_item), "full_alarms")
        val products = Robolectric.buildActivity(ProductsActivity::class.java, intent).setup().get()
        Host.idle()
        val list = products.findViewById<LinearLayout>(R.id.ll_products)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf(R.string.product_full_alarms, R.string.product_ads_removal, R.string.product_all_themes).map { app.getString(it) },
            rows.map { it.findViewById<TextView>(R.id.tv_product_title).text.toString() })
        // Only the row for the item named in the extra is marked selected.
        assertEquals(listOf(true, false, false), rows.map { it.isSelected })

        val buy = rows[0].findViewById<Button>(R.id.b_product_buy)
        buy.performClick()
        Host.idle()
        assertNotEquals("1", Preference("key_inapp_full_alarms").value)
        assertTrue(buy.isEnabled)
        assertEquals(app.getString(R.string.product_buy), buy.text.toString())
    }
}
