package model;

import androidx.annotation.NonNull;

import java.util.List;

import app.radio.RadioStation;

/** Caches the list of all stations; reset() drops it so that the next read queries the database. */
public final class RadioRepository {

    @NonNull
    public static final RadioRepository instance = new RadioRepository();

    private List<RadioStation> stations;

    private RadioRepository() {
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public synchronized List<RadioStation> getAll() {
        if (stations == null) {
            stations = RadioStation.COMPANION.getAllStations();
        }
        return stations;
    }

    public synchronized void reset() {
        stations = null;
    }
}
