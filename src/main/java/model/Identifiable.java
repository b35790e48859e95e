package model;

import androidx.annotation.NonNull;

/** Something that search matches by one normalized key. */
public interface Identifiable {

    @NonNull
    String getSearchKey();
}
