/*
 * Binds the settings screen. inflate builds the layout and hands its root to bind; bind, whether
 * reached that way or called directly, expects a LinearLayout and looks up every button, switch
 * and group by id in the constructor. The root is kept for getRoot, so a caller can use it as the
 * screen's content. Any view missing from the layout makes construction throw before any field can
 * be used.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylerex.firadio.R;
import com.cylerex.skradio.ui.customViews.SettingWithSwitchView;

/** View binding of layout settings, written as the generated one would be. */
public final class SettingsBinding {

    /**
     * Kept only for getRoot; it is the same LinearLayout the views were found under.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull public final LinearLayout adLayout;
    @NonNull public final SettingWithSwitchView adSwitch;
    @NonNull public final TextView associateView;
    @NonNull public final SettingWithSwitchView autoplaySwitch;
    @NonNull public final TextView audioFocusButton;
    @NonNull public final ImageButton backButton;
    @NonNull public final TextView betaButton;
    @NonNull public final TextView bmcButton;
    @NonNull public final TextView bufferSizeButton;
    @NonNull public final TextView exportButton;
    @NonNull public final TextView facebookButton;
    @NonNull public final TextView importButton;
    @NonNull public final TextView instagramButton;
    @NonNull public final SettingWithSwitchView notificationSwitch;
    @NonNull public final TextView premiumButton;
    @NonNull public final TextView privacyButton;
    @NonNull public final TextView providersButton;
    @NonNull public final SettingWithSwitchView qualitySwitch;
    @NonNull public final TextView reportIssueButton;
    @NonNull public final LinearLayout socialLayout;
    @NonNull public final TextView supportButton;
    @NonNull public final SettingWithSwitchView wifiOnlySwitch;

    private SettingsBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // The lookups run in declaration order and throw on the first absent id, so the exception
        // names only the first missing view even when several are absent.
        adLayout = find(rootView, R.id.ad_layout, "adLayout");
        adSwitch = find(rootView, R.id.ad_switch, "adSwitch");
        associateView = find(rootView, R.id.associate_view, "associateView");
        autoplaySwitch = find(rootView, R.id.autoplay_switch, "autoplaySwitch");
        audioFocusButton = find(rootView, R.id.audio_focus_button, "audioFocusButton");
        backButton = find(rootView, R.id.back_button, "backButton");
        betaButton = find(rootView, R.id.beta_button, "betaButton");
        bmcButton = find(rootView, R.id.bmc_button, "bmcButton");
        bufferSizeButton = find(rootView, R.id.buffer_size_button, "bufferSizeButton");
        exportButton = find(rootView, R.id.export_button, "exportButton");
        facebookButton = find(rootView, R.id.facebook_button, "facebookButton");
        importButton = find(rootView, R.id.import_button, "importButton");
        instagramButton = find(rootView, R.id.instagram_button, "instagramButton");
        notificationSwitch = find(rootView, R.id.notification_switch, "notificationSwitch");
        premiumButton = find(rootView, R.id.premium_button, "premiumButton");
        privacyButton = find(rootView, R.id.privacy_button, "privacyButton");
        providersButton = find(rootView, R.id.providers_button, "providersButton");
        qualitySwitch = find(rootView, R.id.quality_switch, "qualitySwitch");
        reportIssueButton = find(rootView, R.id.report_issue_button, "reportIssueButton");
        socialLayout = find(rootView, R.id.social_layout, "socialLayout");
        supportButton = find(rootView, R.id.support_button, "supportButton");
        wifiOnlySwitch = find(rootView, R.id.wifi_only_switch, "wifiOnlySwitch");
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from one and is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates detached, so the parent only supplies layout params. Attaching is done
        // by the addView below, so inflate returns the layout root rather than the parent.
        View root = inflater.inflate(R.layout.settings, parent, false);
        if (attachToParent) {
            // With attachToParent true and a null parent this throws NullPointerException; with it
            // false, a null parent is allowed.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SettingsBinding bind(@NonNull View rootView) {
        // The view is only searched here, not inflated; a root of another class throws
        // ClassCastException.
        return new SettingsBinding((LinearLayout) rootView);
    }

    private static <T extends View> T find(View root, int id, String name) {
        // The generic result type comes from the assigned field, so a view of the wrong class
        // fails at that assignment with ClassCastException.
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return view;
    }
}
