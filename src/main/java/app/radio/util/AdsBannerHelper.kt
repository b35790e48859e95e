/*
 * Stateless UI helpers for screens: recycler setup, night-mode check, soft keyboard, status bar
 * colour, toasts and a remove-ads banner. The banner is the involved path: showAdBanner marks ads
 * enabled, inflates one of three layouts at random into adLayout, then sends clicks either to an
 * in-app purchase or, when the billing builder returns another type, to the products screen.
 * Purchase results store a flag per completed key and hide the banner once the removal key
 * appears.
 */
package app.radio.util

import analytics.AnalyticsBuilder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import billing.BillingManagerBuilder as BillingFactory
import billing.BillingManager as PlayBillingHelper

import com.cylerex.firadio.R
import com.cylerex.skradio.activities.ProductsActivity
import com.cylerex.skradio.viewModel.AdsViewModel
import com.rengwuxian.materialedittext.MaterialEditText

import model.Product as InAppProduct
import model.Preference as Setting

import ui.RadioItemDecoration
import ui.RadiosAdapter
import ui.ThemeColor
import util.ThemeHelper

import es.dmoral.toasty.Toasty

object AdsBannerHelper {

    /**
     * Configure recycler view
     */
    fun setupRecycler(recyclerView: RecyclerView, radiosAdapter: RadiosAdapter, ctx: Context) {
        recyclerView.setNestedScrollingEnabled(true)
        // The view is not resized when adapter contents change, so item updates skip a full
        // relayout.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(ctx))
        // Each call adds another decoration, so calling this twice on one view applies the spacing
        // twice.
        recyclerView.addItemDecoration(
            RadioItemDecoration(ctx)
        )
        recyclerView.setAdapter(radiosAdapter)
    }

    /**
     * Check if dark mode is enabled on system
     *
     * @param ctx the Context
     * @return the check result
     */
    fun isDarkMode(ctx: Context): Boolean {
        // Masking keeps only the night bits, e.g. a uiMode with NIGHT_YES (0x20) plus other flags
        // gives 0x20 after masking with 0x30.
        val currentNightMode = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return Configuration.UI_MODE_NIGHT_YES == currentNightMode
    }

    /**
     * Open device keyboard to show text editing
     */
    fun showKeyboard(editText: MaterialEditText, ctx: Context) {
        // Focus comes first so the input method attaches to this field before it is asked to show.
        editText.requestFocus()
        val inputMethodManager = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Configure status bar appearance color
     */
    fun setupStatusBar(window: Window, ctx: Context) {
        // The translucent flag is cleared and system bar background drawing enabled, otherwise
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(
            ContextCompat.getColor(
                ctx,
                ThemeHelper.getColorResource(ThemeColor.primary_dark_color.toString())
            )
        )
    }

    /**
     * Display Toast message
     *
     * @param text Toast message to display
     */
    fun showToast(ctx: Context, text: String) {
        Toasty.normal(ctx, text).show()
    }

    /**
     * Show a randomly chosen remove-ads banner
     */
    fun showAdBanner(
        activity: Activity,
        adsViewModel: AdsViewModel,
        adLayout: LinearLayout,
        onAdsRemoved: (() -> Unit)? = null,
        onRemoveAdsClick: (() -> Unit)? = null
    ) {
        // Ads are marked enabled before any purchase state is known; a completed removal later
        // resets this through resetPreferences.
        adsViewModel.setAdsEnabled(true)

        val layoutInflater = LayoutInflater.from(activity)
        // The range is inclusive, so 1, 2 and 3 are each possible and the else branch covers 3.
        val bannerVariant = (1..3).random()

        val adItem: View = when (bannerVariant) {
            1 -> layoutInflater.inflate(R.layout.banner_remove_ads_1, adLayout, false)
            2 -> layoutInflater.inflate(R.layout.banner_remove_ads_2, adLayout, false)
            else -> layoutInflater.inflate(R.layout.banner_remove_ads_3, adLayout, false)
        }

        // Old children are removed first so repeated calls leave a single banner.
        adLayout.removeAllViews()
        adLayout.addView(adItem)

        val helper = BillingFactory().build(activity)

        if (helper is PlayBillingHelper) {
            // verifica si el usuario ya compró la eliminación de anuncios
            val inappKeys = mutableListOf("ads_removal")
            helper.loadProducts(activity, inappKeys,
                { inApp ->
                    if (inApp != null && inApp.isNotEmpty()) {
                        // runOnUiThread makes sure the listener is set on the main thread
                        // whichever thread calls back.
                        activity.runOnUiThread {
                            adLayout.setOnClickListener {
                                (inApp.last() as InAppProduct).purchaseAction.invoke()
                            }
                        }
                    }
                },
                { productsCompletes ->
                    if (productsCompletes is List<*>) {
                        // Every completed key is stored as "key_inapp_<key>" with value "1", even
                        // keys other than the removal one.
                        for (inAppKey in productsCompletes) {
                            Setting("key_inapp_$inAppKey", "1").save()
                            // Only the removal key clears the ad state, hides the layout and
                            // notifies the caller.
                            if ("ads_removal" == inAppKey) {
                                adsViewModel.resetPreferences()
                                adLayout.removeAllViews()
                                adLayout.setVisibility(View.GONE)
                                onAdsRemoved?.invoke()
                            }
                        }
                    }
                }
            )
        } else {
            // sin IAP — abre página de productos
            adLayout.setOnClickListener {
                // The caller callback and preference reset run before ProductsActivity opens with
                // the removal key as its first item.
                onRemoveAdsClick?.invoke()
                adsViewModel.resetPreferences()
                val intent = Intent(activity, ProductsActivity::class.java)
                intent.putExtra(activity.getString(R.string.key_first_inapp_item), "ads_removal")
                activity.startActivity(intent)
                AnalyticsBuilder().build(activity).logEvent(activity, "fake_banner_click")
            }
        }
    }

}
