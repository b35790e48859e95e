/*
 * Exposes player settings as plain fields. The constructor reads every value from storage once,
 * and each setter updates its field and saves at once, so field and storage stay in step without
 * rereading. Booleans in Preference entries are stored as 1 or 0, while high quality is kept
 * through SourceSelection. Changes made elsewhere after construction are not seen by an existing
 * instance.
 */
package com.cylerex.skradio.viewModel;

import android.app.Application;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;

import model.Preference;

import types.AudioFocusAction;

import app.radio.util.SourceSelection;
import app.radio.util.StreamUrlResolver;

public final class PlayerSettingsViewModel extends AndroidViewModel {

    private int bufferSize;
    private AudioFocusAction audioFocusAction;
    private boolean autoplayEnabled;
    private boolean highQualityEnabled;
    private boolean mediaNotificationEnabled;
    private boolean wifiOnlyEnabled;

    public PlayerSettingsViewModel(Application application) {
        super(application);
        this.highQualityEnabled = SourceSelection.selection.isHighQualityEnabled(getApplication());
        Preference.Companion companion = Preference.companion;
        this.autoplayEnabled = companion.getBoolean("key_is_autoplay_enabled");
        this.wifiOnlyEnabled = companion.getBoolean("key_is_wifi_only_enabled");
        // The stored media-notification flag is used only when isSdkAtLeast(UPSIDE_DOWN_CAKE) and
        // isSdkBelow(R) both return false. In every other case the setting is forced on and the
        // stored value is ignored.
        if (!StreamUrlResolver.INSTANCE.isSdkAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && !StreamUrlResolver.INSTANCE.isSdkBelow(Build.VERSION_CODES.R)) {
            this.mediaNotificationEnabled = companion.getBoolean("key_is_media_notification_enabled");
        } else {
            this.mediaNotificationEnabled = true;
        }
        // Both values are stored as numeric strings and parsed here. The audio focus number is
        // mapped to its enum with fromValue, and setAudioFocusAction maps it back with toValue.
        this.bufferSize = Integer.parseInt(new Preference("key_buffer_size").getValue());
        this.audioFocusAction = AudioFocusAction.companion.fromValue(Integer.parseInt(new Preference("key_audio_focus_action").getValue()));
    }

    public final AudioFocusAction getAudioFocusAction() {
        return this.audioFocusAction;
    }

    public final int getBufferSize() {
        return this.bufferSize;
    }

    public final boolean getAutoplayEnabled() {
        return this.autoplayEnabled;
    }

    public final boolean getHighQualityEnabled() {
        return this.highQualityEnabled;
    }

    public final boolean getMediaNotificationEnabled() {
        return this.mediaNotificationEnabled;
    }

    public final boolean getWifiOnlyEnabled() {
        return this.wifiOnlyEnabled;
    }

    public final void setAudioFocusAction(AudioFocusAction value) {
        this.audioFocusAction = value;
        new Preference("key_audio_focus_action", String.valueOf(AudioFocusAction.companion.toValue(value))).save();
    }

    /**
     * Setters never compare with the old value, so each call writes to storage even when nothing
     * changed.
     */
    public final void setAutoplayEnabled(boolean enabled) {
        this.autoplayEnabled = enabled;
        new Preference("key_is_autoplay_enabled", enabled ? "1" : "0").save();
    }

    public final void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        new Preference("key_buffer_size", String.valueOf(bufferSize)).save();
    }

    public final void setHighQualityEnabled(boolean enabled) {
        this.highQualityEnabled = enabled;
        SourceSelection.selection.setHighQualityEnabled(getApplication(), enabled);
    }

    /**
     * The value is saved on every SDK, but the constructor reads it back only in the case checked
     * above.
     */
    public final void setMediaNotificationEnabled(boolean enabled) {
        this.mediaNotificationEnabled = enabled;
        new Preference("key_is_media_notification_enabled", enabled ? "1" : "0").save();
    }

    public final void setWifiOnlyEnabled(boolean enabled) {
        this.wifiOnlyEnabled = enabled;
        new Preference("key_is_wifi_only_enabled", enabled ? "1" : "0").save();
    }
}
