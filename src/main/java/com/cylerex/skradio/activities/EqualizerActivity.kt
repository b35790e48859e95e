/*
 * Builds the equalizer screen from the view model: a switch, one radio button per preset and one
 * slider per band with a usable range. Choosing a preset applies it and moves every slider to the
 * band levels the view model now holds. Moving a slider by hand drops the preset and stores each
 * band's level. Without an audio session or a working equalizer, only the error text is shown.
 */
package com.cylerex.skradio.activities

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import audio.EqualizerBand
import audio.EqualizerPreset
import com.cylerex.firadio.R
import com.cylerex.skradio.viewModel.EqualizerViewModel
import com.google.android.material.slider.Slider
import util.ThemeHelper

/** The equalizer of the player's audio session (extra "extra_audio_session_id"). */
class EqualizerActivity : AppCompatActivity() {

    private val viewModel: EqualizerViewModel by viewModels()
    /**
     * Each slider is kept next to the band it controls, so a preset can move them all.
     */
    private val sliders = mutableListOf<Pair<EqualizerBand, Slider>>()
    private lateinit var presetGroup: RadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.activity_equalizer)
        val sessionId = intent.getIntExtra("extra_audio_session_id", 0)
        // 0 is what getIntExtra gives when the extra is missing.
        if (sessionId == 0 || !viewModel.initEqualizer(sessionId)) {
            findViewById<View>(R.id.tv_equalizer_error).visibility = View.VISIBLE
            findViewById<View>(R.id.ll_equalizer_controls).visibility = View.GONE
            return
        }
        findViewById<CompoundButton>(R.id.sw_equalizer_enabled).apply {
            isChecked = viewModel.isEnabled
            setOnCheckedChangeListener { _, checked -> viewModel.setEnabled(checked) }
        }
        presetGroup = findViewById(R.id.rg_presets)
        for (preset in viewModel.presets.filterIsInstance<EqualizerPreset>()) {
            presetGroup.addView(RadioButton(this).apply {
                // A generated id lets the RadioGroup track which button is checked. The tag
                // carries the preset back to the listener.
                id = View.generateViewId()
                text = preset.name
                tag = preset
                isChecked = preset.isSelected
            })
        }
        presetGroup.setOnCheckedChangeListener { group, checkedId ->
            // clearCheck() also reports the button it unchecks; only a checked button chooses a preset.
            val button = group.findViewById<RadioButton>(checkedId)?.takeIf { it.isChecked }
            val preset = button?.tag as? EqualizerPreset ?: return@setOnCheckedChangeListener
            viewModel.selectPreset(preset)
            // These slider updates are not from the user, so they do not reach onBandChanged.
            for ((band, slider) in sliders) slider.value = band.level.toFloat()
        }
        val bandsLayout = findViewById<LinearLayout>(R.id.ll_bands)
        for (band in viewModel.bands.filterIsInstance<EqualizerBand>()) {
            // A Material Slider needs valueFrom below valueTo, so a band with no range gets no
            // slider.
            if (band.minLevel >= band.maxLevel) continue
            bandsLayout.addView(TextView(this).apply {
                // centerFreq is divided by 1000, so 60000 milliHertz shows as 60.
                text = getString(R.string.equalizer_band_hz, band.centerFreq / 1000)
            })
            val slider = Slider(this).apply {
                valueFrom = band.minLevel.toFloat()
                valueTo = band.maxLevel.toFloat()
                value = band.level.toFloat()
                addOnChangeListener { _, value, fromUser -> if (fromUser) onBandChanged(band, value) }
            }
            sliders.add(band to slider)
            bandsLayout.addView(slider)
        }
    }

    /** A band moved by hand leaves the preset: no preset is stored, only the band levels, all of them. */
    private fun onBandChanged(band: EqualizerBand, value: Float) {
        // When resetPreset reports true, the preset listener ignores the button that clearCheck
        // unchecks. Every band level is then stored, so the levels the preset had set survive.
        if (viewModel.resetPreset(false)) {
            presetGroup.clearCheck()
            for ((other, _) in sliders) viewModel.setBandLevel(other, other.level)
        }
        // The slider's float is truncated toward zero, so -350.7 is stored as -350.
        viewModel.setBandLevel(band, value.toInt().toShort())
    }
}
