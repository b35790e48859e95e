/*
 * Holds the current URL as observable LiveData, which has no value until setCurrentUrl first runs.
 */
package com.cylerex.skradio.viewModel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public final class CurrentUrlViewModel extends AndroidViewModel {

    private final MutableLiveData currentUrl;

    public CurrentUrlViewModel(Application application) {
        super(application);
        this.currentUrl = new MutableLiveData();
    }

    public final MutableLiveData getCurrentUrl() {
        return this.currentUrl;
    }

    /**
     * setValue must run on the main thread, and current observers get the new string at once.
     */
    public final void setCurrentUrl(String currentUrl) {
        this.currentUrl.setValue(currentUrl);
    }

}
