// Stand-in for the consent SDK's check: ads are restricted (no personalised ads) unless the user gave
// consent, as recorded by the ads stand-in (ads.AdManager, preference key_ads_consent = "1").
package util;

import android.content.Context;

import ads.AdManager;
import model.Preference;

public final class ConsentChecker {

    public static final ConsentChecker instance = new ConsentChecker();

    private ConsentChecker() {
    }

    public boolean isRestricted(Context context) {
        return !"1".equals(new Preference(AdManager.KEY_CONSENT).getValue());
    }
}
