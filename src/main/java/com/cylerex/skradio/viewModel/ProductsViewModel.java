/*
 * Records in-app purchases as a Preference named key_inapp_ plus the SKU, with value 1. For SKU
 * ads_removal that is the key AdsViewModel.shouldShowAds reads. firstInappItem is held only in
 * memory.
 */
package com.cylerex.skradio.viewModel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import model.Preference;

public final class ProductsViewModel extends AndroidViewModel {

    private String firstInappItem;

    public ProductsViewModel(Application application) {
        super(application);
    }

    public final void saveInappPurchase(String sku) {
        new Preference("key_inapp_" + sku, "1").save();
    }

    public final String getFirstInappItem() {
        return this.firstInappItem;
    }

    public final void setFirstInappItem(String firstInappItem) {
        this.firstInappItem = firstInappItem;
    }
}
