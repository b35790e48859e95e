/*
 * Wraps the platform Equalizer for one audio session and mirrors its presets and bands as
 * EqualizerPreset and EqualizerBand objects for the UI. initEqualizer must succeed before the
 * methods that call the equalizer directly. User changes go both to the effect and to
 * SourceSelection storage, where the active preset is kept as its index and -1 means no preset, so
 * the next setup restores the same sound.
 */
package com.cylerex.skradio.viewModel;

import android.app.Application;
import android.media.audiofx.Equalizer;

import androidx.lifecycle.AndroidViewModel;

import analytics.Analytics;
import analytics.AnalyticsBuilder;

import audio.EqualizerBand;
import audio.EqualizerPreset;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.radio.util.SourceSelection;

public final class EqualizerViewModel extends AndroidViewModel {

    public static final Companion companion = new Companion();
    /**
     * Built on first access, which here happens only when a setup error is logged.
     */
    private final Lazy analytics;
    private final List bands;
    private final List presets;
    private EqualizerPreset currentPreset;
    private Equalizer equalizer;

    public EqualizerViewModel(Application application) {
        super(application);
        this.bands = new ArrayList();
        this.presets = new ArrayList();
        this.analytics = LazyKt.lazy(() -> {
            return new AnalyticsBuilder().build(getApplication());
        });
    }

    /**
     * Used by both selectPreset and setup restore. usePreset changes the device's band levels, so
     * they are read back into the band objects to keep them in step; these read-back levels are
     * not written to storage.
     */
    private final void applyPreset(EqualizerPreset preset) {
        EqualizerPreset previousPreset = this.currentPreset;
        if (previousPreset != null) {
            previousPreset.setSelected(false);
        }
        preset.setSelected(true);
        this.currentPreset = preset;
        this.equalizer.usePreset(preset.getIndex());
        for (EqualizerBand equalizerBand : (List<EqualizerBand>) this.bands) {
            equalizerBand.setLevel(this.equalizer.getBandLevel(equalizerBand.getIndex()));
        }
    }

    private final Analytics getAnalytics() {
        return (Analytics) this.analytics.getValue();
    }

    /**
     * Returns true only if a preset was active; with none, nothing changes and false is returned.
     * With resetBandLevels, each band goes through setBandLevel, so level 0 is applied and
     * persisted too.
     */
    public final boolean resetPreset(boolean resetBandLevels) {
        if (this.currentPreset != null) {
            SourceSelection.selection.setPreset(getApplication(), (short) -1);
            this.currentPreset.setSelected(false);
            this.currentPreset = null;
            if (resetBandLevels) {
                for (EqualizerBand equalizerBand : (List<EqualizerBand>) this.bands) {
                    setBandLevel(equalizerBand, (short) 0);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * An already-selected preset is ignored, so repeated taps neither rewrite storage nor reapply
     * it.
     */
    public final void selectPreset(EqualizerPreset preset) {
        if (!preset.isSelected()) {
            SourceSelection.selection.setPreset(getApplication(), preset.getIndex());
            applyPreset(preset);
        }
    }

    public final List getBands() {
        return this.bands;
    }

    public final List getPresets() {
        return this.presets;
    }

    /**
     * Once setup has succeeded, later calls return true at once, whatever session id is passed.
     * Any exception during setup releases the equalizer, is logged with the session id and is
     * reported as false, so a later call sets it up again.
     */
    public final boolean initEqualizer(int audioSessionId) {
        if (this.equalizer != null) {
            return true;
        }
        try {
            this.equalizer = new Equalizer(0, audioSessionId);
            Equalizer equalizer = this.equalizer;
            equalizer.setEnabled(SourceSelection.selection.isEqualizerEnabled(getApplication()));
            short[] bandLevelRange = equalizer.getBandLevelRange();
            // Clearing first keeps a retry after a failed setup from adding duplicate entries.
            this.bands.clear();
            this.presets.clear();
            short numberOfPresets = equalizer.getNumberOfPresets();
            for (short presetIndex = 0; presetIndex < numberOfPresets; presetIndex = (short) (presetIndex + 1)) {
                String presetName = equalizer.getPresetName(presetIndex);
                this.presets.add(new EqualizerPreset(presetIndex, presetName));
            }
            short numberOfBands = equalizer.getNumberOfBands();
            for (short bandIndex = 0; bandIndex < numberOfBands; bandIndex = (short) (bandIndex + 1)) {
                // The level range is the same for every band, so each band gets the device's
                // single min and max, with a starting level of 0.
                short minLevel = bandLevelRange[0];
                short maxLevel = bandLevelRange[1];
                this.bands.add(new EqualizerBand(bandIndex, minLevel, maxLevel, equalizer.getCenterFreq(bandIndex), (short) 0));
            }
            short preset = SourceSelection.selection.getPreset(getApplication());
            // A stored preset index wins over stored per-band levels. Without one, each saved band
            // level is reapplied through setBandLevel, which also writes it back.
            if (preset > -1) {
                applyPreset((EqualizerPreset) this.presets.get(preset));
            } else {
                for (EqualizerBand equalizerBand : (List<EqualizerBand>) this.bands) {
                    setBandLevel(equalizerBand, SourceSelection.selection.getBandLevel(getApplication(), equalizerBand.getIndex()));
                }
            }
            return true;
        } catch (Exception unused) {
            if (this.equalizer != null) {
                this.equalizer.release();
                this.equalizer = null;
            }
            getAnalytics().logEvent(getApplication(), "equalizer_error", "audioSessionId", audioSessionId);
            return false;
        }
    }

    public final boolean isEnabled() {
        return this.equalizer.getEnabled();
    }

    /**
     * The level is read back from the band after setLevel, and that value goes to both the effect
     * and storage. Changing a band does not clear the active preset.
     */
    public final void setBandLevel(EqualizerBand band, short level) {
        band.setLevel(level);
        this.equalizer.setBandLevel(band.getIndex(), band.getLevel());
        SourceSelection.selection.setBandLevel(getApplication(), band.getIndex(), band.getLevel());
    }

    public final void setEnabled(boolean enabled) {
        // Only a real change touches the effect and storage.
        if (this.equalizer.getEnabled() != enabled) {
            this.equalizer.setEnabled(enabled);
            SourceSelection.selection.setEqualizerEnabled(getApplication(), enabled);
        }
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
