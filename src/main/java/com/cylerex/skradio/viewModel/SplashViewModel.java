/*
 * Runs the splash-screen loading sequence. The constructor publishes isLoading, updates launch
 * bookkeeping and, 100 ms later on the main thread, starts RadioLoadTask, which reports back
 * through the RadiosListener methods. Loading counts as done only once radios are loaded and
 * purchases are refreshed, and updateLoadedState then posts isLoaded.
 */
package com.cylerex.skradio.viewModel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import billing.BillingManager;
import billing.BillingManagerBuilder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import model.Preference;
import model.RadioRepository;

import tasks.TaskRunner;

import types.LoadingState;

import update.RadioLoadTask;
import update.RadiosListener;

public final class SplashViewModel extends AndroidViewModel implements RadiosListener {

    private final MutableLiveData loadingState;
    /**
     * Taken from elapsedRealtime, which wall-clock changes do not affect, so callers can measure
     * how long the splash has been visible.
     */
    private final long splashBegin;
    private final Lazy iap$delegate;
    private boolean isRadiosLoaded;
    private boolean isInappsRefreshed;
    private boolean isIAPSupported;

    public SplashViewModel(Application application) {
        super(application);
        this.loadingState = new MutableLiveData();
        this.splashBegin = SystemClock.elapsedRealtime();
        this.iap$delegate = LazyKt.lazy(() -> {
            return new BillingManagerBuilder().build(getApplication());
        });
        this.loadingState.setValue(LoadingState.isLoading);
        int launchCount = Integer.parseInt(new Preference("key_total_launches").getValue());
        // A stored 0 means no launch time is recorded, so the first launch time is written once
        // and kept afterwards.
        if (Long.parseLong(new Preference("key_last_launch").getValue()) == 0) {
            new Preference("key_last_launch", String.valueOf(System.currentTimeMillis())).save();
        }
        // the launch counter wraps around every 10 launches
        int launches = ++launchCount % 10;
        new Preference("key_total_launches", String.valueOf(launches)).save();

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            this.initApplication();
        }, 100L);
    }

    private final BillingManager getIap() {
        return (BillingManager) this.iap$delegate.getValue();
    }


    private final void initApplication() {
        new TaskRunner().load(new RadioLoadTask(this, getApplication(), 400));
    }

    private final void updateInappPurchases() {
        BillingManager iap = getIap();
        if (iap != null) {
            // updateLoadedState publishes with postValue, which may be called from any thread, so
            // this callback need not run on the main thread.
            iap.refreshPurchases(getApplication(), () -> {
                isInappsRefreshed = true;
                updateLoadedState();
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Returns without effect until both flags are true. A later call with both still set posts
     * isLoaded again.
     */
    private final void updateLoadedState() {
        if (this.isRadiosLoaded && this.isInappsRefreshed) {
            this.loadingState.postValue(LoadingState.isLoaded);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        BillingManager iap = getIap();
        if (iap != null) {
            iap.release();
        }
    }

    @Override
    public void onRadiosUpdated() {
        RadioRepository.instance.reset();
        if (this.isIAPSupported) {
            updateInappPurchases();
        }
        this.isRadiosLoaded = true;
        updateLoadedState();
    }

    /**
     * Either call order with onRadiosUpdated works. Support reported after radios load refreshes
     * purchases here, support reported before leaves the refresh to onRadiosUpdated, and no
     * support marks purchases as refreshed at once. Until this method is called, isLoaded is never
     * posted.
     */
    public final void setIAPSupported(boolean isIAPSupported) {
        this.isIAPSupported = isIAPSupported;
        if (isIAPSupported && this.isRadiosLoaded) {
            updateInappPurchases();
        } else if (!isIAPSupported) {
            this.isInappsRefreshed = true;
            updateLoadedState();
        }
    }

    @Override
    public void showUpdatingRadiosInfo() {
        this.loadingState.postValue(LoadingState.isUpdating);
    }

    public final MutableLiveData getLoadingState() {
        return this.loadingState;
    }

    public final long getSplashBegin() {
        return this.splashBegin;
    }

}
