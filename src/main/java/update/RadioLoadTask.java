package update;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.radio.RadioStation;

/**
 * Runs off the main thread: on a first start (no built-in station stored yet) it writes the
 * built-in stations once. The listener hears showUpdatingRadiosInfo while they are written and,
 * on the main thread, onRadiosUpdated after delayMillis.
 */
public final class RadioLoadTask implements Runnable {

    private final RadiosListener listener;
    private final Application application;
    private final int delayMillis;

    public RadioLoadTask(RadiosListener listener, Application application, int delayMillis) {
        this.listener = listener;
        this.application = application;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        final Handler main = new Handler(Looper.getMainLooper());
        if (RadioStation.COMPANION.getCommunityStations().isEmpty()) {
            main.post(listener::showUpdatingRadiosInfo);
            RadioStation.COMPANION.getBuiltInStations();
        }
        main.postDelayed(listener::onRadiosUpdated, delayMillis);
    }
}
