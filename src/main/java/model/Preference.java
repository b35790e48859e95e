package model;

import androidx.annotation.NonNull;

import com.cylerex.skradio.MyApplication;

/**
 * One stored key/value setting. Values are strings; booleans are stored as "1" and "0".
 */
public final class Preference {

    @NonNull
    public static final Companion companion = new Companion();

    private final String key;
    private final String value;

    /** Reads the stored value, or the key's default. */
    public Preference(@NonNull String key) {
        this(key, MyApplication.COMPANION.database().getPreference(key));
    }

    public Preference(@NonNull String key, @NonNull String value) {
        this.key = key;
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    public void save() {
        MyApplication.COMPANION.database().setPreference(key, value);
    }

    public static final class Companion {

        private Companion() {
        }

        public boolean getBoolean(@NonNull String key) {
            return "1".equals(new Preference(key).getValue());
        }
    }
}
