/*
 * Lists the three enhancements from the billing manager, one row each, with the item named in the
 * intent first and highlighted. Each row's button starts that product's purchase. A row is marked
 * owned either from the stored key_inapp_ flag when it is shown, or from the owned SKUs the
 * billing manager reports.
 */
package com.cylerex.skradio.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import billing.BillingManagerBuilder
import com.cylerex.firadio.R
import com.cylerex.skradio.viewModel.ProductsViewModel
import es.dmoral.toasty.Toasty
import model.Preference
import model.Product
import util.ThemeHelper

/** The enhancements for sale; the item named by the key_first_inapp_item extra comes first. */
class ProductsActivity : AppCompatActivity() {

    private val viewModel: ProductsViewModel by viewModels()
    private val billingManager by lazy { BillingManagerBuilder().build(this) }
    private val rows = mutableMapOf<String, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_products)
        // Kept in the view model, so a recreated screen keeps the first item instead of reading
        // the extra again.
        if (viewModel.firstInappItem == null) {
            viewModel.firstInappItem = intent.getStringExtra(getString(R.string.key_first_inapp_item))
        }
        val manager = billingManager
        // Without a billing manager, only the error toast is shown and no products are loaded.
        if (manager == null) {
            Toasty.error(this, R.string.theme_iap_error).show()
            return
        }
        // Both callbacks go through runOnUiThread, since they touch views.
        manager.loadProducts(this, arrayListOf("ads_removal", "full_alarms", "all_themes"),
            { products -> runOnUiThread { showProducts(products.orEmpty().filterIsInstance<Product>()) } },
            { data -> runOnUiThread { onBillingData(data) } })
    }

    private fun showProducts(products: List<Product>) {
        val list = findViewById<LinearLayout>(R.id.ll_products)
        list.removeAllViews()
        rows.clear()
        val first = viewModel.firstInappItem
        // Sorting on a boolean puts true first and keeps the rest in order. For products
        // ads_removal, full_alarms, all_themes with first set to all_themes, the rows become
        // all_themes, ads_removal, full_alarms.
        for (product in products.sortedByDescending { it.sku == first }) {
            val row = layoutInflater.inflate(R.layout.item_product, list, false)
            row.findViewById<TextView>(R.id.tv_product_title).text = when (product.sku) {
                "ads_removal" -> getString(R.string.product_ads_removal)
                "full_alarms" -> getString(R.string.product_full_alarms)
                "all_themes" -> getString(R.string.product_all_themes)
                else -> product.sku
            }
            row.findViewById<Button>(R.id.b_product_buy).setOnClickListener { product.purchaseAction() }
            if (product.sku == first) {
                row.isSelected = true
                row.setBackgroundResource(R.color.first_product_background)
            }
            rows[product.sku] = row
            list.addView(row)
            // The flag for ads_removal is key_inapp_ads_removal, one of the keys AppDatabase seeds
            // with 0.
            if (Preference.companion.getBoolean("key_inapp_" + product.sku)) markOwned(product.sku)
        }
    }

    /** The billing answer: a list of owned SKUs. */
    private fun onBillingData(data: Any?) {
        (data as? List<*>)?.filterIsInstance<String>()?.forEach {
            viewModel.saveInappPurchase(it)
            markOwned(it)
        }
    }

    private fun markOwned(sku: String) {
        // Does nothing for an SKU whose row is not shown yet.
        rows[sku]?.findViewById<Button>(R.id.b_product_buy)?.apply {
            setText(R.string.product_owned)
            isEnabled = false
        }
    }
}
