package update;

/** Hears how the station load of the splash screen goes. */
public interface RadiosListener {

    void showUpdatingRadiosInfo();

    void onRadiosUpdated();
}
