/*
 * Shows a swipeable gallery of six themes, lets the user buy locked ones through the billing
 * manager, and applies a chosen theme by saving it and restarting from the splash screen. onCreate
 * builds the pager, the ad banner and the billing hookup. After that, each page selection redraws
 * the title, the description and a shared set of buy and apply buttons from the saved unlock
 * flags. Purchase results and already-owned SKUs flow into unlockProduct, which writes the
 * "key_inapp_<sku>" flag that the page checks read and then jumps to that theme's page. Purchase
 * listeners arrive asynchronously from loadProducts and are kept in the view model, so a page
 * shown before they load falls back to an error toast.
 */
package com.cylerex.skradio.activities

import android.content.Intent
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import ads.AdManager
import ads.AdManagerBuilder
import billing.BillingManager
import billing.BillingManagerBuilder
import com.cylerex.firadio.R
import com.cylerex.skradio.viewModel.AdsViewModel
import com.cylerex.skradio.viewModel.ClickListenersViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import databinding.ActivityThemesBinding
import model.Product
import model.Preference as UnlockFlag
import es.dmoral.toasty.Toasty
import ui.ThemePageMarginDecoration
import ui.ThemePagerAdapter
import app.radio.util.AdsBannerHelper
import util.ThemeHelper
import kotlin.math.abs

class ThemesActivity : AppCompatActivity() {
    private lateinit var binding: ActivityThemesBinding
    /**
     * Index of the selected pager page, 0 to 5. It is set through setCurrentPage from
     * onPageSelected and read by the arrows, updateArrowVisibility and observeProduct to know
     * which page's buy button to rebind.
     */
    private var currentPage = 0
    /**
     * Stays null when no billing manager is built, and then no purchase intent is ever launched.
     */
    private var purchaseLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Holds five purchase listeners, one per paid page; observeProduct fills them and
     * onPageSelected reads them.
     */
    private val productViewModel: ClickListenersViewModel by viewModels()
    private val adViewModel: AdsViewModel by viewModels()
    val adManager: AdManager by lazy { AdManagerBuilder().build(this) }

    /**
     * Nullable: when build returns null, onCreate skips all billing setup and shows an error toast
     * instead.
     */
    private val billingManager: BillingManager? by lazy {
        BillingManagerBuilder().build(this)
    }

    /**
     * Pager page order, from index 0 (ocean) to 5 (all themes). onPageSelected, unlockProduct and
     * observeProduct hard-code these positions, so reordering this array means changing their page
     * numbers too.
     */
    private val themeDrawables = arrayOf(
        R.drawable.theme_item_ocean,
        R.drawable.theme_item_forest,
        R.drawable.theme_item_night,
        R.drawable.theme_item_light,
        R.drawable.theme_item_amethyst,
        R.drawable.theme_item_all
    )

    /**
     * Fallback for the buy button when the page's purchase listener is still null, for example
     * when the page is shown before loadProducts has delivered that product.
     */
    private val iapErrorListener = OnClickListener {
        Toasty.error(this, R.string.theme_iap_error).show()
    }

    /**
     * SKU ids requested from billing. The unlock flag key for each is "key_inapp_" plus the id,
     * e.g. key_inapp_green_theme.
     */
    companion object {
        private const val PRODUCT_GREEN = "green_theme"
        private const val PRODUCT_BLACK = "black_theme"
        private const val PRODUCT_LIGHT = "light_theme"
        private const val PRODUCT_PURPLE = "purple_theme"
        private const val PRODUCT_ALL = "all_themes"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before inflation, so whatever it applies is in place when the views are built.
        ThemeHelper.applyTheme(this)
        binding = ActivityThemesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AdsBannerHelper.setupStatusBar(window, applicationContext)
        binding.btnBack.setOnClickListener { finish() }
        binding.tsThemeTitle.setInAnimation(this, android.R.anim.fade_in)
        binding.tsThemeDescription.setInAnimation(this, android.R.anim.fade_in)
        // The night theme has two apply variants, theme ids 3 and 4. Both buttons start hidden,
        // and among the button-state methods only showRestoreButtons makes them visible.
        binding.btnApplyNightOne.setOnClickListener {
            applyThemeAndRestart(3)
        }
        binding.btnApplyNightTwo.setOnClickListener {
            applyThemeAndRestart(4)

        }
        binding.btnApplyNightTwo.visibility = GONE
        binding.btnApplyNightOne.visibility = GONE
        // currentPage is still 0 here, so this hides the previous arrow for the first page.
        updateArrowVisibility()
        setupNavigationArrows()
        setupViewPager()

        // If the view model reports ads as enabled, its banner helper is used; otherwise the ad
        // manager's banner is shown. Either way the container is made visible.
        if (adViewModel.shouldShowAds()) {
            adViewModel.refreshAdsEligibility(this)
            if (adViewModel.adsEnabled) {
                AdsBannerHelper.showAdBanner(this, adViewModel, binding.llAdLayout)
            } else {
                adManager.showBanner(this, binding.llAdLayout)
            }
            binding.llAdLayout.visibility = VISIBLE
        }

        // IAP init
        if (billingManager != null) {
            // Registered inside onCreate because the Activity Result API requires registration
            // before the activity is started.
            purchaseLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                handlePurchaseResult(result)
            }

            // Load products
            val skList = arrayListOf(PRODUCT_GREEN, PRODUCT_BLACK, PRODUCT_LIGHT, PRODUCT_PURPLE, PRODUCT_ALL)
            // The first callback receives the loaded products and wires each one's purchase
            // listener. The second receives either a list of owned SKUs, which are unlocked, or an
            // Intent that starts a purchase flow through purchaseLauncher; any other payload is
            // ignored.
            billingManager?.loadProducts(
                this,
                skList,
                { products ->
                    products?.forEach { product ->
                        observeProduct(product as Product)
                    }
                },
                { data ->
                    when (data) {
                        is List<*> -> {
                            // The cast checks only that data is a list, not the types of its
                            // elements.
                            @Suppress("UNCHECKED_CAST")
                            val ownedSkus = data as? List<String>
                            ownedSkus?.let { unlockProductList(it) }
                        }
                        is Intent -> {
                            purchaseLauncher?.launch(data)
                        }
                        else -> {}
                    }
                }
            )
        } else {
            Toasty.error(this, R.string.theme_iap_error).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the page callback that setupViewPager registers last.
        binding.vpThemes.unregisterOnPageChangeCallback(pageChangeListener)
    }


    /**
     * Persists the unlock for one SKU, then moves the pager to that theme's page and shows its
     * apply controls. The flag is saved first so that an onPageSelected run triggered by
     * setCurrentItem already sees the theme as unlocked. The explicit button call covers the case
     * where the pager is already on that page, because ViewPager2 fires no selection then. SKUs
     * outside the five known ones are saved but change nothing on screen.
     */
    private fun unlockProduct(sku: String) {

        val unlockFlag = UnlockFlag("key_inapp_$sku", "1")
        unlockFlag.save()
        when (sku) {
            PRODUCT_GREEN -> {
                binding.vpThemes.setCurrentItem(1)
                val listener =  OnClickListener { applyThemeAndRestart(2) }
                showUnlockButton(listener)
            }

            PRODUCT_BLACK -> {
                binding.vpThemes.setCurrentItem(2)
                // Once bought, the night theme offers both of its variants instead of a single
                // apply button.
                showRestoreButtons()
            }

            PRODUCT_PURPLE -> {
                binding.vpThemes.setCurrentItem(4)
                val listener =  OnClickListener { applyThemeAndRestart(6) }
                showUnlockButton(listener)
            }
            PRODUCT_LIGHT -> {
                binding.vpThemes.setCurrentItem(3)
                val listener =  OnClickListener { applyThemeAndRestart(5) }
                showUnlockButton(listener)
            }
            PRODUCT_ALL -> {
                binding.vpThemes.setCurrentItem(5)
                // Owning the bundle shows the greyed already-bought state rather than an apply
                // button.
                showAlreadyBought()
            }

        }
    }

    /**
     * Processes SKUs in order, so with several owned SKUs the pager ends on the last one's page.
     * For example, [green_theme, light_theme] leaves page 3 selected.
     */
    private fun unlockProductList(skus: List<String>) {
        for (sku in skus) {
            unlockProduct(sku)
        }
    }






    /**
     * Drives the whole per-page UI. On each selection it records the page, updates the arrows,
     * picks one of the four button states from the saved unlock flag, and sets the title and
     * description.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {

        override fun onPageSelected(position: Int) {
            setCurrentPage(position)
            updateArrowVisibility()
            val (title, desc) = when (position) {
                0 -> {
                    val listener = OnClickListener { applyThemeAndRestart(1) }
                    // Ocean - always available
                    showUnlockButton(listener)
                    getString(R.string.theme_ocean) to getString(R.string.theme_desc_ocean)
                }
                1 -> {
                    // Forest - check unlock status
                    val isPurchased = ThemeHelper.isUnlocked("key_inapp_green_theme")
                    // The listener may still be null if the product has not loaded yet. In that
                    // case showPurchaseButton substitutes iapErrorListener, and observeProduct
                    // rebinds the button once the product arrives.
                    if (!isPurchased) showPurchaseButton(productViewModel.primaryClickListener, getString(R.string.buy_theme))
                    else {
                        val listener = OnClickListener { applyThemeAndRestart(2) }
                        showUnlockButton(listener)
                    }
                    getString(R.string.theme_forest) to getString(R.string.theme_desc_forest)
                }
                2 -> {
                    // Night (Black) - check unlock status
                    val isPurchased = ThemeHelper.isUnlocked("key_inapp_black_theme")
                    if (!isPurchased) showPurchaseButton(productViewModel.secondaryClickListener, getString(R.string.buy_theme))
                    else {
                        // The purchased night page shows the two variant buttons (theme ids 3 and
                        // 4) instead of one apply button.
                        showRestoreButtons()
                    }

                    getString(R.string.theme_night_lcd) to getString(R.string.theme_desc_night)
                }
                3 -> {
                    // Daylight (Light) - check unlock status
                    val isPurchased = ThemeHelper.isUnlocked("key_inapp_light_theme")
                    if (!isPurchased) showPurchaseButton(productViewModel.tertiaryClickListener, getString(R.string.buy_theme))
                    else {
                        val listener =  OnClickListener { applyThemeAndRestart(5) }
                        showUnlockButton(listener)
                    }
                    getString(R.string.theme_daylight) to getString(R.string.theme_desc_daylight)
                }
                4 -> {
                    // Amethyst (Purple) - check unlock status
                    val isPurchased = ThemeHelper.isUnlocked("key_inapp_purple_theme")
                    if (!isPurchased) showPurchaseButton(productViewModel.quaternaryClickListener, getString(R.string.buy_theme))
                    else {
                        val listener =  OnClickListener { applyThemeAndRestart(6) }
                        showUnlockButton(listener)
                    }
                    getString(R.string.theme_amethyst) to getString(R.string.theme_desc_amethyst)
                }
                5 -> {
                    // All Themes - check unlock status
                    val isPurchased = ThemeHelper.isUnlocked("key_inapp_all_themes")
                    if (!isPurchased) showPurchaseButton(productViewModel.quinaryClickListener, getString(R.string.buy_all_themes))
                    else showAlreadyBought()

                    getString(R.string.theme_all) to getString(R.string.theme_desc_all)
                }
                else -> "" to ""
            }

            // The text switchers fade the new text in, using the animations set in onCreate.
            binding.tsThemeTitle.setText(title)
            binding.tsThemeDescription.setText(desc)
            super.onPageSelected(position)
        }
    }

    private fun setupNavigationArrows() {
        // Next wraps with % 6, so page 5 would give 0, but updateArrowVisibility hides this arrow
        // on page 5. The arrows use ?. because the binding declares them nullable, meaning they
        // are not in every layout variant.
        binding.ivNextTheme?.setOnClickListener {
            binding.vpThemes.setCurrentItem(
                (currentPage + 1) % 6,
                true
            )
        }

        // updateArrowVisibility hides this arrow on page 0, so clicks come from pages 1 to 5 and
        // go to pages 0 to 4.
        binding.ivPreviousTheme?.setOnClickListener {
            binding.vpThemes.setCurrentItem(
                (currentPage - 1) % 6,
                true
            )
        }
    }

    private fun updateArrowVisibility() {
        binding.ivNextTheme?.visibility = if (currentPage == 5) View.INVISIBLE else View.VISIBLE
        binding.ivPreviousTheme?.visibility = if (currentPage == 0) View.INVISIBLE else View.VISIBLE
    }

    fun setCurrentPage(page: Int) { currentPage = page }

    private fun setupViewPager() {
        val viewPager = binding.vpThemes
        viewPager.registerOnPageChangeCallback(ThemePageChangeListener())
        // Keeps one page on each side laid out, so the neighbouring previews can peek in beside
        // the current one.
        viewPager.offscreenPageLimit = 1

        val currentItemPeek = resources.getDimension(R.dimen.viewpager_next_item_visible)
        val currentItemSpacing = resources.getDimension(R.dimen.viewpager_current_item_horizontal_margin)
        // Distance each neighbour is pulled toward the centre: the visible peek plus the current
        // item's margin.
        val pageOffset = currentItemPeek + currentItemSpacing

        val transformer = ViewPager2.PageTransformer { page, position ->
            applyPageTransform(pageOffset, page, position)
        }

        // The peek transform is set only in portrait; in other orientations pages keep their
        // default placement.
        if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            viewPager.setPageTransformer(transformer)
        }

        viewPager.addItemDecoration(ThemePageMarginDecoration(this, R.dimen.viewpager_current_item_horizontal_margin))
        viewPager.setAdapter(ThemePagerAdapter(this, themeDrawables))

        val tabLayout: TabLayout = binding.tabLayout
        // attach must follow setAdapter, because TabLayoutMediator needs the adapter in order to
        // create one tab per page.
        TabLayoutMediator(
            tabLayout,
            viewPager,
            TabLayoutMediator.TabConfigurationStrategy { tab, position -> configureTab(tab, position) }
        ).attach()
        viewPager.registerOnPageChangeCallback(pageChangeListener)
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Tabs are left without text or icons
    }

    /**
     * position is the page's offset from the centre, measured in pages: 0 is the selected page and
     * 1 the next. At position 1 the page moves left by pageOffset and its height scales to 1 -
     * 0.25 = 0.75. At 0 it stays in place at full size, and abs makes pages on either side shrink
     * alike.
     */
    private fun applyPageTransform(pageOffset: Float, page: View, position: Float) {
        page.translationX = -pageOffset * position
        page.scaleY = 1 - (0.25f * abs(position))
    }

    /**
     * Theme ids used by this screen's buttons are 1 ocean, 2 forest, 3 and 4 night, 5 daylight and
     * 6 amethyst.
     */
    private fun applyThemeAndRestart(themeId: Int) {
        // Save theme
        ThemeHelper.saveTheme(themeId)

        // Restart from the splash screen
        this.finish()
        startActivity(Intent(this, SplashActivity::class.java))

    }

    /**
     * Passes the purchase flow's result to the billing manager. A list it reports back is treated
     * as newly owned SKUs and unlocked; anything else is ignored.
     */
    private fun handlePurchaseResult(result: ActivityResult) {
        billingManager?.handleActivityResult(this, result) { data ->
            if (data is List<*>) {
                @Suppress("UNCHECKED_CAST")
                unlockProductList(data as List<String>)
            }
        }
    }
    /**
     * Stores a purchase listener for the product in the view model slot that onPageSelected reads
     * for its page; for example, light_theme fills tertiaryClickListener for page 3. If that page
     * is already showing and still locked, btnBuy is rebound at once, replacing the
     * iapErrorListener fallback it may have received. Unknown SKUs are ignored.
     */
    private fun observeProduct(product: Product) {
        when (product.sku) {
            PRODUCT_GREEN -> {
                productViewModel.primaryClickListener = OnClickListener {
                    product.purchaseAction()
                }

                // Only if currently on this page
                if (currentPage == 1 &&
                    !ThemeHelper.isUnlocked("key_inapp_green_theme")) {
                    binding.btnBuy.setOnClickListener(productViewModel.primaryClickListener)
                }
            }
            PRODUCT_BLACK -> {
                productViewModel.secondaryClickListener = OnClickListener {
                    product.purchaseAction()
                }

                if (currentPage == 2 &&
                    !ThemeHelper.isUnlocked("key_inapp_black_theme")) {
                    binding.btnBuy.setOnClickListener(productViewModel.secondaryClickListener)
                }
            }
            PRODUCT_ALL -> {
                productViewModel.quinaryClickListener = OnClickListener {
                    product.purchaseAction()
                }

                if (currentPage == 5 &&
                    !ThemeHelper.isUnlocked("key_inapp_all_themes")) {
                    binding.btnBuy.setOnClickListener(productViewModel.quinaryClickListener)
                }
            }
            PRODUCT_PURPLE -> {
                productViewModel.quaternaryClickListener = OnClickListener {
                    product.purchaseAction()
                }

                if (currentPage == 4 &&
                    !ThemeHelper.isUnlocked("key_inapp_purple_theme")) {
                    binding.btnBuy.setOnClickListener(productViewModel.quaternaryClickListener)
                }
            }


            PRODUCT_LIGHT -> {
                productViewModel.tertiaryClickListener = OnClickListener {
                    product.purchaseAction()
                }

                // Only if currently on this page
                if (currentPage == 3 &&
                    !ThemeHelper.isUnlocked("key_inapp_light_theme")) {
                    binding.btnBuy.setOnClickListener(productViewModel.tertiaryClickListener)
                }
            }
        }
    }




    /**
     * The same four buttons are reused across states, so each show method sets the visibility of
     * all of them. This one greys btnBuy and removes its action.
     */
    private fun showAlreadyBought(){
        binding.btnApply.visibility = GONE
        binding.btnApplyNightOne.visibility = GONE
        binding.btnApplyNightTwo.visibility = GONE
        binding.btnBuy.text = getString(R.string.already_bought)
        binding.btnBuy.setOnClickListener(null)
        binding.btnBuy.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_click))
        binding.btnBuy.visibility = VISIBLE
    }

    /**
     * Resets the background to blue because showAlreadyBought may have greyed the same button
     * earlier.
     */
    private fun showPurchaseButton(onClickListener: OnClickListener?, buyText:String){
        binding.btnApply.visibility = GONE
        binding.btnApplyNightOne.visibility = GONE
        binding.btnApplyNightTwo.visibility = GONE
        binding.btnBuy.setOnClickListener(onClickListener ?: iapErrorListener)  // Use provided listener or show error
        binding.btnBuy.text = buyText
        binding.btnBuy.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_blue_light))
        binding.btnBuy.visibility = VISIBLE
    }

    /**
     * Shows the single apply button, which runs the given listener, in every caller here applying
     * one theme id.
     */
    private fun showUnlockButton(onClickListener: OnClickListener){
        binding.btnBuy.visibility = GONE
        binding.btnApplyNightOne.visibility = GONE
        binding.btnApplyNightTwo.visibility = GONE
        binding.btnApply.visibility = VISIBLE

        binding.btnApply.setOnClickListener(onClickListener)

    }

    /**
     * Night theme state: both variant buttons, wired in onCreate to theme ids 3 and 4, replace the
     * buy and apply buttons.
     */
    private fun showRestoreButtons(){
        binding.btnBuy.visibility = GONE
        binding.btnApply.visibility = GONE
        binding.btnApplyNightOne.visibility = VISIBLE
        binding.btnApplyNightTwo.visibility = VISIBLE
    }




}
