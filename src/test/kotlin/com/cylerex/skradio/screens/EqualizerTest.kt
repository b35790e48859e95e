/*
 * Drives the equalizer screen under Robolectric against EqShadow, an Equalizer with three bands
 * and two presets. open() sets the shadow's error code before building the activity, and presets()
 * and sliders() read the radio group and the band sliders back. Each test picks a preset or moves
 * a band, then opens a second activity, whose new shadow starts with no levels, to check that the
 * choice, the switch and the levels come back. The last test makes the engine fail and checks that
 * the error view replaces the controls.
 */
package com.cylerex.skradio.screens

import android.content.Intent
import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import app.radio.util.SourceSelection
import com.cylerex.firadio.R
import com.cylerex.skradio.activities.EqualizerActivity
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Implementation
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EqShadow::class])
class EqualizerTest {

    /**
     * EqShadow.error must be set before the activity is built, because the shadow reads it in init
     * as each Equalizer is created. The companion value outlives this call, so every open() sets
     * it, defaulting to 0 (no error). The intent carries audio session id 7.
     */
    private fun open(error: Int = 0): EqualizerActivity {
        EqShadow.error = error
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, EqualizerActivity::class.java).putExtra("extra_audio_session_id", 7)
        return Robolectric.buildActivity(EqualizerActivity::class.java, intent).setup().get()
    }

    private fun EqualizerActivity.presets() = findViewById<RadioGroup>(R.id.rg_presets)
    /**
     * Only Slider children of ll_bands are kept, in layout order with band 0 first; any other
     * child views are skipped.
     */
    private fun EqualizerActivity.sliders() = findViewById<LinearLayout>(R.id.ll_bands).let { bands ->
        (0 until bands.childCount).map { bands.getChildAt(it) }.filterIsInstance<Slider>() }

    @Test
    fun listsPresetsAndBandsAndRestoresTheChosenPreset() {
        val eq = open()
        val presets = eq.presets()
        // The names come from the shadow's PARAM_GET_PRESET_NAME answer, one entry per preset
        // index.
        assertEquals(listOf("Flat", "Rock"), (0 until presets.childCount).map { (presets.getChildAt(it) as RadioButton).text.toString() })
        // Each of the three bands spans -1500..1500 millibels, the range the shadow reports for
        // PARAM_LEVEL_RANGE.
        assertEquals(List(3) { -1500f to 1500f }, eq.sliders().map { it.valueFrom to it.valueTo })
        // Turns the equalizer on so the second activity can be checked for a checked switch.
        eq.findViewById<CompoundButton>(R.id.sw_equalizer_enabled).performClick()

        (presets.getChildAt(1) as RadioButton).performClick()
        // Choosing Rock (preset 1) makes the shadow set band i to 1 * 300 * (i + 1), which gives
        // 300, 600 and 900.
        assertEquals(listOf(300f, 600f, 900f), eq.sliders().map { it.value })
        assertEquals(1, SourceSelection.selection.getPreset(eq.application).toInt())
        // This activity gets a new shadow with an empty level map, so the checked preset and
        // switch can only come from what the first activity stored.
        val again = open()
        assertTrue((again.presets().getChildAt(1) as RadioButton).isChecked)
        assertTrue(again.findViewById<CompoundButton>(R.id.sw_equalizer_enabled).isChecked)
    }

    @Test
    fun aBandMovedByHandLeavesThePresetAndAllLevelsAreRestored() {
        val eq = open()
        (eq.presets().getChildAt(1) as RadioButton).performClick()
        // A DPAD_RIGHT press moves band 0 by one slider step; that value depends on the step, so
        // only bands 1 and 2 are compared exactly.
        eq.sliders()[0].onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        val levels = eq.sliders().map { it.value }
        assertEquals(listOf(600f, 900f), levels.drop(1))
        // -1 is RadioGroup's no-selection id, so moving a band by hand clears the preset.
        assertEquals(-1, eq.presets().checkedRadioButtonId)

        val again = open()
        assertEquals(-1, again.presets().checkedRadioButtonId)
        // All three levels, including band 0's moved value, reappear in the new activity.
        assertEquals(levels, again.sliders().map { it.value })
    }

    @Test
    fun failedInitIsShown() {
        // ERROR_DEAD_OBJECT reaches setErrorCode in the shadow's init, so the Equalizer reports
        // that error when it is set up.
        val eq = open(AudioEffect.ERROR_DEAD_OBJECT)
        assertEquals(View.VISIBLE, eq.findViewById<View>(R.id.tv_equalizer_error).visibility)
        assertEquals(View.GONE, eq.findViewById<View>(R.id.ll_equalizer_controls).visibility)
    }
}

/** Robolectric's equalizer with 3 bands of -15..15 dB and two presets (Rock: 3, 6, 9 dB); [error] makes it fail. */
@Implements(Equalizer::class)
class EqShadow : ShadowEqualizer() {
    /**
     * Maps a band index to its level in millibels for this one shadow instance; unset bands read
     * as 0.
     */
    private val levels = mutableMapOf<Int, Int>()

    /**
     * The error is read once per instance, which is why open() sets the companion value before the
     * activity creates its Equalizer.
     */
    init {
        setErrorCode(error)
    }

    /**
     * Native byte order matches how Equalizer packs and unpacks its parameter buffers.
     */
    private fun buf(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder())
    /**
     * Packs each value as a 16-bit short and rewinds so reading starts at 0. For example,
     * shorts(-1500, 1500) gives four bytes.
     */
    private fun shorts(vararg v: Int) = buf(2 * v.size).apply { v.forEach { putShort(it.toShort()) }; rewind() }

    /** A preset sets every band's level, as the engine does; band levels are kept here. */
    @Implementation
    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        // The param holds the parameter id as an int at offset 0 and, for band parameters, the
        // band index as an int at offset 4. The value's first short is the new preset or level.
        val p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder())
        val v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0).toInt()
        when (p.getInt(0)) {
            // Preset v sets band i to v * 300 * (i + 1): Flat (0) gives 0, 0, 0 and Rock (1) gives
            // 300, 600, 900. The call still goes on to ShadowEqualizer afterwards.
            Equalizer.PARAM_CURRENT_PRESET -> repeat(3) { levels[it] = v * 300 * (it + 1) }
            // A band level is stored under its band index and returns 0 (success) without reaching
            // ShadowEqualizer.
            Equalizer.PARAM_BAND_LEVEL -> return 0.also { levels[p.getInt(4)] = v }
        }
        return super.native_setParameter(psize, param, vsize, value)
    }

    /**
     * Answers the parameter reads the screen makes from this shadow's own data; any other
     * parameter goes to ShadowEqualizer.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // duplicate() shares the bytes but has its own order and position, so the caller's buffer
        // is left as it was.
        val p = parameter.duplicate().order(ByteOrder.nativeOrder())
        return Optional.of(when (p.getInt(0)) {
            Equalizer.PARAM_NUM_BANDS -> shorts(3)
            Equalizer.PARAM_LEVEL_RANGE -> shorts(-1500, 1500)
            Equalizer.PARAM_BAND_LEVEL -> shorts(levels[p.getInt(4)] ?: 0)
            // Centre frequencies are in milliHertz: 60000, 120000 and 180000 for bands 0 to 2.
            Equalizer.PARAM_CENTER_FREQ -> buf(4).putInt(0, 60000 * (p.getInt(4) + 1))
            Equalizer.PARAM_GET_NUM_OF_PRESETS -> shorts(2)
            // The name is zero-padded to 32 bytes. An index above 1 throws, because only two
            // presets exist.
            Equalizer.PARAM_GET_PRESET_NAME -> ByteBuffer.wrap(listOf("Flat", "Rock")[p.getInt(4)].toByteArray().copyOf(32))
            else -> return super.getDefaultParameter(parameter)
        })
    }

    /**
     * The error is shared by all shadow instances across tests, so open() rewrites it on every
     * call rather than trusting an earlier value.
     */
    companion object {
        var error = 0
    }
}
