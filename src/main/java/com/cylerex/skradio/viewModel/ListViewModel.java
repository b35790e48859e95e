/*
 * Keeps a mutable in-memory copy of all radio stations for a list screen. removeItem deletes the
 * station itself before dropping it from the copy. reloadItems swaps in a fresh copy, so list
 * references taken earlier go stale.
 */
package com.cylerex.skradio.viewModel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.List;

import kotlin.collections.CollectionsKt;

import app.radio.RadioStation;

public final class ListViewModel extends AndroidViewModel {

    private List items;

    public ListViewModel(Application application) {
        super(application);
        this.items = CollectionsKt.toMutableList(RadioStation.COMPANION.getAllStations());
    }

    public final void removeItem(int index) {
        ((RadioStation) this.items.get(index)).delete();
        this.items.remove(index);
    }

    public final List getItems() {
        return this.items;
    }

    public final void reloadItems() {
        this.items = CollectionsKt.toMutableList(RadioStation.COMPANION.getAllStations());
    }

}
