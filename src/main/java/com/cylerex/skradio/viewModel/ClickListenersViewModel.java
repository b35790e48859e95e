/*
 * Shares up to five click listeners between components that use the same ViewModel scope, so one
 * side can register a handler and another can fetch and attach it. Each slot is an independent
 * field with a plain getter and setter, and nothing is validated or invoked here.
 */
package com.cylerex.skradio.viewModel;

import android.app.Application;
import android.view.View;

import androidx.lifecycle.AndroidViewModel;

public final class ClickListenersViewModel extends AndroidViewModel {

    /**
     * Every slot starts null and stays null until its setter runs, so callers of the getters must
     * handle a missing listener. Setting a slot again replaces the earlier listener.
     */
    private View.OnClickListener primaryClickListener;
    private View.OnClickListener secondaryClickListener;
    private View.OnClickListener tertiaryClickListener;
    private View.OnClickListener quaternaryClickListener;
    private View.OnClickListener quinaryClickListener;

    public ClickListenersViewModel(Application application) {
        super(application);
    }

    public final View.OnClickListener getQuinaryClickListener() {
        return this.quinaryClickListener;
    }

    public final View.OnClickListener getSecondaryClickListener() {
        return this.secondaryClickListener;
    }

    public final View.OnClickListener getPrimaryClickListener() {
        return this.primaryClickListener;
    }

    public final View.OnClickListener getTertiaryClickListener() {
        return this.tertiaryClickListener;
    }

    public final View.OnClickListener getQuaternaryClickListener() {
        return this.quaternaryClickListener;
    }

    /**
     * Passing null clears the slot.
     */
    public final void setQuinaryClickListener(View.OnClickListener onClickListener) {
        this.quinaryClickListener = onClickListener;
    }

    public final void setSecondaryClickListener(View.OnClickListener onClickListener) {
        this.secondaryClickListener = onClickListener;
    }

    public final void setPrimaryClickListener(View.OnClickListener onClickListener) {
        this.primaryClickListener = onClickListener;
    }

    public final void setTertiaryClickListener(View.OnClickListener onClickListener) {
        this.tertiaryClickListener = onClickListener;
    }

    public final void setQuaternaryClickListener(View.OnClickListener onClickListener) {
        this.quaternaryClickListener = onClickListener;
    }

}
