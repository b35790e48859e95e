/*
 * Runs the main player screen of a radio app: a pager of station names, a sliding pane with the
 * searchable station list, play, favourite, alarm and sleep-timer controls, and ad, consent and
 * purchase handling. User actions go to MainViewModel or, through MediaBrowserHelper's transport
 * controls, to MusicService as play, pause, skip and custom actions. MediaControllerCallback
 * carries playback state and metadata back and updates the buttons and the current station.
 * LiveData observers set up in onCreate keep the station, timer, volume and ad state in step with
 * the views. The volume observer is registered in onResume and removed in onPause, and the media
 * connection is opened in onStart and closed in onStop.
 */
package com.cylerex.skradio.activities

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import ads.AdManager
import ads.AdManagerBuilder
import analytics.Analytics
import analytics.AnalyticsBuilder
import billing.BillingManager as BillingHelper
import billing.BillingManagerBuilder
import com.afollestad.materialdialogs.MaterialDialog
import com.cylerex.firadio.R
import com.cylerex.skradio.MyApplication
import com.cylerex.skradio.activities.alarm.AlarmSettingsActivity
import com.cylerex.skradio.enums.InfoTypeEnum
import com.cylerex.skradio.services.MusicService
import ui.DialogHelper
import ui.RadiosAdapter
import com.cylerex.skradio.ui.RateDialogBuilder
import com.cylerex.skradio.ui.ReorderAdapter
import com.cylerex.skradio.ui.ReorderCallback
import ui.ThemeColor
import com.cylerex.skradio.ui.customViews.SettingBasic
import com.cylerex.skradio.ui.customViews.SettingWithSwitchView
import com.cylerex.skradio.viewModel.AdsViewModel
import com.cylerex.skradio.viewModel.MainViewModel
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.rengwuxian.materialedittext.MaterialEditText
import com.squareup.picasso.Picasso
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import databinding.ActivityMainBinding
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.roundToInt
import media.MediaBrowserHelper
import model.Alarm
import app.radio.RadioStation
import model.Preference as Setting
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import tasks.TaskRunner
import es.dmoral.toasty.Toasty
import utils.AlarmTimeHelper
import utils.CastHelper
import util.ThemeHelper
import app.radio.util.StreamUrlResolver
import app.radio.util.AdsBannerHelper
import app.radio.util.PlaybackHelper

/**
 * Hosts the player UI. Its finish() does not end the activity but moves the task to the back; only
 * the close menu action really ends it.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any setup method runs, and every view access below goes through
     * it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned in onCreate before setupRadioPager, which may use it straight away. Calls to
     * getTransportControls are wrapped in IllegalStateException handlers throughout, because they
     * can be made before the connection is ready.
     */
    private lateinit var mediaBrowserHelper: MediaBrowserHelper
    private val mainViewModel: MainViewModel by viewModels()
    private val adViewModel: AdsViewModel by viewModels()
    /**
     * Built on first access, so the station list it pages through is the one
     * mainViewModel.getRadios() returns at that moment. Its init block adds the page-change
     * listener to the pager, and lazy makes sure that happens only once.
     */
    private val pagerAdapter by lazy { RadioPagerAdapter(mainViewModel.getRadios()) }
    private val adsController: AdManager by lazy { AdManagerBuilder().build(this) }
    /**
     * Can be null. billingLauncher is registered only when this is non-null, and every billing
     * call goes through a safe call.
     */
    private val billingHelper: BillingHelper? by lazy { BillingManagerBuilder().build(this) }
    private val analytics: Analytics by lazy { AnalyticsBuilder().build(this) }
    /**
     * Updated only in onPlaybackStateChanged. togglePlayback reads it to choose between pause and
     * play.
     */
    private var isPlaying: Boolean = false
    /**
     * Holds whichever dialog was opened last: the shutdown picker, the station suggestion dialog
     * or the consent dialog. The dismiss calls in the other handlers close that dialog, whichever
     * one it is.
     */
    private var currentDialog: Dialog? = null
    private var radioAdapter: RadiosAdapter? = null
    /**
     * Holds the last toast so that each show* helper can cancel it first, which keeps at most one
     * of these toasts on screen.
     */
    private var toast: Toast? = null
    /**
     * Non-null only between registerVolumeObserver (onResume) and unregisterVolumeObserver
     * (onPause).
     */
    private var volumeObserver: ContentObserver? = null
    private var settingsLauncher: ActivityResultLauncher<Intent>? = null
    private var alarmLauncher: ActivityResultLauncher<Intent>? = null
    private var snackbar: Snackbar? = null
    /**
     * Stays null when billingHelper is null. showConsentDialog unwraps it with !!, so an Intent
     * result reaching that point relies on billing being present.
     */
    private var billingLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Any movement of the pane hides the soft keyboard, so the station search keyboard does not
     * stay open over the player while the pane slides.
     */
    private val panelSlideListener = object : SlidingPaneLayout.PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {
            hideKeyboard()
        }

        override fun onPanelOpened(panel: View) {}
        override fun onPanelClosed(panel: View) {}
    }

    /**
     * Handles the result of SettingsActivity. On any result other than RESULT_OK the extras are
     * ignored.
     */
    private val settingsResultCallback = ActivityResultCallback<ActivityResult> { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.let {
                val quality = it.getBooleanExtra("extras_quality", false)
                val bufferSize = it.getIntExtra("extras_buffer_size", mainViewModel.getBufferSize())
                // A change counts only if the quality LiveData already holds a value that differs
                // from the returned one. MusicService.qualityChanged is raised before the change
                // is sent, and MediaBrowserConnection.onChildrenLoaded reads it and then clears
                // it.
                if (mainViewModel.getQualityLive().value != null && mainViewModel.getQualityLive().value != quality) {
                    MusicService.qualityChanged = true
                    setQualityHigh(mainViewModel.highQualitySetting())
                }
                // The extra defaults to the current buffer size, so a missing extra compares equal
                // and nothing is sent. For example, current 5 and returned 8 stores 8 and sends
                // change_buffer_size with 8.
                if (mainViewModel.getBufferSize() != bufferSize) {
                    mainViewModel.setBufferSize(bufferSize)
                    setBufferSize(bufferSize)
                }
            }
        }
    }

    /**
     * Any return from AlarmSettingsActivity refreshes the alarm text, whatever the result code.
     */
    private val alarmResultCallback = ActivityResultCallback<ActivityResult> {
        updateAlarmLabel()
    }

    /**
     * Passes the result to the billing helper. Any purchases it reports go through
     * handlePurchases, the same path the consent dialog uses.
     */
    private val billingResultCallback = ActivityResultCallback<ActivityResult> { result ->
        billingHelper?.handleActivityResult(this, result) { purchases -> handlePurchases(purchases) }
    }

    /**
     * Makes the whole toolbar a button that opens the station pane, with the menu logo as its
     * visual cue and an accessibility description for screen readers.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.t_main_toolbar)
        toolbar.run {
            setOnClickListener { binding.slidingPanel.openPane() }
            setLogo(R.drawable.ic_menu)
            isFocusable = true
            contentDescription = getString(R.string.accessibility_show_radios)
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        AdsBannerHelper.setupStatusBar(window, applicationContext)
    }

    /**
     * Runs from onCreate and again each time the current station changes. Setting the adapter
     * rebuilds the pages, and the pager then jumps without animation to the position stored in the
     * view model.
     */
    private fun setupRadioPager() {
        binding.layoutSlider.vpRadios.adapter = pagerAdapter
        // Setting the adapter puts the pager back on page 0, so the adapter's currentPosition
        // goes back to 0 with it.
        pagerAdapter.currentPosition = 0
        // If pos is non-zero, setCurrentItem brings on onPageSelected, and the adapter's listener
        // updates the arrows and sends select_radio from there.
        val pos = mainViewModel.getPosition()
        binding.layoutSlider.vpRadios.setCurrentItem(pos, false)
        // The listener ignores a position equal to currentPosition, which was just reset to 0. At
        // position 0 the arrows and the select_radio action have to be handled here instead, using
        // the first station's id.
        if (pos == 0) {
            updateSliderArrows(mainViewModel.getRadios().size)
            try {
                val customLaunchExtras = Bundle()
                customLaunchExtras.putInt("id_radio", pagerAdapter.getRadios()[0].id)
                mediaBrowserHelper.getTransportControls().sendCustomAction("select_radio", customLaunchExtras)
            } catch (e: IllegalStateException) {
            }
        }
    }

    /**
     * Each keystroke in the search field refilters the station list. The clear icon is shown only
     * while the query is non-empty.
     */
    private fun setupSearch() {
        binding.layoutRadios.metRadioSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val query = s.toString()
                // radioAdapter is created in initBottomSheet, which onCreate calls before
                // setupSearch, so it is set by the time text can change.
                radioAdapter!!.filter.filter(query)
                binding.layoutRadios.ivClear.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
            }
        })
        // The search icon calls AdsBannerHelper.showKeyboard on the search field. Clearing goes
        // through clearRadioSearch, whose setText("") runs this watcher again with an empty query.
        binding.layoutRadios.ivSearch.setOnClickListener { AdsBannerHelper.showKeyboard(binding.layoutRadios.metRadioSearch, this) }
        binding.layoutRadios.ivClear.setOnClickListener { clearRadioSearch() }
    }

    /**
     * Two views lead to each of the play, alarm and timer actions: the icon and its label or
     * frame. Both call the same handler.
     */
    private fun setupClickListeners() {
        binding.layoutSlider.ivNext.setOnClickListener { skipRadio() }
        binding.layoutSlider.ivPrevious.setOnClickListener { skipToPreviousRadio() }
        binding.flPlay.setOnClickListener { togglePlayback() }
        binding.ivPlay.setOnClickListener { togglePlayback() }
        binding.ivInfo.setOnClickListener { showRadioInfoDialog() }
        binding.sivAlarm.setOnClickListener { onAlarmButtonClick() }
        binding.tvAlarm.setOnClickListener { onAlarmButtonClick() }
        binding.sivTimer.setOnClickListener { showSleepTimerDialog() }
        binding.tvTimer.setOnClickListener { showSleepTimerDialog() }
    }

    private fun setupVolumeSlider() {
        binding.sVolume.addOnChangeListener { _, value, _ -> onVolumeSliderChanged(value) }
    }

    /**
     * The slider works in floats and the view model in whole numbers. For example, 42.6 is rounded
     * to 43 before setVolume.
     */
    private fun onVolumeSliderChanged(value: Float) {
        mainViewModel.setVolume(value.roundToInt())
    }

    /**
     * Back does not close the activity. It sends the task to the background, the same as the
     * finish() override.
     */
    private fun registerBackCallback() {
        onBackPressedDispatcher.addCallback(this) { moveTaskToBack(true) }
    }

    /**
     * Watches Settings.System and everything under it, and reports the music stream volume as a
     * percentage through PlaybackHelper.getVolumePercent. The handler on the main looper makes
     * onChange run on the UI thread.
     */
    private fun registerVolumeObserver() {
        val handler = Handler(Looper.getMainLooper())
        volumeObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                // While MainViewModel.isChangingVolume is set, the change is skipped, so
                // system-volume updates that arrive during that window are not passed back to the
                // view model.
                if (!MainViewModel.isChangingVolume) {
                    val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                    mainViewModel.onSystemVolumeChanged(PlaybackHelper.getVolumePercent(audio, audio.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.STREAM_MUSIC))
                }
            }
        }
        // The second argument true also delivers changes to URIs below CONTENT_URI, not only the
        // exact URI.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver!!)
    }

    /**
     * Safe to call twice. After the first call the field is null and the second call does nothing.
     */
    private fun unregisterVolumeObserver() {
        if (volumeObserver != null) {
            contentResolver.unregisterContentObserver(volumeObserver!!)
            volumeObserver = null
        }
    }

    /**
     * Runs whenever the current station changes. A null station only detaches the favourite click
     * handler and leaves the rest of the views as they were.
     */
    private fun observeCurrentRadio() {
        mainViewModel.getCurrentRadio().observe(this) { currentRadio ->
            if (currentRadio != null) {
                // The pager is rebuilt for every non-null station, so the page position follows
                // the view model's stored position after each change.
                setupRadioPager()
                updateFavouriteIcon(currentRadio.isFavourite)
                binding.ivFavourite.setOnClickListener { toggleFavourite() }
                mainViewModel.refreshRadio()
                updateInfoType(currentRadio.infoType)
                // Three ad states: with ads switched off the layout is GONE and takes no space.
                // For an ad-free station it is INVISIBLE and keeps its space, so the screen does
                // not shift. Otherwise it is VISIBLE.
                if (!adViewModel.shouldShowAds()) {
                    binding.llAdLayout.visibility = View.GONE
                } else if (currentRadio.isAdFree) {
                    binding.llAdLayout.visibility = View.INVISIBLE
                } else {
                    binding.llAdLayout.visibility = View.VISIBLE
                }
            } else binding.ivFavourite.setOnClickListener(null)
        }
    }

    private fun observeVolume() {
        setupVolumeSlider()
        mainViewModel.getVolume().observe(this) { vol -> binding.sVolume.value = vol.toFloat() }
    }

    /**
     * A value of zero or less means no sleep timer: the label shows the no-time text and the icon
     * is disabled. A positive value is formatted by StreamUrlResolver.formatTime and turns the
     * icon on.
     */
    private fun observeTimer() {
        mainViewModel.getTimer().observe(this) { timer ->
            if (timer <= 0L) {
                binding.tvTimer.text = getString(R.string.no_time)
                binding.tvTimer.contentDescription = getString(R.string.accessibility_set_timer)
                binding.sivTimer.setIconEnabled(false)
            } else {
                val time = StreamUrlResolver.formatTime(timer)
                binding.tvTimer.text = time
                binding.tvTimer.contentDescription = getString(R.string.accessibility_shutdown_after, time)
                binding.sivTimer.setIconEnabled(true)
            }
        }
    }

    /**
     * setText("") also runs the search watcher, which refilters with an empty query and hides the
     * clear icon. The explicit GONE below gives the same end state.
     */
    private fun clearRadioSearch() {
        binding.layoutRadios.metRadioSearch.setText("")
        binding.layoutRadios.ivClear.visibility = View.GONE
    }

    /**
     * When nothing has focus, a new unattached View stands in, so there is still a view to read a
     * window token from and to clear focus on.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view: View = currentFocus ?: View(this)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    /**
     * Reattaches the time-set listener to a picker that the fragment manager already holds under
     * the tag used in showAlarmTimePicker, for example after the activity is recreated.
     */
    private fun restoreTimePickerListener() {
        (supportFragmentManager.findFragmentByTag("RadioStartTimepicker") as TimePickerDialog?)?.setOnTimeSetListener(timeSetListener())
    }

    /**
     * Opens a 24-hour time picker set to the stored alarm time. If either stored part is exactly
     * "0", it uses the current time instead.
     */
    private fun showAlarmTimePicker() {
        val text = AlarmTimeHelper.getAlarmTime()
        var values: Array<String> = arrayOf("0", "0")
        if (text != null) {
            values = text.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        }
        // The check compares strings, so only a literal "0" triggers the fallback. For example,
        // "07:30" opens at 7:30, "0:0" opens at the current time, and "08:00" keeps 8:00 because
        // "00" is not "0".
        if (values[0] == "0" || values[1] == "0") {
            val calendar = Calendar.getInstance()
            values[0] = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
            values[1] = String.format("%02d", calendar.get(Calendar.MINUTE))
        }
        val timePicker = TimePickerDialog.newInstance(timeSetListener(), values[0].toInt(), values[1].toInt(), true)
        // Colours follow the app theme. The accent comes from ThemeHelper's primary colour, and
        // the buttons use the day/night text colour.
        if (AdsBannerHelper.isDarkMode(this)) timePicker.setThemeDark(true)
        timePicker.setAccentColor(ContextCompat.getColor(this, ThemeHelper.getColorResource(ThemeColor.primary_regular_color.toString())))
        timePicker.setOkColor(ContextCompat.getColor(this, R.color.daynight_text))
        timePicker.setCancelColor(ContextCompat.getColor(this, R.color.daynight_text))
        timePicker.setTitle(getString(R.string.alarm))
        timePicker.show(supportFragmentManager, "RadioStartTimepicker")
    }

    /**
     * Built as a new listener each time, so showAlarmTimePicker and restoreTimePickerListener both
     * send a picked time to onAlarmTimeSet.
     */
    private fun timeSetListener(): TimePickerDialog.OnTimeSetListener {
        return TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute, _ -> onAlarmTimeSet(hourOfDay, minute) }
    }

    /**
     * The view model returns null when no alarm comes out of the chosen time. In that case neither
     * the label nor the toast is updated.
     */
    private fun onAlarmTimeSet(hourOfDay: Int, minute: Int) {
        val alarm: Alarm? = mainViewModel.setAlarmTime(hourOfDay, minute)
        if (alarm != null) {
            updateAlarmLabel()
            showToast(alarm.getTimeLeftText(this))
        }
    }

    /**
     * The label comes from Alarm.getNextAlarmText(). Null or empty means no alarm, which shows the
     * no-time text, the alarm-setting accessibility text and a disabled icon.
     */
    private fun updateAlarmLabel() {
        val label = Alarm.getNextAlarmText()
        val hasAlarm = !TextUtils.isEmpty(label)
        binding.tvAlarm.text = if (hasAlarm) label else getString(R.string.no_time)
        binding.tvAlarm.contentDescription = if (hasAlarm) getString(R.string.accessibility_alarm_after_days, label) else getString(R.string.accessibility_set_radio_alarm)
        binding.sivAlarm.setIconEnabled(hasAlarm)
    }

    /**
     * Sets the same end state that updateAlarmLabel gives for an empty label, without reading the
     * stored alarm.
     */
    private fun resetAlarmViews() {
        binding.sivAlarm.setIconEnabled(false)
        binding.tvAlarm.text = getString(R.string.no_time)
        binding.tvAlarm.contentDescription = getString(R.string.accessibility_set_radio_alarm)
    }

    private fun resetAlarm() {
        resetAlarmViews()
        mainViewModel.resetAlarm()
    }

    /**
     * Runs the whole alarm flow. If a simple alarm is already set, it offers to remove it.
     * Otherwise it checks the permissions in a fixed order and stops at the first one that is
     * missing. When a runtime request is granted, onRequestPermissionsResult calls this method
     * again, so the next check runs.
     */
    private fun onAlarmButtonClick() {
        // The removal offer applies only to the simple alarm. With the advanced alarm, a tap goes
        // through the permission checks and then opens AlarmSettingsActivity instead.
        if (!mainViewModel.isAdvancedAlarm() && mainViewModel.isAlarmSet()) {
            DialogHelper.showRemoveAlarm(this) { _ -> resetAlarm() }
        } else {
            val storagePermission: String? = if (StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                Manifest.permission.READ_MEDIA_AUDIO
            } else if (StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.M)) {
                Manifest.permission.READ_EXTERNAL_STORAGE
            } else {
                null
            }
            // Below API 23 no storage permission is checked.
            if (storagePermission != null && ContextCompat.checkSelfPermission(applicationContext, storagePermission) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission()
                return
            }
            // Notification permission is a runtime permission only from API 33, so it is checked
            // there. Request code 4 is used for it.
            if (StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission()
                return
            }
            // Exact-alarm scheduling is checked from API 31 through canScheduleExactAlarms.
            // requestExactAlarmPermission decides how to ask.
            if (StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.S)) {
                val alarmManager = MyApplication.getAppContext().getSystemService(ALARM_SERVICE) as AlarmManager
                if (!alarmManager.canScheduleExactAlarms()) {
                    requestExactAlarmPermission()
                    return
                }
            }
            // From API 34 the full-screen intent permission is checked too. The handler only shows
            // an explanation dialog.
            if (StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                if (!notificationManager.canUseFullScreenIntent()) {
                    showFullScreenIntentPermission()
                    return
                }
            }
            // The alarm launcher's callback refreshes the label when AlarmSettingsActivity
            // returns. The simple alarm opens the time picker only when none is set.
            if (mainViewModel.isAdvancedAlarm()) {
                alarmLauncher?.launch(Intent(this, AlarmSettingsActivity::class.java))
            } else if (!mainViewModel.isAlarmSet()) {
                showAlarmTimePicker()
            }
        }
    }

    /**
     * Reached only on API 31 and up. From 33 an explanation dialog is shown. On 31 and 32,
     * SCHEDULE_EXACT_ALARM is requested at runtime with request code 3.
     */
    private fun requestExactAlarmPermission() {
        if (StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            DialogHelper.showAlarmPermission(this, getString(R.string.permission_alarm_and_reminders))
        } else {
            val permissions = ArrayList<String>()
            permissions.addMissingPermission(Manifest.permission.SCHEDULE_EXACT_ALARM)
            // The list is non-empty only when addMissingPermission found the permission not
            // granted.
            if (permissions.size > 0) {
                ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 3)
            }
        }
    }

    private fun showFullScreenIntentPermission() {
        DialogHelper.showFullScreenIntentPermission(this, getString(R.string.permission_full_screen_intent))
    }

    /**
     * Asks for the audio-read permission for the device's API level under request code 2. When the
     * system says a rationale should be shown, a dialog explains the reason first and makes the
     * request from its confirm button.
     */
    private fun requestStoragePermission() {
        val permissions = ArrayList<String>()
        val shouldShow = permissions.addMissingPermission(if (StreamUrlResolver.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissions.size > 0) {
            if (shouldShow) {
                DialogHelper.showPermissionRationale(this, getString(R.string.permission_external_storage_info)) { _ ->
                    ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 2)
                }
                return
            }
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 2)
        }
    }

    /**
     * Works like requestStoragePermission, but for POST_NOTIFICATIONS with request code 4.
     */
    private fun requestNotificationPermission() {
        val permissions = ArrayList<String>()
        val shouldShow = permissions.addMissingPermission(Manifest.permission.POST_NOTIFICATIONS)
        if (permissions.size > 0) {
            if (shouldShow) {
                DialogHelper.showPermissionRationale(this, getString(R.string.permission_post_notifications_info)) { _ ->
                    ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 4)
                }
                return
            }
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 4)
        }
    }

    /**
     * The same control starts or cancels the timer. A running timer gets a confirm-cancel dialog,
     * otherwise the minutes picker opens.
     */
    private fun showSleepTimerDialog() {
        if (mainViewModel.getTimerRunning()) cancelTimer()
        else showShutdownTimePicker()
    }

    private fun cancelTimer() {
        DialogHelper.showCancelTimer(this) { _ -> mainViewModel.stopTimer() }
    }

    /**
     * Builds the shutdown dialog from its own layout and fills it from the view model before
     * showing it.
     */
    private fun showShutdownTimePicker() {
        val view: View = LayoutInflater.from(this).inflate(R.layout.shutdown_time_picker, null)
        val inputText = view.findViewById<MaterialEditText>(R.id.met_shutdown_min)
        val swvDecreaseVol = view.findViewById<SettingWithSwitchView>(R.id.sb_decreasing_volume)
        // The decreasing-volume switch writes to the view model as soon as it is toggled, whether
        // the dialog is then confirmed or not.
        swvDecreaseVol.setDefaultValue(mainViewModel.getDecreasingVolume())
        swvDecreaseVol.setOnCheckedChangeListener { _, isChecked -> mainViewModel.setDecreasingVolume(isChecked) }
        val previousMinutes = mainViewModel.getShutdownMinutes()
        // A stored value of 0 or less leaves the field empty instead of showing "0".
        if (previousMinutes > 0) inputText.setText(previousMinutes.toString())
        // The keyboard Done action saves and closes through onShutdownEditorAction, the same as
        // the dialog's own confirm callback.
        inputText.setOnEditorActionListener { _, actionId, _ -> onShutdownEditorAction(inputText, actionId) }
        view.findViewById<RelativeLayout>(R.id.rl_shutdown_in).setOnClickListener { AdsBannerHelper.showKeyboard(inputText, this) }
        // The dialog is kept in currentDialog so that onShutdownEditorAction can dismiss it. The
        // confirm callback gets the input view and passes it to setShutdownMinutes as a
        // MaterialEditText.
        currentDialog = DialogHelper.showShutdownPicker(this, view, { met: View -> mainViewModel.setShutdownMinutes(met as MaterialEditText) }, { AdsBannerHelper.showKeyboard(inputText, this) })
    }

    /**
     * Returning false leaves the event unconsumed, so the editor's default Done handling still
     * runs after the minutes are saved.
     */
    private fun onShutdownEditorAction(inputText: MaterialEditText, actionId: Int): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            mainViewModel.setShutdownMinutes(inputText)
            currentDialog?.dismiss()
        }
        return false
    }

    /**
     * Both choices are logged to analytics. Only never-again also tells the view model to stop
     * offering the dialog.
     */
    private fun showRateMeDialog() {
        val dialog = RateDialogBuilder(this).setup()
            .onNeverAgain { _ ->
                analytics.logEvent(this, "rateme_close_forever")
                mainViewModel.neverShowRate()
            }
            .onLater { _ -> analytics.logEvent(this, "rateme_close") }
            .build()
        // Showing a dialog on a finishing activity is skipped, since the window is going away.
        if (!isFinishing) dialog.show()
    }

    private fun showRateDialogIfNeeded() {
        if (mainViewModel.shouldShowRate()) showRateMeDialog()
    }

    /**
     * Shows the ad consent dialog. The consent callback closes the dialog, may offer the rate
     * dialog and publishes the choice to the ads LiveData, which the observer in onCreate turns
     * into ad loading.
     */
    private fun showConsentDialog() {
        val dialog = adsController.showConsentDialog(
            mainViewModel.getConsent(),
            this,
            { consent: Boolean ->
                currentDialog?.dismiss()
                showRateDialogIfNeeded()
                // Setting the LiveData value is what starts ad loading: the observer in onCreate
                // picks loadAdsView or adsController.showBanner.
                adViewModel.getAdsState().value = consent
            },
            { result: Any ->
                if (result is List<*>) {
                    handlePurchases(result)
                } else if (result is Intent) {
                    billingLauncher!!.launch(result)
                }
            },
            { loadAdsView() }
        )
        // Consent is marked as shown only when the controller actually returned a dialog.
        if (dialog != null) {
            currentDialog = dialog
            mainViewModel.setConsentShown(true)
        }
    }

    /**
     * The first callback clears the station list's margins and the second one tells the view model
     * the ads were hidden.
     */
    private fun loadAdsView() {
        AdsBannerHelper.showAdBanner(this, adViewModel, binding.llAdLayout, { removeMargins(binding.layoutRadios.rvRadios) }, { mainViewModel.onAdsHidden() })
    }

    /**
     * Clears all four margins only when the list has margin-aware layout params. requestLayout
     * applies the change.
     */
    private fun removeMargins(view: RecyclerView) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            (view.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)
            view.requestLayout()
        }
    }

    /**
     * Stores a flag under "key_inapp_" plus the product id. For example, "ads_removal" becomes
     * key_inapp_ads_removal with value "1".
     */
    private fun onProductPurchased(productId: String) {
        Setting("key_inapp_$productId", "1").save()
        // Only the ad-removal product changes the screen right away: it resets the ad preferences,
        // empties and hides the banner container and removes the list margins.
        if ("ads_removal" == productId) {
            adViewModel.resetPreferences()
            binding.llAdLayout.removeAllViews()
            binding.llAdLayout.visibility = View.GONE
            removeMargins(binding.layoutRadios.rvRadios)
        }
    }

    /**
     * Every element must be a String product id, because each one is cast before use. Afterwards
     * whatever dialog is in currentDialog is closed.
     */
    private fun handlePurchases(products: List<*>) {
        for (product in products) {
            onProductPurchased(product as String)
        }
        currentDialog?.dismiss()
    }

    /**
     * All three toast helpers cancel the previous toast first. A null message only cancels and
     * shows nothing.
     */
    private fun showWarningToast(message: String?) {
        toast?.cancel()
        if (message != null) {
            toast = Toasty.warning(this, message)
            toast?.show()
        }
    }

    fun showToastError(message: String?) {
        toast?.cancel()
        if (message != null) {
            toast = Toasty.error(this, message)
            toast?.show()
        }
    }

    fun showToast(message: String?) {
        toast?.cancel()
        if (message != null) {
            toast = Toasty.success(this, message)
            toast?.show()
        }
    }

    /**
     * Adds the permission to the list only when it is not granted, and then returns whether a
     * rationale should be shown. It returns false for a granted permission, so a non-empty list is
     * the real sign that something is missing.
     */
    private fun MutableList<String>.addMissingPermission(permission: String): Boolean {
        if (ContextCompat.checkSelfPermission(this@MainActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            add(permission)
            return ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, permission)
        }
        return false
    }

    /**
     * The skip is dropped without notice when the transport controls are not ready.
     */
    private fun skipToPreviousRadio() {
        try {
            mediaBrowserHelper.getTransportControls().skipToPrevious()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Without a network connection no command is sent and an error toast appears.
     */
    private fun togglePlayback() {
        if (!StreamUrlResolver.isNetworkAvailable(this)) {
            showToastError(getString(R.string.no_connection))
            return
        }
        try {
            // The choice follows the last playback state received. After play, a music stream
            // volume of 0 brings a warning toast and an analytics event.
            if (isPlaying) {
                mediaBrowserHelper.getTransportControls().pause()
            } else {
                mediaBrowserHelper.getTransportControls().play()
                val audio = application.getSystemService(AUDIO_SERVICE) as AudioManager
                if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    showWarningToast(getString(R.string.zero_volume))
                    analytics.logEvent(this, "volume_zero")
                }
            }
        } catch (ignored: IllegalStateException) {
        }
    }

    private fun skipRadio() {
        try {
            mediaBrowserHelper.getTransportControls().skipToNext()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * These factories hand the adapter listeners that call back into the activity. The tapped
     * row's view tag carries its holder.
     */
    private fun radioClickListener(): View.OnClickListener {
        return View.OnClickListener { view -> onRadioClick(view) }
    }

    private fun ownStreamClickListener(): View.OnClickListener {
        return View.OnClickListener { view -> showEditOwnStream(view) }
    }

    private fun reorderLongClickListener(): View.OnLongClickListener {
        return View.OnLongClickListener { showReorderDialog() }
    }

    private fun addOwnClickListener(): View.OnClickListener {
        return View.OnClickListener { DialogHelper.showAddOwn(this, createEditRadioCallback()) }
    }

    private fun suggestClickListener(): View.OnClickListener {
        return View.OnClickListener { onSuggestRadioClick() }
    }

    private fun createShareListener(currentRadio: RadioStation): View.OnClickListener {
        return View.OnClickListener { shareRadio(currentRadio) }
    }

    private fun shareRadio(radio: RadioStation) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        // share_radio_text receives the station itself, so its toString() text fills the
        // placeholder. trimIndent strips the template's common indent.
        intent.putExtra(Intent.EXTRA_TEXT, """
     ${getString(R.string.share_radio_text, radio)}
     
     ${StreamUrlResolver.getAppLink(this)}
     """.trimIndent())
        // The chooser lets the user pick the sharing app, and the share is logged afterwards.
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
        analytics.logEvent(this, "shared_radio")
    }

    /**
     * Used for both adding and editing an own stream. The dialog stays open while a field is empty
     * or the name is a duplicate, and closes only after a station is saved.
     */
    private fun createEditRadioCallback(): (MaterialDialog) -> Unit {
        return { dialog ->
            val inputNameTv = dialog.view.findViewById<MaterialEditText>(R.id.met_radio_name)
            val newName = inputNameTv.text.toString()
            // Both fields are checked before returning, so when both are empty both show the
            // required-field error at once.
            if (newName.isEmpty()) inputNameTv.error = getString(R.string.field_required)
            val inputUrlTv = dialog.view.findViewById<MaterialEditText>(R.id.met_url)
            val newUrl = inputUrlTv.text.toString()
            if (newUrl.isEmpty()) inputUrlTv.error = getString(R.string.field_required)
            if (newName.isNotEmpty() && newUrl.isNotEmpty()) {
                // The name field's tag holds the station when editing (set in showEditOwnStream) and
                // nothing when adding. It decides between updateRadio and createRadio.
                val tag = inputNameTv.tag
                if (mainViewModel.isDuplicate(newName, tag)) {
                    inputNameTv.error = getString(R.string.already_exists)
                } else {
                    if (tag is RadioStation) editRadioItem(mainViewModel.updateRadio(tag, newName, newUrl))
                    else addRadioItem(mainViewModel.createRadio(newName, newUrl))
                    // The list views are refreshed by editRadioItem or addRadioItem from the
                    // station the view model returns.
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Opens a three-panel suggestion dialog: station name, a "did you mean" match, and a website
     * request form. Exactly one panel is visible at a time, starting with the name panel.
     */
    private fun onSuggestRadioClick() {
        binding.slidingPanel.closePane()
        val dialogSuggestRadio: View = LayoutInflater.from(this).inflate(R.layout.dialog_suggest_radio, null)
        val llNameRadio = dialogSuggestRadio.findViewById<LinearLayout>(R.id.ll_suggest_radio_name)
        val llSuggestion = dialogSuggestRadio.findViewById<LinearLayout>(R.id.ll_suggest_question)
        val llRequestRadio = dialogSuggestRadio.findViewById<LinearLayout>(R.id.ll_suggest_website)
        llNameRadio.visibility = View.VISIBLE
        llSuggestion.visibility = View.GONE
        llRequestRadio.visibility = View.GONE
        val suggestRadioNameMet = dialogSuggestRadio.findViewById<MaterialEditText>(R.id.met_radio_name)
        val suggestRadioWebsiteMet = dialogSuggestRadio.findViewById<MaterialEditText>(R.id.met_website)
        val didYouMean = dialogSuggestRadio.findViewById<TextView>(R.id.tv_did_you_mean)
        val next = dialogSuggestRadio.findViewById<Button>(R.id.b_next)
        val yes = dialogSuggestRadio.findViewById<Button>(R.id.b_yes)
        val no = dialogSuggestRadio.findViewById<Button>(R.id.b_no)
        val finish = dialogSuggestRadio.findViewById<Button>(R.id.b_finish)
        suggestRadioNameMet.setOnEditorActionListener { _, actionId, _ -> onSuggestEditorAction(llNameRadio, llSuggestion, llRequestRadio, suggestRadioNameMet, didYouMean, actionId) }
        finish.setOnClickListener { onSuggestFinish(suggestRadioNameMet, suggestRadioWebsiteMet) }
        next.setOnClickListener { onSuggestNext(suggestRadioNameMet, llNameRadio, llSuggestion, llRequestRadio, didYouMean) }
        yes.setOnClickListener { onSuggestYes(suggestRadioNameMet) }
        no.setOnClickListener { onSuggestNo(llNameRadio, llSuggestion, llRequestRadio) }
        currentDialog = DialogHelper.showSuggest(this, dialogSuggestRadio)
    }

    private fun onSuggestFinish(suggestRadioNameMet: MaterialEditText, suggestRadioWebsiteMet: MaterialEditText) {
        currentDialog?.dismiss()
        sendRadioRequestEmail(suggestRadioNameMet, suggestRadioWebsiteMet)
    }

    /**
     * An empty name gets an error, but the search still runs. handleSuggestSearch changes nothing
     * for fewer than 3 characters and only hides the keyboard.
     */
    private fun onSuggestNext(suggestRadioNameMet: MaterialEditText, llNameRadio: LinearLayout, llSuggestion: LinearLayout, llRequestRadio: LinearLayout, didYouMean: TextView) {
        val s = suggestRadioNameMet.text
        if (s == null || s.isEmpty()) suggestRadioNameMet.error = getString(R.string.field_required)
        handleSuggestSearch(llNameRadio, llSuggestion, llRequestRadio, suggestRadioNameMet, didYouMean)
    }

    /**
     * Runs the same name lookup again and makes the result the current station.
     */
    private fun onSuggestYes(suggestRadioNameMet: MaterialEditText) {
        currentDialog?.dismiss()
        val suggestion = suggestRadioNameMet.text.toString()
        mainViewModel.setRadio(mainViewModel.findRadio(suggestion, 3))
        showToast(getString(R.string.radio_selected))
        analytics.logSearch(this, "search_approved", "suggestion", suggestion)
    }

    /**
     * Declining the match moves straight to the website request panel.
     */
    private fun onSuggestNo(llNameRadio: LinearLayout, llSuggestion: LinearLayout, llRequestRadio: LinearLayout) {
        llNameRadio.visibility = View.GONE
        llSuggestion.visibility = View.GONE
        llRequestRadio.visibility = View.VISIBLE
    }

    private fun onSuggestEditorAction(llNameRadio: LinearLayout, llSuggestion: LinearLayout, llRequestRadio: LinearLayout, suggestRadioNameMet: MaterialEditText, tvDidYouMean: TextView, actionId: Int): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handleSuggestSearch(llNameRadio, llSuggestion, llRequestRadio, suggestRadioNameMet, tvDidYouMean)
        }
        return false
    }

    /**
     * Needs at least 3 characters. For example, "ab" leaves the panels unchanged, while "abc" runs
     * findRadio and shows either the match panel or the request panel. The keyboard is hidden in
     * every case.
     */
    private fun handleSuggestSearch(llNameRadio: LinearLayout, llSuggestion: LinearLayout, llRequestRadio: LinearLayout, suggestRadioNameMet: MaterialEditText, tvDidYouMean: TextView) {
        val suggestion = suggestRadioNameMet.text.toString()
        if (suggestion.isNotEmpty() && suggestion.length >= 3) {
            val radio = mainViewModel.findRadio(suggestion, 3)
            if (radio != null) {
                tvDidYouMean.text = getString(R.string.did_you_mean, radio.name)
                llNameRadio.visibility = View.GONE
                llSuggestion.visibility = View.VISIBLE
                llRequestRadio.visibility = View.GONE
            } else {
                llNameRadio.visibility = View.GONE
                llSuggestion.visibility = View.GONE
                llRequestRadio.visibility = View.VISIBLE
            }
        }
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(suggestRadioNameMet.windowToken, 0)
    }

    /**
     * The email body holds the station name and the website. An empty website is sent as "-".
     */
    private fun sendRadioRequestEmail(suggestRadioNameMet: MaterialEditText, suggestRadioWebsiteMet: MaterialEditText) {
        val body = """
                ${getString(R.string.radio)}: ${suggestRadioNameMet.text}
                ${getString(R.string.website)}: ${if (TextUtils.isEmpty(suggestRadioWebsiteMet.text)) "-" else suggestRadioWebsiteMet.text.toString()}
                """.trimIndent()
        StreamUrlResolver.sendEmail(this, getString(R.string.add_radio_request), body, getString(R.string.send_via_email))
    }

    /**
     * Does nothing when no station is current. Each row of the info dialog is filled from that
     * station, and the bitrate row fills in later from a background task.
     */
    private fun showRadioInfoDialog() {
        val currentRadio = mainViewModel.getCurrentRadio().value ?: return
        analytics.logEvent(this, "dialog_info_displayed")
        val dialog = DialogHelper.showRadioInfo(this)
        val website = dialog.findViewById<SettingBasic>(R.id.sb_website)
        val url = dialog.findViewById<SettingBasic>(R.id.sb_url)
        val bitrate = dialog.findViewById<SettingBasic>(R.id.sb_bitrate)
        val songInfo = dialog.findViewById<SettingBasic>(R.id.sb_song)
        val contact = dialog.findViewById<SettingBasic>(R.id.sb_contact_us)
        val share = dialog.findViewById<SettingBasic>(R.id.sb_share)
        val infoType = dialog.findViewById<SettingBasic>(R.id.sb_infotype_message)
        dialog.findViewById<TextView>(R.id.tv_radio_name).text = currentRadio.name
        val logo = dialog.findViewById<ImageView>(R.id.iv_radio_logo)
        // The logo row is hidden for stations without a logo. Otherwise Picasso loads it from the
        // resolved URL, with a placeholder until it arrives.
        if (currentRadio.hasLogo()) {
            logo.visibility = View.VISIBLE
            Picasso.get().load(StreamUrlResolver.resolveLogoUrl(currentRadio)).placeholder(R.drawable.radio_placeholder).into(logo)
        } else {
            logo.visibility = View.GONE
        }
        // Hoax and ended stations get a coloured notice. A click opens infoLink in a viewer when
        // it is non-empty; otherwise the click handler is removed.
        if (InfoTypeEnum.hoax == currentRadio.infoType) {
            infoType.visibility = View.VISIBLE
            infoType.setTitle(getString(R.string.type_hoax_message))
            infoType.setTitleColor(ContextCompat.getColor(this, R.color.red))
            val infoLink = currentRadio.infoLink
            if (!TextUtils.isEmpty(infoLink)) infoType.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(infoLink))) }
            else infoType.setOnClickListener(null)
        } else if (InfoTypeEnum.ended == currentRadio.infoType) {
            infoType.visibility = View.VISIBLE
            infoType.setTitle(getString(R.string.type_ended_message))
            infoType.setTitleColor(ContextCompat.getColor(this, R.color.orange))
            val infoEndedLink = currentRadio.infoLink
            if (!TextUtils.isEmpty(infoEndedLink)) infoType.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(infoEndedLink))) }
            else infoType.setOnClickListener(null)
        } else infoType.visibility = View.GONE
        // Takes the high- or low-quality URL to match the current quality setting. The !! means
        // the chosen URL must not be null.
        var streamUrl: String = (if (mainViewModel.isHighQuality()) currentRadio.highQualityUrl else currentRadio.lowQualityUrl)!!
        // Strip the proxy prefix so the original stream address is shown
        if (streamUrl.startsWith("http://radio.example/radio?url=")) streamUrl = streamUrl.substring("http://radio.example/radio?url=".length)
        val radioName = currentRadio.name
        val websiteUrl = currentRadio.website
        // With a website, a click opens it in WebViewActivity and a long click copies it. Without
        // one, the caption says not available and a click only shows an info toast.
        if (websiteUrl != null && websiteUrl.length != 0) {
            website.setCaption(websiteUrl)
            website.setOnClickListener { openWebsite(websiteUrl, radioName, dialog) }
            website.setOnLongClickListener { copyToClipboard(websiteUrl) }
        } else {
            website.setCaption(getString(R.string.not_available))
            website.setOnClickListener { Toasty.info(this, R.string.website_not_available).show() }
            website.setOnLongClickListener(null)
        }
        url.setCaption(streamUrl)
        url.setOnClickListener { openUrl(streamUrl) }
        url.setOnLongClickListener { copyToClipboard(streamUrl) }
        // The song row reuses the text currently shown under the pager and is hidden when that
        // text is empty.
        val song = binding.layoutSlider.tvSong.text.toString()
        if (song.isNotEmpty()) {
            songInfo.visibility = View.VISIBLE
            songInfo.setCaption(song)
            songInfo.setOnLongClickListener { copyToClipboard(song) }
        } else songInfo.visibility = View.GONE
        // The contact row is hidden for the user's own stations and otherwise opens an
        // info-request email.
        if (currentRadio.isOwn) contact.visibility = View.GONE
        else contact.setOnClickListener { sendRadioInfoRequestEmail(radioName) }
        // The bitrate is read off the UI thread, and the caption is set back on it. A result of 0
        // or less shows not available, and for example 128 is formatted with the kbps string.
        TaskRunner().execute {
            val value = PlaybackHelper.getBitrateKbps(streamUrl).let { if (it > 0) getString(R.string.bitrate_kbps, it) else getString(R.string.not_available) }
            runOnUiThread { bitrate.setCaption(value) }
        }
        share.setOnClickListener(createShareListener(currentRadio))
    }

    /**
     * The info dialog is closed after the website activity starts.
     */
    private fun openWebsite(website: String, radioName: String?, dialog: Dialog) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("extra_url", website)
        intent.putExtra("extra_radio_name", radioName)
        startActivity(intent)
        dialog.dismiss()
    }

    private fun sendRadioInfoRequestEmail(radioName: String?) {
        StreamUrlResolver.sendEmail(this, getString(R.string.radio_info_request_subject, radioName), getString(R.string.email_message), getString(R.string.send_via_email))
    }

    /**
     * Resets the ad preferences and tells the view model ads are hidden before opening
     * ProductsActivity. A non-empty defaultItem is passed as the product to show first.
     */
    private fun openEnhancements(defaultItem: String?) {
        adViewModel.resetPreferences()
        mainViewModel.onAdsHidden()
        val intent = Intent(this, ProductsActivity::class.java)
        if (defaultItem != null && defaultItem.isNotEmpty()) intent.putExtra(getString(R.string.key_first_inapp_item), defaultItem)
        startActivity(intent)
        analytics.logEvent(this, "screen_enhancements")
    }

    /**
     * Any exception from starting the viewer, such as no app for the URL, is swallowed.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns true so that a long-click listener counts the event as handled.
     */
    private fun copyToClipboard(text: String?): Boolean {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", text)
        clipboard.setPrimaryClip(clip)
        showToast(getString(R.string.value_copied))
        return true
    }

    /**
     * A tap is acted on only while the pane is open. The row's tag must be a
     * RadiosAdapter.BaseRadioHolder.
     */
    private fun onRadioClick(view: View) {
        if (binding.slidingPanel.isOpen()) {
            val holder = view.tag as RadiosAdapter.BaseRadioHolder
            mainViewModel.setRadio(holder.getRadio())
            binding.slidingPanel.closePane()
        }
    }

    /**
     * Prefills the dialog from the tapped station and stores the station in the name field's tag.
     * createEditRadioCallback and the delete callback read that tag back.
     */
    private fun showEditOwnStream(view: View) {
        val editOwnStream = LayoutInflater.from(this).inflate(R.layout.dialog_own_stream, null)
        val holder = view.tag as RadiosAdapter.BaseRadioHolder
        editOwnStream.findViewById<MaterialEditText>(R.id.met_radio_name).setText(holder.getRadio()!!.name)
        editOwnStream.findViewById<View>(R.id.met_radio_name).tag = holder.getRadio()
        editOwnStream.findViewById<MaterialEditText>(R.id.met_url).setText(holder.getRadio()!!.highQualityUrl)
        DialogHelper.showEditOwn(this, editOwnStream, createEditRadioCallback()) { dialog ->
            val radio = dialog.view.findViewById<View>(R.id.met_radio_name).tag as RadioStation
            removeRadioItem(mainViewModel.removeRadio(radio))
            dialog.dismiss()
        }
    }

    /**
     * Lists only favourite stations, sorted by their favourite order. Rows can be dragged through
     * ItemTouchHelper and ReorderCallback. Returns true so the long click is consumed.
     */
    private fun showReorderDialog(): Boolean {
        val radioList = LayoutInflater.from(this).inflate(R.layout.dialog_reorder, null) as RecyclerView
        val favouriteRadios = ArrayList<RadioStation>()
        favouriteRadios.addAll(mainViewModel.getAllRadios().filter { it.isFavourite })
        favouriteRadios.sortWith(RadioStation.COMPANION.favouriteOrderComparator())
        val adapter = ReorderAdapter(favouriteRadios)
        radioList.isNestedScrollingEnabled = true
        radioList.setHasFixedSize(true)
        radioList.layoutManager = LinearLayoutManager(this)
        radioList.adapter = adapter
        val callback = ReorderCallback(adapter)
        ItemTouchHelper(callback).attachToRecyclerView(radioList)
        // On confirm, the new order is saved and the current search text is applied again, so the
        // list shows the new order under the same filter.
        DialogHelper.showReorder(this, radioList) {
            mainViewModel.saveOrder(adapter)
            radioAdapter!!.filter.filter(binding.layoutRadios.metRadioSearch.text.toString())
        }
        return true
    }

    /**
     * Clearing the search first resets the filter through the watcher, so the new station is
     * visible in the full list.
     */
    private fun addRadioItem(radio: RadioStation) {
        binding.layoutRadios.metRadioSearch.setText("")
        radioAdapter!!.addOwnRadio(this, radio)
        radioAdapter!!.notifyDataSetChanged()
        showToast(radio.name + " " + getString(R.string.own_add))
    }

    /**
     * Clears the search the same way before removing the station from the adapter.
     */
    private fun removeRadioItem(radio: RadioStation) {
        binding.layoutRadios.metRadioSearch.setText("")
        radioAdapter!!.removeOwnRadio(radio)
        radioAdapter!!.notifyDataSetChanged()
        showToast(radio.name + " " + getString(R.string.own_remove))
    }

    /**
     * Only clears the search and refreshes. The edited station object was already updated by the
     * view model.
     */
    private fun editRadioItem(radio: RadioStation) {
        binding.layoutRadios.metRadioSearch.setText("")
        radioAdapter!!.notifyDataSetChanged()
        showToast(radio.name + " " + getString(R.string.own_edit))
    }

    /**
     * Both the heart icon and its accessibility text follow the favourite flag.
     */
    private fun updateFavouriteIcon(favourite: Boolean) {
        binding.ivFavourite.setImageDrawable(ResourcesCompat.getDrawable(resources, if (favourite) R.drawable.ic_heart else R.drawable.ic_heart_o, applicationContext.theme))
        binding.ivFavourite.contentDescription = getString(if (favourite) R.string.accessibility_remove_favourite_radio else R.string.accessibility_add_favourite_radio)
    }

    /**
     * The view model flips the flag and returns the station, or null when there is nothing to
     * toggle. The adapter's favourite section is updated to match.
     */
    private fun toggleFavourite() {
        val currentRadio = mainViewModel.toggleFavourite()
        if (currentRadio != null) {
            updateFavouriteIcon(currentRadio.isFavourite)
            if (currentRadio.isFavourite) radioAdapter!!.addFavourite(this, currentRadio)
            else radioAdapter!!.removeFavourite(currentRadio)
            radioAdapter!!.notifyDataSetChanged()
            showToast(currentRadio.name + " " + getString(if (currentRadio.isFavourite) R.string.favourites_add else R.string.favourites_remove))
        }
    }

    /**
     * Hoax and ended stations get an indefinite snackbar in red or orange with a "more" action,
     * and the info icon is tinted the same colour. Any other type dismisses the stored snackbar
     * and restores the theme tint.
     */
    private fun updateInfoType(infoType: InfoTypeEnum?) {
        if (InfoTypeEnum.hoax == infoType) {
            snackbar = Snackbar.make(binding.clMain, getString(R.string.type_hoax_snackbar), Snackbar.LENGTH_INDEFINITE)
            snackbar?.apply {
                setAction(getString(R.string.more)) { onInfoMore() }
                setBackgroundTint(ContextCompat.getColor(this@MainActivity, R.color.red))
                setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.white))
                setActionTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.white))
                show()
            }
            binding.ivInfo.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.MULTIPLY)
        } else if (InfoTypeEnum.ended == infoType) {
            snackbar = Snackbar.make(binding.clMain, getString(R.string.type_ended_snackbar), Snackbar.LENGTH_INDEFINITE)
            snackbar?.apply {
                setAction(getString(R.string.more)) { onInfoMore() }
                setBackgroundTint(ContextCompat.getColor(this@MainActivity, R.color.orange))
                setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.white))
                setActionTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.white))
                show()
            }
            binding.ivInfo.setColorFilter(ContextCompat.getColor(this, R.color.orange), PorterDuff.Mode.MULTIPLY)
        } else {
            snackbar?.dismiss()
            binding.ivInfo.setColorFilter(ContextCompat.getColor(this, ThemeHelper.getColorResource(ThemeColor.main_foreground_color.toString())), PorterDuff.Mode.MULTIPLY)
        }
    }

    private fun onInfoMore() {
        showRadioInfoDialog()
    }

    /**
     * Sets the first drawable and the view tag only while the tag is still null. updatePlayState
     * casts the tag to Int, so this call has to come before it.
     */
    private fun updatePlayButtonIcon(play: Boolean) {
        if (binding.ivPlay.tag == null) {
            binding.ivPlay.setImageResource(if (play) R.drawable.animation_stop_to_play else R.drawable.animation_play_to_stop)
            binding.ivPlay.tag = if (!play) R.drawable.animation_stop_to_play else R.drawable.animation_play_to_stop
        }
    }

    /**
     * The tag records which animated drawable is showing. The drawable is swapped and its
     * animation started only when the state changes, so repeated callbacks with the same state do
     * not replay it.
     */
    private fun updatePlayState(isPlaying: Boolean) {
        val resId = if (isPlaying) R.drawable.animation_play_to_stop else R.drawable.animation_stop_to_play
        if ((binding.ivPlay.tag as Int) != resId) {
            binding.ivPlay.setImageResource(resId)
            binding.ivPlay.tag = resId
            val drawable = binding.ivPlay.drawable
            if (drawable is Animatable) drawable.start()
        }
    }

    /**
     * Sends the new buffer size to the service. While the transport controls throw
     * IllegalStateException, it tries again every 100 ms on the main thread until a send works.
     */
    private fun setBufferSize(bufferSize: Int) {
        try {
            val queryCustomLaunchExtras = Bundle()
            queryCustomLaunchExtras.putInt("buffer_size", bufferSize)
            mediaBrowserHelper.getTransportControls().sendCustomAction("change_buffer_size", queryCustomLaunchExtras)
        } catch (e: IllegalStateException) {
            Handler(Looper.getMainLooper()).postDelayed({ setBufferSize(bufferSize) }, 100L)
        }
    }

    /**
     * Retries in the same way as setBufferSize, with the quality flag as the payload.
     */
    private fun setQualityHigh(high: Boolean) {
        try {
            val customLaunchExtras = Bundle()
            customLaunchExtras.putBoolean("quality", high)
            mediaBrowserHelper.getTransportControls().sendCustomAction("change_quality", customLaunchExtras)
        } catch (e: IllegalStateException) {
            Handler(Looper.getMainLooper()).postDelayed({ setQualityHigh(high) }, 100L)
        }
    }

    private fun updateLeftArrow(visible: Boolean) {
        binding.layoutSlider.ivPrevious.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun updateRightArrow(visible: Boolean) {
        binding.layoutSlider.ivNext.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * With 0 or 1 station there is nothing to move to, so both arrows are hidden. INVISIBLE keeps
     * the layout in place.
     */
    private fun updateSliderArrows(radios: Int) {
        if (radios <= 1) {
            updateLeftArrow(false)
            updateRightArrow(false)
        } else {
            updateLeftArrow(true)
            updateRightArrow(true)
        }
    }

    /**
     * Pages through a fixed list of stations, each shown as a single marquee line of its name.
     * Selecting a page sends select_radio with that station's id to the service.
     */
    inner class RadioPagerAdapter(private val radios: List<RadioStation>) : PagerAdapter() {
        /**
         * Tracks the last page the listener acted on. setupRadioPager resets it to 0 each time it
         * sets the adapter.
         */
        var currentPosition = 0

        init {
            binding.layoutSlider.vpRadios.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // A selection equal to currentPosition is ignored, which is why
                    // setupRadioPager handles position 0 itself.
                    if (currentPosition != position) {
                        currentPosition = position
                        updateSliderArrows(radios.size)
                        try {
                            val customLaunchExtras = Bundle()
                            // getCount is the list size, so the modulo leaves a valid position
                            // unchanged. For example, with 5 stations, position 3 picks index 3.
                            customLaunchExtras.putInt("id_radio", radios[position % radios.size].id)
                            mediaBrowserHelper.getTransportControls().sendCustomAction("select_radio", customLaunchExtras)
                        } catch (e: IllegalStateException) {
                        }
                    }
                }
            })
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as LinearLayout)
        }

        override fun getCount(): Int {
            return radios.size
        }

        /**
         * Each page is a new LinearLayout that wraps a styled TextView, and that container is the
         * page key checked by isViewFromObject.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: LinearLayout = createRadioView(radios[position % radios.size].name)
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        fun getRadios(): List<RadioStation> {
            return radios
        }

        private fun createRadioView(name: String?): LinearLayout {
            val radioView = TextView(this@MainActivity)
            radioView.setTextColor(ContextCompat.getColor(applicationContext, ThemeHelper.getColorResource(ThemeColor.main_foreground_color.toString())))
            radioView.textSize = resources.getInteger(R.integer.slider_text_size).toFloat()
            radioView.setPadding(resources.getDimensionPixelSize(R.dimen.padding_lr_radio_slider_item), 0, resources.getDimensionPixelSize(R.dimen.padding_lr_radio_slider_item), 0)
            radioView.width = ViewGroup.LayoutParams.WRAP_CONTENT
            radioView.gravity = Gravity.CENTER_HORIZONTAL
            radioView.text = name
            radioView.ellipsize = TextUtils.TruncateAt.MARQUEE
            // A repeat limit of -1 lets the marquee repeat with no limit. isSelected must be true
            // for a single-line TextView marquee to scroll.
            radioView.marqueeRepeatLimit = -1
            radioView.setSingleLine()
            radioView.isSelected = true
            val container = LinearLayout(this@MainActivity)
            container.orientation = LinearLayout.VERTICAL
            container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            container.gravity = Gravity.CENTER
            container.addView(radioView)
            return container
        }
    }

    /**
     * Wires the station pane: the slide listener and the RadiosAdapter with all the activity's
     * click and long-click callbacks.
     */
    private fun initBottomSheet() {
        // If the pane is open, it is closed and opened again 300 ms later.
        Handler(Looper.getMainLooper()).postDelayed({
            if (binding.slidingPanel.isOpen()) {
                binding.slidingPanel.closePane()
                binding.slidingPanel.openPane()
            }
        }, 300L)
        binding.slidingPanel.setPanelSlideListener(panelSlideListener)
        radioAdapter = RadiosAdapter(this, mainViewModel.getAllRadios(), radioClickListener(), suggestClickListener(), addOwnClickListener(), ownStreamClickListener(), reorderLongClickListener(), false)
        AdsBannerHelper.setupRecycler(binding.layoutRadios.rvRadios, radioAdapter!!, this)
    }

    /**
     * Must run in onCreate, because activity-result launchers have to be registered before the
     * activity is started.
     */
    private fun registerActivityResults() {
        settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), settingsResultCallback)
        alarmLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), alarmResultCallback)
        if (billingHelper != null) billingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), billingResultCallback)
    }

    // Keeps the session queue in line with the children loaded from the media browser
    private inner class MediaBrowserConnection(context: android.content.Context) : MediaBrowserHelper(context, MusicService::class.java) {
        override fun onConnected(mediaController: MediaControllerCompat) {}

        /**
         * Brings the session queue in line with the loaded children. Queue items with a matching
         * child and the same title and subtitle are kept. Items with changed text are replaced.
         * Items with no matching child are removed. Children that are still missing are then
         * appended.
         */
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            super.onChildrenLoaded(parentId, children)
            // Without a controller there is no queue to update, and only the base handling runs.
            val mediaController = getMediaController() ?: return
            val queue = mediaController.queue
            if (queue != null) {
                for (queueItem in queue) {
                    var changedItem: MediaBrowserCompat.MediaItem? = null
                    var unchanged = false
                    for (child in children) {
                        if (queueItem.description.mediaId == child.mediaId) {
                            if (queueItem.description.title == child.description.title && queueItem.description.subtitle == child.description.subtitle) {
                                unchanged = true
                            } else {
                                changedItem = child
                            }
                            break
                        }
                    }
                    if (changedItem != null) {
                        // While a quality change is pending, a changed item is neither removed nor
                        // replaced and stays as it was.
                        if (!MusicService.qualityChanged) {
                            mediaController.removeQueueItem(queueItem.description)
                            mediaController.addQueueItem(changedItem.description)
                        }
                    } else if (!unchanged) {
                        mediaController.removeQueueItem(queueItem.description)
                    }
                }
            }
            // Checks the current queue for each child. For example, a queue holding ids 1 and 2
            // with children 1, 2 and 3 gets 3 appended.
            for (mediaItem in children) {
                val containsMediaItem = mediaController.queue?.any { queueItem -> queueItem.description.mediaId == mediaItem.mediaId } == true
                if (!containsMediaItem) mediaController.addQueueItem(mediaItem.description)
            }
            // The quality flag covers one children load. It is cleared after that load is handled.
            if (MusicService.qualityChanged) MusicService.qualityChanged = false
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        /**
         * The media id must be the station id as a numeric string, because it is converted with
         * toInt to look up the station. The artist field is shown as the song text.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            if (metadata == null) return
            val id = metadata.description.mediaId!!
            mainViewModel.setRadio(mainViewModel.getRadioById(id.toInt()))
            // Marks the song TextView as selected so that its marquee can scroll.
            binding.layoutSlider.tvSong.isSelected = true
            binding.layoutSlider.tvSong.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // Buffering, paused and a null state all count as not playing.
            isPlaying = state != null && state.state == PlaybackStateCompat.STATE_PLAYING
            // The autoplay toast appears once, on the first playing state after MusicService
            // raises the flag, which is then cleared.
            if (isPlaying && MusicService.autoplayStarted) {
                showToast(getString(R.string.autoplay_toast))
                MusicService.autoplayStarted = false
            }
            updatePlayButtonIcon(isPlaying)
            // STATE_NONE leaves the button as it is. A null state takes the not-playing branch,
            // which also calls mainViewModel.stopRadio().
            if (state == null || state.state != PlaybackStateCompat.STATE_NONE) {
                if (isPlaying) {
                    updatePlayState(true)
                    binding.ivPlay.contentDescription = getString(R.string.label_pause)
                    binding.flPlay.contentDescription = getString(R.string.label_pause)
                } else {
                    updatePlayState(false)
                    binding.ivPlay.contentDescription = getString(R.string.label_play)
                    binding.flPlay.contentDescription = getString(R.string.label_play)
                    mainViewModel.stopRadio()
                }
            }
        }

        /**
         * A non-empty error extra is shown as an error toast. A non-zero audio session id is
         * stored for the equalizer menu item, which refuses to open while the stored id is 0.
         */
        override fun onExtrasChanged(extras: Bundle) {
            super.onExtrasChanged(extras)
            val lastError: CharSequence = extras.getString("com.cylerex.radio.EXTRA.TOAST_ERROR", "")
            if (lastError.length > 0) showToastError(extras.getString("com.cylerex.radio.EXTRA.TOAST_ERROR"))
            if (extras.getInt("com.cylerex.radio.EXTRA.AUDIO_SESSION_ID", 0) != 0) {
                mainViewModel.setAudioSessionId(extras.getInt("com.cylerex.radio.EXTRA.AUDIO_SESSION_ID", 0))
            }
        }
    }

    /**
     * Overridden so that calls to finish() keep the activity alive in the background. The close
     * menu action uses finishAndRemoveTask to end it.
     */
    override fun finish() {
        moveTaskToBack(true)
    }

    /**
     * The order of setup matters. The binding is inflated first. The media connection is created
     * before setupRadioPager, which may use it. The result launchers are registered while the
     * activity is still being created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        CastHelper.withCastContext(this) { }
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // mediaBrowserHelper is lateinit, and setupRadioPager uses it when the saved position is
        // 0. Reading it before this assignment would throw.
        mediaBrowserHelper = MediaBrowserConnection(this)
        mediaBrowserHelper.connect(MediaControllerCallback())
        if (ThemeHelper.hasDecoration()) {
            binding.ivDecoration.visibility = View.VISIBLE
            binding.ivDecoration.setImageResource(ThemeHelper.getDrawableResource(this, "decoration_image"))
        } else {
            binding.ivDecoration.visibility = View.INVISIBLE
        }
        registerBackCallback()
        setupToolbar()
        setupRadioPager()
        initBottomSheet()
        observeCurrentRadio()
        updateAlarmLabel()
        observeTimer()
        observeVolume()
        setupClickListeners()
        registerActivityResults()
        restoreTimePickerListener()
        setupSearch()
        // With ads enabled, each non-null consent value rechecks eligibility, then either loads
        // the banner through loadAdsView or lets the ad controller show one for that consent.
        // Without ads, the container is hidden and the list margins are cleared.
        if (adViewModel.shouldShowAds()) {
            adViewModel.getAdsState().observe(this) { consent: Boolean? ->
                if (consent != null) {
                    adViewModel.refreshAdsEligibility(this)
                    if (adViewModel.adsEnabled) loadAdsView()
                    else adsController.showBanner(this, binding.llAdLayout, consent)
                }
            }
        } else {
            binding.llAdLayout.visibility = View.GONE
            removeMargins(binding.layoutRadios.rvRadios)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu, menu)
        // The cast route button is added only when the helper passes a non-null cast context.
        CastHelper.withCastContext(this) { castContext ->
            if (castContext != null) {
                CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.media_route_menu_item)
            }
        }
        // The social page item is shown only when its link resource is non-empty.
        menu.findItem(R.id.action_like_us_ig).isVisible = !TextUtils.isEmpty(getString(R.string.ig_link))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                true
            }

            R.id.action_like_us_ig -> {
                analytics.logEvent(this, "go_to_ig_page")
                val igLink = getString(R.string.ig_link)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(igLink)))
                true
            }

            R.id.action_themes -> {
                startActivity(Intent(this, ThemesActivity::class.java))
                true
            }

            R.id.action_enhancements -> {
                openEnhancements(null)
                true
            }

            // The equalizer needs the audio session id from onExtrasChanged. While it is still 0,
            // an error toast is shown instead.
            R.id.action_equalizer -> {
                val audioSessionId = mainViewModel.getAudioSessionId()
                if (audioSessionId == 0) {
                    showToastError(getString(R.string.equalizer_error))
                } else {
                    val intent = Intent(this, EqualizerActivity::class.java)
                    intent.putExtra("extra_audio_session_id", audioSessionId)
                    startActivity(intent)
                }
                true
            }

            R.id.action_settings -> {
                settingsLauncher?.launch(Intent(this, SettingsActivity::class.java))
                true
            }

            // After confirmation, this app's notifications are cancelled and the task is removed,
            // which bypasses the finish() override.
            R.id.action_close -> {
                DialogHelper.showClose(this) { _ ->
                    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancelAll()
                    finishAndRemoveTask()
                }
                true
            }

            // The home button toggles the station pane.
            android.R.id.home -> {
                if (binding.slidingPanel.isOpen()) binding.slidingPanel.closePane()
                else binding.slidingPanel.openPane()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Stops watching system volume while the activity is not in the foreground. onResume registers
     * the observer again.
     */
    override fun onPause() {
        super.onPause()
        unregisterVolumeObserver()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first result is read. Each of these requests asks for a single permission.
            2, 3, 4 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) onAlarmButtonClick()
            else if (grantResults.isNotEmpty()) DialogHelper.showPermissionMissing(this, getString(R.string.permission_missing_alarm))
        }
    }

    /**
     * Ads are handled three ways. With ads off, the container is hidden. With no consent state
     * yet, the controller's string events drive the consent dialog or the stored state. Otherwise
     * consent is rechecked, and the LiveData is written only when the value differs.
     */
    override fun onResume() {
        super.onResume()
        if (!adViewModel.shouldShowAds()) {
            binding.llAdLayout.visibility = View.GONE
            removeMargins(binding.layoutRadios.rvRadios)
        } else if (adViewModel.getAdsState().value == null) {
            // "true" and "false" both offer the rate dialog and set the ads state, and the
            // observer in onCreate acts on that state. "showConsentDialog" opens the consent flow
            // instead.
            adsController.listen(this) { value: String ->
                when (value) {
                    "showConsentDialog" -> showConsentDialog()
                    "true" -> {
                        showRateDialogIfNeeded()
                        adViewModel.getAdsState().value = true
                    }
                    "false" -> {
                        showRateDialogIfNeeded()
                        adViewModel.getAdsState().value = false
                    }
                }
            }
        } else {
            val consent = adsController.checkConsent(this)
            if (adViewModel.getAdsState().value != consent) adViewModel.getAdsState().value = consent
        }
        // Paired with the unregister call in onPause, so only one observer exists while the
        // activity is resumed.
        registerVolumeObserver()
    }

    override fun onStart() {
        super.onStart()
        // The media connection is open only between onStart and onStop. Transport calls outside
        // that window end in the IllegalStateException handlers.
        mediaBrowserHelper.connectMedia()
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserHelper.disconnectMedia()
    }
}
