/*
 * An abstract alarm editing screen that connects the alarm form views to an alarm view model. Each
 * user edit (name, postpone minutes, volume, the enabled and rising switches, weekdays, station,
 * time) is pushed into the view model, and every emission of the observed alarm state redraws the
 * whole form. A subclass must assign binding before calling bindClickListeners and
 * observeViewModels, because both read it; observeViewModels also sets up the ad banner. The
 * station dialog and its list adapter are kept in fields so the search box, clear icon and item
 * clicks can reach them after the dialog opens.
 */
package app.alarm.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import ads.AdManager
import org.apache.commons.lang3.ArrayUtils
import com.cylerex.firadio.R
import databinding.AlarmBinding
import databinding.AlarmFormContentBinding
import es.dmoral.toasty.Toasty
import ui.DialogHelper
import ui.RadiosAdapter
import ui.ThemeColor
import app.radio.util.AdsBannerHelper
import util.ThemeHelper
import app.radio.util.StreamUrlResolver
import kotlin.math.roundToInt

/**
 * Declares no abstract members, but never assigns binding or calls its own setup methods, so a
 * subclass has to do both.
 */
abstract class AlarmEditActivity : AppCompatActivity() {

    /**
     * Assigned outside this class; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var binding: AlarmBinding
    /**
     * Set only in showRadioDialog. clearRadioSearch, bindRadioSearch and showRadioSearchKeyboard
     * dereference it with !!, so they must only run after a dialog has been shown.
     */
    private var radioDialog: android.app.Dialog? = null
    /**
     * Replaced every time the station dialog opens; the search watcher filters through whichever
     * adapter is current.
     */
    private var radioAdapter: RadiosAdapter? = null
    /**
     * Shared by showToast and showErrorToast so that a new message cancels the one still on
     * screen.
     */
    private var toast: android.widget.Toast? = null

    /**
     * Obtained through viewModels(), so both view models are scoped to this activity and survive
     * configuration changes.
     */
    protected val alarmViewModel: com.cylerex.skradio.viewModel.AlarmEditViewModel by viewModels()
    protected val adViewModel: com.cylerex.skradio.viewModel.AdsViewModel by viewModels()

    /**
     * Used only when the ads view model allows ads but reports them as not enabled.
     */
    private val bannerAds = AdManager()

    companion object

    /**
     * A null message throws at the !! before any toast is created.
     */
    fun showToast(message: String?) {
        toast?.cancel()
        toast = Toasty.normal(this, message!!)
        toast?.show()
    }

    /**
     * Open so subclasses can add handlers. The three station views all open the same dialog, and
     * the two postpone views both focus the postpone field.
     */
    protected open fun bindClickListeners() {
        binding.ivAlarmBack.setOnClickListener { onCancelClick(it) }

        with(binding.alarmForm) {
            tvAlarmTime.setOnClickListener { onTimeClick(it) }
            tvDayMon.setOnClickListener { onMondayClick(it) }
            tvDayTue.setOnClickListener { onTuesdayClick(it) }
            tvDayWed.setOnClickListener { onWednesdayClick(it) }
            tvDayThu.setOnClickListener { onThursdayClick(it) }
            tvDayFri.setOnClickListener { onFridayClick(it) }
            tvDaySat.setOnClickListener { onSaturdayClick(it) }
            tvDaySun.setOnClickListener { onSundayClick(it) }
            tvAlarmStation.setOnClickListener { onStationNameClick(it) }
            llAlarmStation.setOnClickListener { onStationRowClick(it) }
            ivAlarmStation.setOnClickListener { onStationArrowClick(it) }
            tvAlarmPostpone.setOnClickListener { onPostponeLabelClick(it) }
            tvAlarmPostponeUnit.setOnClickListener { onPostponeUnitClick(it) }
            tvAlarmName.setOnClickListener { onAlarmNameClick(it) }
        }
    }

    private fun onCancelClick(v: android.view.View) {
        finish()
    }

    protected fun observeViewModels() {
        // Null states are ignored. Setting the name and postpone text fires the TextWatchers
        // registered below, which write those values back into the view model.
        alarmViewModel.getAlarm().observe(this, Observer { state ->
            if (state != null) {
                bindEnabledSwitch(state.enabled)
                setAlarmNameText(state.name)
                setVolumeValue(state.volume)
                refreshTimePicker()
                state.radio?.let { setStationText(it.name.orEmpty()) }
                setTimeText(state.hour, state.minute)
                updateDayViews(alarmViewModel.getDays())
                setPostponeText(state.postpone)
                bindVolumeRisingSwitch(state.volumeRising)
            }
        })

        binding.alarmForm.tvAlarmStation.isSelected = true
        binding.alarmForm.metAlarmName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trimming characters up to ' ' removes spaces and control characters at both
                // ends. The name is stored on every keystroke.
                alarmViewModel.setName(s.toString().trim { it <= ' ' })
            }
            override fun afterTextChanged(s: Editable) = Unit
        })

        binding.alarmForm.metAlarmPostpone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Falls back to 10 when the text does not parse: an empty field, "abc" or a value
                // beyond Int range gives 10, while "15" gives 15.
                var minutes = 10
                try { minutes = s.toString().toInt() } catch (_: NumberFormatException) {}
                alarmViewModel.setPostpone(minutes)
            }
            override fun afterTextChanged(s: Editable) = Unit
        })

        // Fires for programmatic changes too, so setVolumeValue from the observer also runs
        // handleVolumeChange.
        binding.alarmForm.sAlarmVolume.addOnChangeListener { slider, value, fromUser ->
            handleVolumeChange(slider, value, fromUser)
        }

        // The color filter is cleared first, then the icon is tinted with one of two theme colors
        // depending on whether the preview is playing.
        alarmViewModel.isPlaying().observe(this) { isPlaying ->
            binding.alarmForm.ivAlarmPreview.clearColorFilter()
            if (isPlaying) {
                binding.alarmForm.ivAlarmPreview.setColorFilter(
                    ContextCompat.getColor(this, ThemeHelper.getColorResource(ThemeColor.main_foreground_color.toString()))
                )
            } else {
                binding.alarmForm.ivAlarmPreview.setColorFilter(
                    ContextCompat.getColor(this, ThemeHelper.getColorResource(ThemeColor.button_secondary_color.toString()))
                )
            }
        }

        binding.alarmForm.ivAlarmPreview.setOnClickListener { onPreviewClick(it) }

        // Ad eligibility is refreshed before adsEnabled is read. Either banner path then fills the
        // same container, which is made visible afterwards.
        if (adViewModel.shouldShowAds()) {
            adViewModel.refreshAdsEligibility(this)
            if (adViewModel.adsEnabled) {
                AdsBannerHelper.showAdBanner(this, adViewModel, binding.llAlarmAds)
            } else {
                bannerAds.showBanner(this, binding.llAlarmAds)
            }
            binding.llAlarmAds.visibility = android.view.View.VISIBLE
        }
    }

    private fun refreshTimePicker() {
        // Uses the same tag as showStartTimePicker, so a picker kept by the fragment manager is
        // found and given the view model's current listener.
        val tpd = supportFragmentManager.findFragmentByTag("RadioStartTimepicker") as com.wdullaer.materialdatetimepicker.time.TimePickerDialog?
        if (tpd != null) {
            tpd.setOnTimeSetListener(alarmViewModel.getTimeSetListener())
        }
    }

    private fun bindEnabledSwitch(enabled: Boolean) {
        with(binding.alarmForm) {
            // The listener is attached before isChecked is set, so a changed state calls
            // onEnabledChanged and writes the same value back. jumpDrawablesToCurrentState skips
            // the toggle animation.
            swAlarmEnabled.setOnCheckedChangeListener(::onEnabledChanged)
            swAlarmEnabled.isChecked = enabled
            swAlarmEnabled.jumpDrawablesToCurrentState()
        }
    }

    private fun onEnabledChanged(button: android.widget.CompoundButton, isChecked: Boolean) {
        alarmViewModel.setEnabled(isChecked)
    }

    private fun bindVolumeRisingSwitch(rising: Boolean) {
        with(binding.alarmForm) {
            // Same order as the enabled switch: the listener is attached first, so setting the
            // value also runs onVolumeRisingChanged.
            swAlarmRising.setOnCheckedChangeListener { button, isChecked ->
                onVolumeRisingChanged(this, button, isChecked)
            }
            swAlarmRising.isChecked = rising
            swAlarmRising.jumpDrawablesToCurrentState()
            // Rising volume checked hides the volume label, slider and preview. The same inverted
            // rule is repeated in onVolumeRisingChanged and both must stay in step.
            tvAlarmVolume.visibility = if (rising) android.view.View.GONE else android.view.View.VISIBLE
            sAlarmVolume.visibility = if (rising) android.view.View.GONE else android.view.View.VISIBLE
            ivAlarmPreview.visibility = if (rising) android.view.View.GONE else android.view.View.VISIBLE
        }
    }

    /**
     * form is the binding from the caller's with-block, so the same views are toggled here as in
     * bindVolumeRisingSwitch.
     */
    private fun onVolumeRisingChanged(form: AlarmFormContentBinding, button: android.widget.CompoundButton, isChecked: Boolean) {
        alarmViewModel.setVolumeRising(isChecked)
        form.tvAlarmVolume.visibility = if (isChecked) android.view.View.GONE else android.view.View.VISIBLE
        form.sAlarmVolume.visibility = if (isChecked) android.view.View.GONE else android.view.View.VISIBLE
        form.ivAlarmPreview.visibility = if (isChecked) android.view.View.GONE else android.view.View.VISIBLE
    }

    private fun onTimeClick(v: android.view.View) = showStartTimePicker()

    private fun handleVolumeChange(slider: com.google.android.material.slider.Slider, value: Float, fromUser: Boolean) {
        // A value of 70 or more shows an error but is still stored. 72.4 stores 72 with a warning;
        // 69.5 stores 70 with no warning, because the check runs before rounding.
        if (value >= 70f) {
            showErrorToast(getString(R.string.alarm_volume_too_high))
        }
        alarmViewModel.setVolume(value.roundToInt())
    }

    private fun setAlarmNameText(text: String) {
        binding.alarmForm.metAlarmName.setText(text)
    }

    /**
     * Day 0 is Monday and 6 is Sunday, the same order as getDayView and the click handlers.
     * DateFormatSymbols is indexed by the Calendar weekdays. Values outside 0..6 map to index 0.
     */
    private fun getWeekdayName(day: Int): String {
        // Names come from the default locale, so the accessibility text follows the device
        // language.
        val labels = java.text.DateFormatSymbols().weekdays
        val weekday = when (day) {
            0 -> java.util.Calendar.MONDAY
            1 -> java.util.Calendar.TUESDAY
            2 -> java.util.Calendar.WEDNESDAY
            3 -> java.util.Calendar.THURSDAY
            4 -> java.util.Calendar.FRIDAY
            5 -> java.util.Calendar.SATURDAY
            6 -> java.util.Calendar.SUNDAY
            else -> 0
        }
        return labels[weekday]
    }

    private fun setTimeText(hour: Int, minute: Int) {
        // For example, 7 and 5 give "07:05"; showStartTimePicker parses this text back into hour
        // and minute.
        binding.alarmForm.tvAlarmTime.text = String.format("%02d:%02d", hour, minute)
    }

    /**
     * All seven handlers share toggleDay, which reads the day from the view's tag rather than from
     * the handler that was called.
     */
    private fun onMondayClick(v: android.view.View) = toggleDay(v)
    private fun onTuesdayClick(v: android.view.View) = toggleDay(v)
    private fun onWednesdayClick(v: android.view.View) = toggleDay(v)
    private fun onThursdayClick(v: android.view.View) = toggleDay(v)
    private fun onFridayClick(v: android.view.View) = toggleDay(v)
    private fun onSaturdayClick(v: android.view.View) = toggleDay(v)
    private fun onSundayClick(v: android.view.View) = toggleDay(v)

    private fun toggleDay(v: android.view.View) {
        // The tag must be the decimal text of a day 0..6; anything non-numeric throws
        // NumberFormatException.
        val tag = v.tag.toString().toInt()
        val days = alarmViewModel.getDays()!!
        // A present day is removed and an absent one appended. With [0, 2], tapping 2 gives [0]
        // and tapping 4 gives [0, 2, 4].
        val newDays = if (ArrayUtils.contains(days, tag))
            ArrayUtils.removeElements(days, tag)
        else {
            // copyOf with a larger size yields Array<Int?> whose new last slot is null until the
            // tag is written into it.
            val result = days.copyOf(days.size + 1)
            result[result.size - 1] = tag
            result
        }
        if (newDays != null) {
            // filterNotNull turns the nullable array back into Array<Int>. Only the tapped view is
            // restyled here; the others are left as they are.
            val activeDays = newDays.filterNotNull().toTypedArray()
            alarmViewModel.setDays(activeDays)
            styleDayView(tag, activeDays)
        }
    }

    /**
     * Relabels and restyles all seven views. A null days array throws at the !! inside the loop.
     */
    private fun updateDayViews(days: Array<Int>?) {
        for (day in 0..6) {
            val textView = getDayView(day)
            textView.text = StreamUrlResolver.getDayLabel(day)
            styleDayView(day, days!!)
        }
    }

    /**
     * Active days get the themed circle and the dark primary color; inactive ones lose their
     * background through resource 0. The content description announces the weekday name with an
     * enabled or disabled wording.
     */
    private fun styleDayView(day: Int, activeDays: Array<Int>) {
        val textView = getDayView(day)
        if (ArrayUtils.contains(activeDays, day)) {
            textView.background = ContextCompat.getDrawable(this, R.drawable.themed_circle)
            textView.setTextColor(ContextCompat.getColor(applicationContext, ThemeHelper.getColorResource(ThemeColor.primary_dark_color.toString())))
            textView.contentDescription = getString(R.string.accessibility_day_enabled, getWeekdayName(day))
        } else {
            textView.setBackgroundResource(0)
            textView.setTextColor(ContextCompat.getColor(applicationContext, ThemeHelper.getColorResource(ThemeColor.main_foreground_color.toString())))
            textView.contentDescription = getString(R.string.accessibility_day_disabled, getWeekdayName(day))
        }
    }

    /**
     * Every value other than 0..5 falls through to the Sunday view.
     */
    private fun getDayView(day: Int): android.widget.TextView {
        return when (day) {
            0 -> binding.alarmForm.tvDayMon
            1 -> binding.alarmForm.tvDayTue
            2 -> binding.alarmForm.tvDayWed
            3 -> binding.alarmForm.tvDayThu
            4 -> binding.alarmForm.tvDayFri
            5 -> binding.alarmForm.tvDaySat
            else -> binding.alarmForm.tvDaySun
        }
    }

    private fun onStationNameClick(v: android.view.View) = showRadioDialog()
    private fun onStationRowClick(v: android.view.View) = showRadioDialog()
    private fun onStationArrowClick(v: android.view.View) = showRadioDialog()

    private fun onPostponeLabelClick(v: android.view.View) = showPostponeKeyboard()
    private fun onPostponeUnitClick(v: android.view.View) = showPostponeKeyboard()
    private fun onAlarmNameClick(v: android.view.View) = showAlarmNameKeyboard()

    private fun showRadioDialog() {
        val stations = alarmViewModel.getRadios()
        // Inflated with no parent because DialogHelper supplies the window the view is shown in.
        val content = LayoutInflater.from(this).inflate(R.layout.alarm_form_radios_listview, null)
        with(content) {
            findViewById<android.widget.ImageView>(R.id.iv_magnify).setOnClickListener(::onMagnifyClick)
            findViewById<android.widget.ImageView>(R.id.iv_clear).setOnClickListener(::onRadioClearClick)

            val radiosList = findViewById<RecyclerView>(R.id.rv_radios)
            // Built from the station list read when the dialog opens, so the list does not update
            // while the dialog stays open.
            radioAdapter = RadiosAdapter(stations, createRadioClickListener(), this@AlarmEditActivity)

            AdsBannerHelper.setupRecycler(radiosList!!, radioAdapter!!, this@AlarmEditActivity)

            // Stored in the field before bindRadioSearch runs, since that method looks up the
            // search box through radioDialog.
            radioDialog = DialogHelper.showDialog(this@AlarmEditActivity, content!!)
        }
        bindRadioSearch()
    }

    private fun onMagnifyClick(v: android.view.View) = showRadioSearchKeyboard()
    private fun onRadioClearClick(v: android.view.View) = clearRadioSearch()

    private fun clearRadioSearch() {
        // Clearing the text also fires the search watcher, which resets the filter to empty and
        // hides the clear icon.
        radioDialog!!.findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.met_radio_search).setText("")
        radioDialog!!.findViewById<android.view.View>(R.id.iv_clear).visibility = android.view.View.GONE
    }

    private fun createRadioClickListener(): android.view.View.OnClickListener {
        return object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) = onRadioItemClick(v)
        }
    }

    private fun onRadioItemClick(v: android.view.View) {
        // The clicked view's tag must hold a BaseRadioHolder with a radio; otherwise the cast or
        // the !! throws.
        val holder = v.tag as RadiosAdapter.BaseRadioHolder
        val radio = holder.radio!!
        alarmViewModel.setRadio(radio)
        // The dialog closes only after the choice is stored. The station label updates through the
        // alarm observer.
        radioDialog?.dismiss()
    }

    private fun bindRadioSearch() {
        radioDialog!!.findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.met_radio_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val text = s.toString()
                // The filter runs on every keystroke, and the clear icon is visible only while the
                // text is non-empty.
                radioAdapter!!.filter.filter(text)

                radioDialog?.findViewById<android.view.View>(R.id.iv_clear)?.let {
                    it.visibility = if (text.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
                }
            }
            override fun afterTextChanged(s: Editable) = Unit
        })
    }

    private fun showRadioSearchKeyboard() {
        val metSearch = radioDialog!!.findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.met_radio_search)
        AdsBannerHelper.showKeyboard(metSearch!!, this)
    }

    private fun showStartTimePicker() {
        // Parses the displayed "HH:mm" text, so "07:05" opens the picker at 7 and 5. Text without
        // a colon makes tokens[1] throw.
        val tokens = binding.alarmForm.tvAlarmTime.text.toString().split(":")
        val hour = tokens[0].toInt()
        val minute = tokens[1].toInt()
        // The final true opens the picker in 24-hour mode, matching the two-digit hour text.
        val tpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(alarmViewModel.getTimeSetListener(), hour, minute, true)
        if (AdsBannerHelper.isDarkMode(this)) {
            tpd.setThemeDark(true)
        }
        tpd.setTitle(getString(R.string.alarm))
        tpd.setAccentColor(ContextCompat.getColor(this, ThemeHelper.getColorResource(ThemeColor.primary_regular_color.toString())))
        tpd.setOkColor(ContextCompat.getColor(this, R.color.daynight_text))
        tpd.setCancelColor(ContextCompat.getColor(this, R.color.daynight_text))
        // The tag must stay equal to the one refreshTimePicker searches for.
        tpd.show(supportFragmentManager, "RadioStartTimepicker")
    }

    private fun setVolumeValue(volume: Int) {
        // The float must fit the slider's range and step; the Material Slider rejects values
        // outside them.
        binding.alarmForm.sAlarmVolume.value = volume.toFloat()
    }

    private fun setStationText(stationName: String) {
        binding.alarmForm.tvAlarmStation.text = stationName
    }

    private fun setPostponeText(value: Int) {
        // This also fires the postpone TextWatcher, which stores the value again.
        binding.alarmForm.metAlarmPostpone.setText(value.toString())
    }

    private fun showPostponeKeyboard() {
        AdsBannerHelper.showKeyboard(binding.alarmForm.metAlarmPostpone, this)
    }

    private fun showAlarmNameKeyboard() {
        AdsBannerHelper.showKeyboard(binding.alarmForm.metAlarmName, this)
    }

    /**
     * Uses the error style and shares the toast field, so it cancels any toast shown by showToast.
     */
    private fun showErrorToast(message: String?) {
        toast?.cancel()
        toast = Toasty.error(this, message!!)
        toast?.show()
    }

    private fun onPreviewClick(v: android.view.View) {
        // The new play state returns through the isPlaying observer, which retints the preview
        // icon.
        alarmViewModel.togglePreview()
    }
}
