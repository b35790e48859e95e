/*
 * Keeps the player's choices as integers under fixed preference keys: a station id, the high
 * quality flag, the equalizer switch, a preset index and one level per band. Every getter and
 * setter goes through read and write, which turn the number into its decimal string and back. The
 * two flags are stored as 1 or 0.
 */
package app.radio.util;

import android.app.Application;

import androidx.annotation.NonNull;

import model.Preference;

/**
 * The stored player selection: the selected station, the stream quality and the equalizer.
 */
public final class SourceSelection {

    /**
     * The single instance; the private constructor lets no other be made.
     */
    @NonNull
    public static final SourceSelection selection = new SourceSelection();

    private SourceSelection() {
    }

    public int getSelectedSourceId() {
        return read("key_selected_source_id", 0);
    }

    public void setSelectedSourceId(int id) {
        write("key_selected_source_id", id);
    }

    /** The high quality stream is played when this is set. */
    public boolean isHighQualityEnabled(@NonNull Application application) {
        return read("key_high_quality", 0) == 1;
    }

    public void setHighQualityEnabled(@NonNull Application application, boolean enabled) {
        write("key_high_quality", enabled ? 1 : 0);
    }

    public boolean isEqualizerEnabled(@NonNull Application application) {
        return read("key_equalizer_enabled", 0) == 1;
    }

    public void setEqualizerEnabled(@NonNull Application application, boolean enabled) {
        write("key_equalizer_enabled", enabled ? 1 : 0);
    }

    /** -1 when no preset is chosen. */
    public short getPreset(@NonNull Application application) {
        return (short) read("key_equalizer_preset", -1);
    }

    public void setPreset(@NonNull Application application, short preset) {
        write("key_equalizer_preset", preset);
    }

    public short getBandLevel(@NonNull Application application, short band) {
        // Each band has its own key, so band 3 is stored under key_equalizer_band_3.
        return (short) read("key_equalizer_band_" + band, 0);
    }

    public void setBandLevel(@NonNull Application application, short band, short level) {
        write("key_equalizer_band_" + band, level);
    }

    private static int read(String key, int defaultValue) {
        final String value = new Preference(key).getValue();
        // An empty stored value gives the default. A value that is not a decimal integer makes
        // parseInt throw NumberFormatException.
        return value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    private static void write(String key, int value) {
        new Preference(key, String.valueOf(value)).save();
    }
}
