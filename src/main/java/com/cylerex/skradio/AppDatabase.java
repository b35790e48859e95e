/*
 * Builds the database on its first open: it creates the radio_sources, preferences and alarms
 * tables and seeds the preferences with their start values. Entities are written through their own
 * table name, id column and ContentValues. save chooses insert or update by the id, and insertAll
 * inserts a batch in one transaction. load, delete and query read or remove rows by those same
 * columns. Settings are single rows of the preferences table, keyed by name and replaced on each
 * write.
 */
package com.cylerex.skradio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.radio.DatabaseEntity;

/**
 * The app's SQLite database: the stations (radio_sources), the key/value settings behind
 * model.Preference, and the alarms. Rows are handed out as column name to string maps.
 */
public final class AppDatabase extends SQLiteOpenHelper {

    private static final String NAME = "radio.db";
    /**
     * onCreate runs only when radio.db does not exist yet. Raising this number makes
     * SQLiteOpenHelper call onUpgrade on an existing file instead.
     */
    private static final int VERSION = 1;

    /** Keys whose stored value the code parses as a number, with the value they start with. */
    private static final String[][] PREFERENCE_DEFAULTS = {
            {"key_total_launches", "0"},
            {"key_last_launch", "0"},
            {"key_buffer_size", "5000"},
            {"key_audio_focus_action", "0"},
            {"key_inapp_ads_removal", "0"},
            {"key_inapp_full_alarms", "0"},
    };

    public AppDatabase(@NonNull Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE radio_sources (id_radio_source INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "url_lq TEXT, url_hq TEXT, website TEXT, info TEXT, info_type INTEGER NOT NULL DEFAULT 0, "
                + "info_link TEXT, favourite INTEGER NOT NULL DEFAULT 0, recommended INTEGER NOT NULL DEFAULT 0, "
                + "recommended_position INTEGER NOT NULL DEFAULT 0, is_own INTEGER NOT NULL DEFAULT 0, "
                + "favourite_order INTEGER NOT NULL DEFAULT 0, uuid TEXT, has_logo INTEGER NOT NULL DEFAULT 0, "
                + "is_ad_free INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE preferences (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        // Seeded once at creation, so getPreference of these keys returns a number rather than the
        // empty string.
        for (String[] row : PREFERENCE_DEFAULTS) {
            ContentValues v = new ContentValues();
            v.put("key", row[0]);
            v.put("value", row[1]);
            db.insert("preferences", null, v);
        }
        db.execSQL("CREATE TABLE alarms (id_alarm INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "enabled INTEGER NOT NULL DEFAULT 0, advanced INTEGER NOT NULL DEFAULT 0, "
                + "hour INTEGER NOT NULL DEFAULT 7, minute INTEGER NOT NULL DEFAULT 0, days TEXT NOT NULL DEFAULT '', "
                + "id_radio_source INTEGER NOT NULL DEFAULT 0, volume INTEGER NOT NULL DEFAULT 50, "
                + "volume_rising INTEGER NOT NULL DEFAULT 0, postpone INTEGER NOT NULL DEFAULT 5, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @NonNull
    public List<HashMap<String, String>> query(@NonNull String table, @Nullable String where, @Nullable String[] whereArgs, @Nullable String orderBy) {
        final List<HashMap<String, String>> rows = new ArrayList<>();
        // Every column is read with getString, so integers come back as decimal text and SQL NULL
        // as a null map value. The try-with-resources closes the cursor even when reading throws.
        try (Cursor c = getReadableDatabase().query(table, null, where, whereArgs, null, null, orderBy)) {
            while (c.moveToNext()) {
                final HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Inserts every entity in one transaction and gives each its new id. */
    @NonNull
    public <T extends DatabaseEntity> List<T> insertAll(@NonNull List<T> entities) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (T entity : entities) {
                // insertOrThrow throws on a failed insert. That skips setTransactionSuccessful, so
                // endTransaction rolls back every row of the batch. The long row id is narrowed to
                // int.
                entity.setId((int) db.insertOrThrow(entity.getTableName(), null, entity.toContentValues()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The same list is returned, its entities now carrying their ids.
        return entities;
    }

    /** The stored row of an entity whose id is set; empty when there is none. */
    @NonNull
    public HashMap<String, String> load(@NonNull DatabaseEntity entity) {
        final List<HashMap<String, String>> rows = query(entity.getTableName(), entity.getIdColumn() + " = ?",
                new String[]{String.valueOf(entity.getId())}, null);
        // Only the first matching row is returned; no match gives a new empty map.
        return rows.isEmpty() ? new HashMap<>() : rows.get(0);
    }

    /** Inserts an entity with id 0 and gives it its new id; updates the row of any other. */
    public int save(@NonNull DatabaseEntity entity) {
        final SQLiteDatabase db = getWritableDatabase();
        // Id 0 marks an unsaved entity, since AUTOINCREMENT ids start at 1. After the insert the
        // entity holds its row id, and later saves take the update branch.
        if (entity.getId() == 0) {
            entity.setId((int) db.insertOrThrow(entity.getTableName(), null, entity.toContentValues()));
        } else {
            // An update whose id matches no row changes nothing and raises no error; the id is
            // returned unchanged.
            db.update(entity.getTableName(), entity.toContentValues(), entity.getIdColumn() + " = ?",
                    new String[]{String.valueOf(entity.getId())});
        }
        return entity.getId();
    }

    public void delete(@NonNull DatabaseEntity entity) {
        // Removes by id only; the entity keeps its id afterwards.
        getWritableDatabase().delete(entity.getTableName(), entity.getIdColumn() + " = ?",
                new String[]{String.valueOf(entity.getId())});
    }

    /** The stored setting, or "" for a key that was never saved and has no default. */
    @NonNull
    public String getPreference(@NonNull String key) {
        try (Cursor c = getReadableDatabase().query("preferences", new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            // The key is the primary key, so there is at most one row.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    public void setPreference(@NonNull String key, @NonNull String value) {
        final ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // CONFLICT_REPLACE deletes the row with the same key and inserts the new one, so one write
        // both creates and overwrites a setting.
        getWritableDatabase().insertWithOnConflict("preferences", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Every stored setting, for the settings backup. */
    @NonNull
    public HashMap<String, String> getPreferences() {
        final HashMap<String, String> all = new HashMap<>();
        // Each row carries one key and its value, giving one map entry per stored setting.
        for (HashMap<String, String> row : query("preferences", null, null, null)) {
            all.put(row.get("key"), row.get("value"));
        }
        return all;
    }
}
