/*
 * Runs the settings screen. It binds switches and pickers to PlayerSettingsViewModel, opens link,
 * support and issue-report dialogs, backs settings up to JSON and restores them, and shows an ad
 * or premium section. onCreate applies the theme, inflates the binding and calls setupPreferences,
 * which attaches every listener. Each listener writes straight into the view model. Export and
 * import go through system document pickers whose callbacks run later, so export stores a settings
 * snapshot in a field before launching its picker. Every finish returns the current quality and
 * buffer size to the caller as the activity result.
 */
package com.cylerex.skradio.activities

import ads.AdManagerBuilder
import ads.PremiumAdManager
import analytics.AnalyticsBuilder
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import types.AudioFocusAction
import com.cylerex.firadio.R
import com.cylerex.skradio.viewModel.AdsViewModel
import com.cylerex.skradio.viewModel.PlayerSettingsViewModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import databinding.SettingsBinding
import es.dmoral.toasty.Toasty
import ui.DialogHelper
import ui.ProvidersAdapter
import app.radio.util.AdsBannerHelper
import util.SettingsBackup
import app.radio.util.StreamUrlResolver
import util.ThemeHelper

class SettingsActivity: AppCompatActivity() {

    private lateinit var binding: SettingsBinding
    /**
     * Both view models come from the viewModels delegate, so they are scoped to this activity and
     * outlive configuration changes, while the binding and dialogs are rebuilt.
     */
    private val settingsViewModel: PlayerSettingsViewModel by viewModels()
    private val adViewModel: AdsViewModel by viewModels()
    /**
     * Built on first access with this activity; onCreate, setupPreferences and the ad section all
     * share this one instance.
     */
    val adManager by lazy { AdManagerBuilder().build(this) }
    private val analytics by lazy { AnalyticsBuilder().build(this) }

    /**
     * Filled just before the export picker launches, because the write happens later in the result
     * callback and reads this map. A screen rebuilt while the picker was open has it empty, and
     * the write collects the settings again.
     */
    private val exportedSettings = mutableMapOf<String, Any?>()
    /**
     * Kept so the listeners on the dialog's own button can dismiss it. It is assigned at the end
     * of showReportIssueDialog, before any click can happen, and each new report dialog replaces
     * the previous reference.
     */
    private var reportIssueDialog: Dialog? = null

    /**
     * Registered while the activity is being constructed, as the result API requires before the
     * activity starts. The callback gets a null uri when the user cancels the picker.
     */
    private val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        exportSettings(uri)
    }

    /**
     * OpenDocument takes an array of MIME types; the callback receives null on cancel, which
     * importSettings ignores.
     */
    private val importLauncher =
        registerForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            importSettings(uri)
        }

    private fun showSupportDialog() {
        DialogHelper.showSupport(this)
    }



    private fun openFacebookPage() {
        analytics.logEvent(this, "fb_settings")
        val url = getString(R.string.fb_link)
        val facebookIntent = Intent(Intent.ACTION_VIEW, url.toUri())
        startActivity(facebookIntent)
    }

    private fun openInstagramPage() {
        analytics.logEvent(this, "ig_settings")
        val url = getString(R.string.ig_link)
        val instagramIntent = Intent(Intent.ACTION_VIEW, url.toUri())
        startActivity(instagramIntent)
    }

    private fun openPrivacyPolicy() {
        val url = getString(R.string.privacy_policy_link)
        val privacyPolicyIntent = Intent(Intent.ACTION_VIEW, url.toUri())
        startActivity(privacyPolicyIntent)
    }

    /**
     * Builds the report dialog from a fresh inflated view with two panes, an issue chooser and a
     * playback-help pane. The buttons only swap which pane is visible inside the same dialog.
     */
    private fun showReportIssueDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_report_issue, null)
        val chooseIssueLayout = dialogView.findViewById<LinearLayout>(R.id.ll_choose_issue)
        val playbackIssueLayout = dialogView.findViewById<ConstraintLayout>(R.id.cl_playback_issue)
        // A fresh view is inflated on every call, so the chooser pane is always the one shown
        // first.
        chooseIssueLayout.visibility = View.VISIBLE
        playbackIssueLayout.visibility = View.GONE

        val playbackIssueButton = dialogView.findViewById<Button>(R.id.b_playback_issue)
        val otherIssueButton = dialogView.findViewById<Button>(R.id.b_other_issue)
        val understoodButton = dialogView.findViewById<Button>(R.id.b_understood)
        val playbackLinkView = dialogView.findViewById<TextView>(R.id.tv_playback_link)
        val backView = dialogView.findViewById<ImageView>(R.id.iv_back)

        playbackIssueButton.setOnClickListener {
            chooseIssueLayout.visibility = View.GONE
            playbackIssueLayout.visibility = View.VISIBLE
        }
        otherIssueButton.setOnClickListener {
            // The subject is the app name followed, in parentheses, by a fixed tag and the device
            // SDK level, so on SDK 34 it ends in "-34)".
            val header = getString(R.string.app_name) + " (7.21.5-" + Build.VERSION.SDK_INT + ")"
            val body = getString(R.string.issue_description)
            StreamUrlResolver.sendEmail(this, header, body, getString(R.string.send_via_email))
        }

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // The understood button does one of two things. When StreamUrlResolver.isSdkAtLeast(M)
        // holds and the app is not exempt from battery optimization, it opens the system
        // battery-optimization list. Otherwise it only closes the dialog.
        val mustShowBatteryOptimization = StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.M) && !powerManager.isIgnoringBatteryOptimizations(packageName)
        if (mustShowBatteryOptimization) {
            understoodButton.setText(R.string.ignore_battery_optimizaton)
            understoodButton.setOnClickListener {
                // The dialog is dismissed before the settings screen opens, so it is not still
                // showing when the user returns.
                reportIssueDialog?.dismiss()
                val batteryIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(batteryIntent)
            }
        } else {
            understoodButton.setText(R.string.understood)
            understoodButton.setOnClickListener {
                reportIssueDialog?.dismiss()
            }
        }

        backView.setOnClickListener {
            chooseIssueLayout.visibility = View.VISIBLE
            playbackIssueLayout.visibility = View.GONE
        }

        playbackLinkView.setOnClickListener {
            analytics.logEvent(this, "playback_solution")
            val issueIntent = Intent(
                Intent.ACTION_VIEW,
                getString(R.string.playback_solution_link).toUri()
            )
            startActivity(issueIntent)
        }

        // DialogHelper.showReport supplies the Dialog that the understood listeners dismiss
        // through reportIssueDialog.
        reportIssueDialog = DialogHelper.showReport(this, dialogView)
    }

    private fun setSectionVisibility(show: Boolean) {
        binding.premiumButton.isVisible = show
    }

    private fun setSectionPairVisibility(show: Boolean) {
        binding.adSwitch.isVisible = show
        binding.providersButton.isVisible = show
    }

    /**
     * Converts a picker position into the stored buffer size, for example index 5 gives 10000. Any
     * position outside 0 to 9 falls back to 5000, the value at index 4. The label at position i in
     * the buffer picker must describe indexToBufferSize(i).
     */
    private fun indexToBufferSize(index: Int): Int {
        return when (index) {
            0 -> 1000
            1 -> 2000
            2 -> 3000
            3 -> 4000
            4 -> 5000
            5 -> 10000
            6 -> 15000
            7 -> 20000
            8 -> 25000
            9-> 30000
            else -> {
                5000
            }
        }
    }

    /**
     * Inverse of indexToBufferSize, used to preselect the picker. Round trips hold for the ten
     * listed sizes, since 10000 maps to 5 and back. A stored size not in the table, such as 7000,
     * preselects index 4, which displays 5000.
     */
    private fun bufferSizeToIndex(size: Int): Int {
        return when (size) {
            1000 -> 0
            2000 -> 1
            3000 -> 2
            4000 -> 3
            5000 -> 4
            10000 -> 5
            15000 -> 6
            20000 -> 7
            25000 -> 8
            30000-> 9
            else -> {
                4
            }
        }
    }

    /**
     * Shows the premium button and starts a purchase flow when it is tapped.
     */
    private fun setupPremiumSection() {
        setSectionVisibility(true)
        binding.premiumButton.setOnClickListener {
            // adsEnabled is cleared before the purchase starts. The showAds callback then shows
            // the banner only while it is still false, and a completed purchase goes through
            // AdsBannerHelper.showAdBanner instead.
            adViewModel.adsEnabled = false
            adManager.purchaseRemoveAds(
                true,
                activity = this,
                showAds = { if (!adViewModel.adsEnabled) adManager.showBanner(this, binding.adLayout) },
                removeAds = { },
                purchased = { AdsBannerHelper.showAdBanner(this, adViewModel, binding.adLayout) },
            )
        }
    }

    /**
     * Used when the ad manager is not a PremiumAdManager. The switch starts from the saved state;
     * each toggle first saves the new state and then applies it to the banner layout.
     */
    private fun setupAdSection() {
        setSectionPairVisibility(true)
        binding.adSwitch.setDefaultValue(adManager.isEnabled(this))
        binding.adSwitch.setOnCheckedChangeListener { _, isChecked ->
            adManager.saveEnabled(this, isChecked)
            adManager.setEnabled(this, binding.adLayout, isChecked)
            binding.adLayout.visibility = View.VISIBLE
        }

        binding.providersButton.setOnClickListener {
            // The root of dialog_providers must itself be a RecyclerView, or this cast throws.
            val providersList = LayoutInflater.from(this).inflate(R.layout.dialog_providers, null) as RecyclerView
            providersList.layoutManager = LinearLayoutManager(this)
            providersList.adapter = ProvidersAdapter(adManager.providers(this))
            DialogHelper.showProviders(this, providersList)
        }
    }
    /**
     * Writes settings as pretty-printed JSON with nulls kept, so keys whose value is null still
     * appear in the file. If the field is empty, as after the screen is rebuilt while the picker
     * was open, a fresh collection is written instead.
     */
    private fun exportSettings(uri: Uri?) {
        if (uri == null) return
        try {
            val json = GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .create()
                .toJson(exportedSettings.ifEmpty { SettingsBackup.collectSettings(this) })
            // When the resolver returns no stream, the safe calls skip the write and no toast of
            // either kind appears.
            contentResolver.openOutputStream(uri)?.bufferedWriter()?.use {
                it.write(json)
                it.flush()
                it.close()
                Toasty.success(this, R.string.settings_exported).show()
            }
        } catch (_: Exception) {
            Toasty.error(this, R.string.settings_not_exported).show()
        }
    }

    /**
     * Reads the chosen file fully, parses it into a map, hands it to
     * SettingsBackup.restoreSettings, then restarts the app from SplashActivity.
     */
    private fun importSettings(uri: Uri?) {
        if (uri == null) return
        try {
            val json = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: "[]"
            // Convert the JSON string to a Map<String, Any>
            val type = object : TypeToken<Map<String, Any?>>() {}.type
            // With Any as the value type, Gson turns every JSON number into a Double, so a saved
            // 5000 arrives in restoreSettings as 5000.0. Malformed JSON throws into the catch
            // below.
            val settings: Map<String, Any?> = Gson().fromJson(json, type)

            SettingsBackup.restoreSettings(this, settings)
            Toasty.success(this, R.string.settings_imported).show()

            // Restart from the splash screen
            finish()
            // finish runs first and goes through the override below, so the caller still receives
            // the result extras before the splash screen starts.
            startActivity(Intent(this, SplashActivity::class.java))
        } catch (_: Exception) {
            Toasty.error(this, R.string.settings_not_imported).show()
        }
    }

    /**
     * Sets each control to its current view-model value, then attaches listeners, so the initial
     * values are in place before any listener is attached. It also wires the navigation buttons,
     * link buttons, backup buttons and ad sections.
     */
    private fun setupPreferences() {
        val isQualityHigh = settingsViewModel.highQualityEnabled
        binding.qualitySwitch.setDefaultValue(isQualityHigh)
        // The caption names the change a toggle would make, not the current state: with high
        // quality on, it offers switching to low.
        binding.qualitySwitch.setCaption(getString(if (isQualityHigh) R.string.change_quality_to_low else R.string.change_quality_to_high))
        binding.qualitySwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsViewModel.highQualityEnabled = isChecked
            binding.qualitySwitch.setCaption(getString(if (isChecked) R.string.change_quality_to_low else R.string.change_quality_to_high))
        }

        binding.autoplaySwitch.setDefaultValue(settingsViewModel.autoplayEnabled)
        binding.autoplaySwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsViewModel.autoplayEnabled = isChecked
        }


        binding.wifiOnlySwitch.setDefaultValue(settingsViewModel.wifiOnlyEnabled)
        binding.wifiOnlySwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsViewModel.wifiOnlyEnabled = isChecked
        }

        // The notification switch is shown and bound only between the R and TIRAMISU SDK levels,
        // as checked by StreamUrlResolver. Outside that range the code leaves its visibility as
        // the layout sets it.
        if (StreamUrlResolver.isSdkAtMost(Build.VERSION_CODES.TIRAMISU) &&
            StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.R)
        ) {
            binding.notificationSwitch.visibility = View.VISIBLE
            binding.notificationSwitch.setDefaultValue(settingsViewModel.mediaNotificationEnabled)
            binding.notificationSwitch.setOnCheckedChangeListener { _, isChecked ->
                settingsViewModel.mediaNotificationEnabled = isChecked
            }
        }

        //Audio Focus Config
        val audioFocusOptions = mutableListOf<String>()
        // The option order is the index space that AudioFocusAction.toIndex and fromIndex use to
        // preselect and store the choice, so reordering these lines changes what each index means.
        audioFocusOptions.add(resources.getString(R.string.audio_focus_option_pause))
        audioFocusOptions.add(resources.getString(R.string.audio_focus_option_stop))
        audioFocusOptions.add(resources.getString(R.string.audio_focus_option_nothing))

        binding.audioFocusButton.setOnClickListener {
            DialogHelper.showAudioFocus(this, audioFocusOptions, AudioFocusAction.toIndex(settingsViewModel.audioFocusAction)) {
                settingsViewModel.audioFocusAction = AudioFocusAction.fromIndex(it)
            }
        }

        //Buffer size
        val bufferSizes = mutableListOf<String>()
        // Each entry of R.array.buffer_sizes is formatted through R.string.sec; the resulting
        // positions are the indexes passed to indexToBufferSize.
        bufferSizes.addAll(resources.getStringArray(R.array.buffer_sizes).map {
            resources.getString(R.string.sec, it)
        })

        binding.bufferSizeButton.setOnClickListener {
            DialogHelper.showBufferSizes(this, bufferSizes, bufferSizeToIndex(settingsViewModel.bufferSize)) {
                settingsViewModel.bufferSize = indexToBufferSize(it)
            }
        }

        // Links backed by an empty string resource are hidden rather than opened.
        binding.associateView.isVisible = getString(R.string.associate_link).isNotEmpty()
        binding.associateView.setOnClickListener {
            openAssociateLink()
        }

        binding.backButton.setOnClickListener {
            finish()
        }
        binding.supportButton.setOnClickListener {
            showSupportDialog()
        }
        binding.privacyButton.setOnClickListener {
            openPrivacyPolicy()
        }
        binding.bmcButton.setOnClickListener {
            openBmcSettings()
        }
        binding.reportIssueButton.setOnClickListener {
            showReportIssueDialog()
        }

        // The social row shows when at least one link is set, and each button appears only if its
        // own link is non-empty.
        val isSocialLinkVisible = (getString(R.string.fb_link).isNotEmpty() || getString(R.string.ig_link).isNotEmpty())
        if (isSocialLinkVisible) {
            binding.socialLayout.visibility = View.VISIBLE
            binding.facebookButton.isVisible = getString(R.string.fb_link).isNotEmpty()
            binding.facebookButton.setOnClickListener {
                openFacebookPage()
            }

            binding.instagramButton.isVisible = getString(R.string.ig_link).isNotEmpty()
            binding.instagramButton.setOnClickListener {
                openInstagramPage()
            }
        } else {
            binding.socialLayout.visibility = View.GONE
        }

        binding.betaButton.isVisible = getString(R.string.beta_testing_link).isNotEmpty()
        binding.betaButton.setOnClickListener {
            openBetaTestingLink()
        }


        //Backup and restore:
        binding.exportButton.setOnClickListener {
            // The snapshot is refreshed on every tap, so a later export never writes values left
            // over from an earlier one.
            exportedSettings.clear()
            exportedSettings.putAll(SettingsBackup.collectSettings(this))
            // This is only the suggested file name; the user may rename it in the picker.
            exportLauncher.launch("${getString(R.string.app_name)} Export.json")
        }
        binding.importButton.setOnClickListener {
            // Several MIME types are accepted so that backup files the provider labels as plain
            // text or binary can still be selected.
            importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
        }

        //Hide Ads section
        setSectionPairVisibility(false)
        //Hide Premium section
        setSectionVisibility(false)
        if (adViewModel.shouldShowAds()) adManager.observeAdsState(this) { isEnabled ->
            if (isEnabled) {
                // Only one of the two sections is set up: the premium button for a
                // PremiumAdManager, otherwise the switch and providers pair.
                if (adManager is PremiumAdManager) { setupPremiumSection() }
                else setupAdSection()
            }
        }
    }

    private fun openAssociateLink() {
        analytics.logEvent(this, "associate_click")
        val url = getString(R.string.associate_link)
        val associateIntent = Intent(Intent.ACTION_VIEW, url.toUri())
        startActivity(associateIntent)
    }

    private fun openBetaTestingLink() {
        val url = getString(R.string.beta_testing_link)
        val betaTestingIntent = Intent(Intent.ACTION_VIEW, url.toUri())
        startActivity(betaTestingIntent)
    }

    private fun openBmcSettings() {
        analytics.logEvent(this, "go_to_bmc_settings")
        val url = getString(R.string.bmc_link)
        val bmcIntent = Intent(Intent.ACTION_VIEW, url.toUri())
        startActivity(bmcIntent)
    }

    /**
     * Every call to finish, including the back button and the restart after import, sets RESULT_OK
     * with the current quality flag and buffer size.
     */
    override fun finish() {
        val data = Intent()
        data.putExtra("extras_quality", settingsViewModel.highQualityEnabled)
        data.putExtra("extras_buffer_size", settingsViewModel.bufferSize)
        setResult(Activity.RESULT_OK, data)
        super.finish()
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before the layout is inflated so that the inflated views use it.
        ThemeHelper.applyTheme(this)
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.let {
            AdsBannerHelper.setupStatusBar(it, applicationContext)
        }

        setupPreferences()
        if (adViewModel.shouldShowAds()) {
            // Eligibility is refreshed before adsEnabled is read, which then decides between the
            // helper's banner and the manager's own banner.
            adViewModel.refreshAdsEligibility(this)
            if (adViewModel.adsEnabled) AdsBannerHelper.showAdBanner(this, adViewModel, binding.adLayout) else adManager.showBanner(this, binding.adLayout)
            binding.adLayout.visibility = View.VISIBLE
        }

    }

    companion object
}
