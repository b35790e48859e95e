// Stand-in for the app store's in-app billing library (no store, no network). Every purchase
// answers unpaid: nothing is owned and no key_inapp_<sku> key is written here; owned state shows
// only through that preference, which the app's own code (or a test) writes.
// Rule from the app's own state: BillingManagerBuilder().build() gives null, as when the store
// can't be reached, while the preference key_billing_unavailable is "1"; otherwise a manager.
package billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResult
import com.cylerex.firadio.R
import model.Preference
import model.Product

class BillingManager {

    /** Gives a product for every SKU asked; its purchase answers unpaid through [onResult]. */
    fun loadProducts(activity: Activity, skus: List<String>, onProducts: (List<*>?) -> Unit, onResult: (Any?) -> Unit) {
        onProducts(skus.map { sku -> Product(sku) { purchase(activity, sku, onResult) } })
    }

    private fun purchase(activity: Activity, sku: String, onResult: (Any?) -> Unit) {
        Log.i(TAG, "purchase $sku: unpaid")
        Toast.makeText(activity, R.string.billing_unpaid, Toast.LENGTH_SHORT).show()
        onResult(emptyList<String>())
    }

    /** No purchase flow is ever started, so a result owns nothing. */
    fun handleActivityResult(activity: Activity, result: ActivityResult, onResult: (List<*>) -> Unit) {
        onResult(emptyList<String>())
    }

    /** Completes at once with nothing owned. */
    fun refreshPurchases(application: Application, onDone: () -> Unit) {
        onDone()
    }

    fun release() {}

    private companion object {
        const val TAG = "BillingStandIn"
    }
}

class BillingManagerBuilder {
    fun build(context: Context): BillingManager? =
        if (Preference("key_billing_unavailable").value == "1") null else BillingManager()
}
