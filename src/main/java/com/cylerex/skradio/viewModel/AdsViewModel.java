/*
 * Decides whether ads may be shown. shouldShowAds reads a stored removal flag, and
 * refreshAdsEligibility combines an ad load result with a consent check into adsEnabled. adsState
 * starts out null and is never set here, so its observers only get values that callers put there.
 */
package com.cylerex.skradio.viewModel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import ads.AdManager;
import ads.AdsAvailable;

import model.Preference;

import util.ConsentChecker;

public final class AdsViewModel extends AndroidViewModel {

    private boolean adsEnabled;
    private Preference preferences;
    private final MutableLiveData<Boolean> adsState;

    public AdsViewModel(Application application) {
        super(application);
        this.adsState = new MutableLiveData(null);
    }

    /**
     * The Preference is created once and cached. A stored value of 1 means removal was bought and
     * ads are hidden; any other number shows them.
     */
    public final boolean shouldShowAds() {
        if (this.preferences == null) {
            this.preferences = new Preference("key_inapp_ads_removal");
        }
        Preference preference = this.preferences;
        return Integer.parseInt(preference.getValue()) != 1;
    }

    public final void refreshAdsEligibility(Context ctx) {
        Object load = new AdManager().load(ctx);
        this.adsEnabled = (load instanceof AdsAvailable) && !ConsentChecker.instance.isRestricted(ctx);
    }

    public final boolean getAdsEnabled() {
        return this.adsEnabled;
    }

    public final MutableLiveData<Boolean> getAdsState() {
        return this.adsState;
    }

    /**
     * Dropping the cache makes the next shouldShowAds call read the flag from storage again, for
     * example after a purchase.
     */
    public final void resetPreferences() {
        this.preferences = null;
    }

    public final void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

}
