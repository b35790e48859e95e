package app.radio;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.cylerex.skradio.MyApplication;

/**
 * A row of one table of the app's database, kept by its integer id (0 until it is first saved).
 */
public abstract class DatabaseEntity {

    @NonNull
    public abstract String getTableName();

    @NonNull
    public abstract String getIdColumn();

    public abstract int getId();

    public abstract void setId(int id);

    @NonNull
    public abstract ContentValues toContentValues();

    /** Inserts the row (id 0) or updates it. */
    public void save() {
        MyApplication.COMPANION.database().save(this);
    }

    public void delete() {
        MyApplication.COMPANION.database().delete(this);
    }
}
