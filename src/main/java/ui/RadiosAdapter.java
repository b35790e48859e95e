/*
 * Keeps its own copy of the stations and flattens it into a list of Row entries, each with a view
 * type and either a station or a header text; item count, view types and binding all read that
 * list. rebuild() recomputes the rows from the stations and the current query; it runs in the
 * constructor, after each add or removal and after a search result, each time followed by a full
 * notifyDataSetChanged. Listeners are attached when a holder is created, by its view type, while
 * binding only fills texts and the header's long press.
 */
package ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cylerex.firadio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.radio.RadioStation;
import app.radio.util.StreamUrlResolver;

/**
 * The station list. The main screen's list has sections: favourites (in their order; a long press
 * opens the reorder dialog), own streams (each with an edit button), an entry to add one, all other
 * stations, and an entry to suggest a station. The alarm form's list is plain: every station by
 * name. A search (getFilter) keeps the stations whose name contains the query.
 * Each station row's view carries its BaseRadioHolder as tag.
 */
public final class RadiosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Row view types; TYPE_RADIO, TYPE_FAVOURITE and TYPE_OWN all use the station layout, the rest
     * use text layouts.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_RADIO = 1;
    private static final int TYPE_FAVOURITE = 2;
    private static final int TYPE_OWN = 3;
    private static final int TYPE_ADD_OWN = 4;
    private static final int TYPE_SUGGEST = 5;

    /**
     * Case-insensitive by name; a null name sorts as empty text, so it comes first.
     */
    private static final Comparator<RadioStation> BY_NAME = (a, b) ->
            String.CASE_INSENSITIVE_ORDER.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName());

    private final List<RadioStation> stations;
    private final View.OnClickListener radioListener;
    @Nullable private final View.OnClickListener suggestListener;
    @Nullable private final View.OnClickListener addOwnListener;
    @Nullable private final View.OnClickListener ownStreamListener;
    @Nullable private final View.OnLongClickListener reorderListener;
    private final boolean plain;
    /**
     * The displayed entries, rebuilt as a whole on every change; adapter positions index this
     * list.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * The last search text, kept so that later additions and removals are filtered the same way.
     */
    private String query = "";

    /** The main screen's list; [plain] gives the alarm form's list instead. */
    public RadiosAdapter(@NonNull Activity activity, @NonNull List<RadioStation> stations, @NonNull View.OnClickListener radioListener,
                         @Nullable View.OnClickListener suggestListener, @Nullable View.OnClickListener addOwnListener,
                         @Nullable View.OnClickListener ownStreamListener, @Nullable View.OnLongClickListener reorderListener, boolean plain) {
        // A copy, so adding and removing here leave the caller's list as it was.
        this.stations = new ArrayList<>(stations);
        this.radioListener = radioListener;
        this.suggestListener = suggestListener;
        this.addOwnListener = addOwnListener;
        this.ownStreamListener = ownStreamListener;
        this.reorderListener = reorderListener;
        this.plain = plain;
        rebuild();
    }

    /** The alarm form's plain list. */
    public RadiosAdapter(@NonNull List<RadioStation> stations, @NonNull View.OnClickListener radioListener, @NonNull Activity activity) {
        this(activity, stations, radioListener, null, null, null, null, true);
    }

    /**
     * Goes through put, which also drops an earlier instance with the same id.
     */
    public void addOwnRadio(@NonNull Activity activity, @NonNull RadioStation radio) {
        put(radio);
    }

    public void removeOwnRadio(@NonNull RadioStation radio) {
        remove(radio);
        rebuild();
        notifyDataSetChanged();
    }

    /** The station is already marked; this shows it in the favourites. */
    public void addFavourite(@NonNull Activity activity, @NonNull RadioStation radio) {
        put(radio);
    }

    /**
     * Goes through put like addFavourite: the station stays listed, and rebuild places it by its
     * current isFavourite flag, out of the favourites once that is false.
     */
    public void removeFavourite(@NonNull RadioStation radio) {
        put(radio);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                // performFiltering runs on a worker thread, so it only passes the query on; a null
                // constraint becomes empty text.
                results.values = constraint == null ? "" : constraint.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The rows are built here, on the main thread, where the list is also changed.
                query = (String) results.values;
                rebuild();
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new TextHolder(inflater.inflate(R.layout.item_radio_header, parent, false));
            case TYPE_ADD_OWN:
            case TYPE_SUGGEST:
                final TextHolder action = new TextHolder(inflater.inflate(R.layout.item_radio_action, parent, false));
                // A null listener leaves the entry without a click action.
                action.itemView.setOnClickListener(viewType == TYPE_ADD_OWN ? addOwnListener : suggestListener);
                return action;
            default:
                final BaseRadioHolder holder = new BaseRadioHolder(inflater.inflate(R.layout.item_radio, parent, false));
                // The tag lets the shared click listener find the holder and, through getRadio,
                // the tapped station.
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(radioListener);
                // Holders are recycled only within one view type, so listeners set here stay right
                // for every row later bound to this holder.
                if (viewType == TYPE_FAVOURITE && reorderListener != null) holder.itemView.setOnLongClickListener(reorderListener);
                if (viewType == TYPE_OWN) {
                    // The edit button's tag is the holder too, so the own-stream listener reaches
                    // the station the same way.
                    holder.edit.setVisibility(View.VISIBLE);
                    holder.edit.setTag(holder);
                    holder.edit.setOnClickListener(ownStreamListener);
                }
                return holder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Row row = rows.get(position);
        if (holder instanceof BaseRadioHolder) {
            ((BaseRadioHolder) holder).radio = row.radio;
            ((BaseRadioHolder) holder).name.setText(row.radio.getName());
        } else {
            ((TextHolder) holder).text.setText(row.text);
            // One header holder can serve any header, so the long press is set for the favourites
            // header and cleared for every other one; otherwise it would follow a recycled holder
            // to another header.
            if (row.type == TYPE_HEADER && row.text == R.string.list_favourites && reorderListener != null) {
                holder.itemView.setOnLongClickListener(reorderListener);
            } else {
                holder.itemView.setOnLongClickListener(null);
                holder.itemView.setLongClickable(false);
            }
        }
    }

    /** Adds the station, or takes this instance of it in place of the one kept, and shows the list again. */
    private void put(RadioStation radio) {
        // Removing first keeps each id once: adding a station already listed swaps in the new
        // object, whose name or flags may differ.
        remove(radio);
        stations.add(radio);
        rebuild();
        notifyDataSetChanged();
    }

    private void remove(RadioStation radio) {
        // Walks backwards so a removal does not skip the next entry, and removes every match by
        // id, not just the first.
        for (int i = stations.size() - 1; i >= 0; i--) {
            if (stations.get(i).getId() == radio.getId()) stations.remove(i);
        }
    }

    private void rebuild() {
        rows.clear();
        // Query and names pass through the same normalizeName step, and a station is kept when its
        // normalized name contains the normalized query.
        final String key = StreamUrlResolver.INSTANCE.normalizeName(query);
        final List<RadioStation> favourites = new ArrayList<>();
        final List<RadioStation> own = new ArrayList<>();
        final List<RadioStation> others = new ArrayList<>();
        for (RadioStation station : stations) {
            if (!StreamUrlResolver.INSTANCE.normalizeName(station.getName()).contains(key)) continue;
            if (plain) {
                others.add(station);
                continue;
            }
            // A favourite also goes into own or others, so it shows twice: among the favourites
            // and in its own section.
            if (station.isFavourite()) favourites.add(station);
            (station.isOwn() ? own : others).add(station);
        }
        Collections.sort(own, BY_NAME);
        Collections.sort(others, BY_NAME);
        if (plain) {
            for (RadioStation station : others) rows.add(new Row(TYPE_RADIO, station, 0));
            return;
        }
        Collections.sort(favourites, RadioStation.COMPANION.favouriteOrderComparator());
        section(R.string.list_favourites, favourites, TYPE_FAVOURITE);
        // While searching, the own streams get their header only when some match, and the Add
        // entry is left out; without a search both always show. With no query and no own streams
        // the list still has the header and Add.
        final boolean searching = !key.isEmpty();
        if (!searching) rows.add(new Row(TYPE_HEADER, null, R.string.list_own_streams));
        section(searching ? R.string.list_own_streams : 0, own, TYPE_OWN);
        if (!searching) rows.add(new Row(TYPE_ADD_OWN, null, R.string.list_add_own));
        section(R.string.list_all_stations, others, TYPE_RADIO);
        // Suggest ends the main list even when the search matched nothing.
        rows.add(new Row(TYPE_SUGGEST, null, R.string.list_suggest));
    }

    /** A header (unless [header] is 0) and the stations; nothing for no stations. */
    private void section(int header, List<RadioStation> list, int type) {
        // An empty section adds nothing, header included, so a search hides sections without
        // matches.
        if (list.isEmpty()) return;
        if (header != 0) rows.add(new Row(TYPE_HEADER, null, header));
        for (RadioStation station : list) rows.add(new Row(type, station, 0));
    }

    /**
     * Station rows have text 0; header and action rows have a null radio and a string resource as
     * text.
     */
    private static final class Row {
        final int type;
        final RadioStation radio;
        final int text;

        Row(int type, RadioStation radio, int text) {
            this.type = type;
            this.radio = radio;
            this.text = text;
        }
    }

    /** A station row; its view's tag is this holder. */
    public static class BaseRadioHolder extends RecyclerView.ViewHolder {

        /**
         * Set on every bind, so it follows the row the recycled holder shows now.
         */
        private RadioStation radio;
        final TextView name;
        final ImageView edit;

        BaseRadioHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_radio_item_name);
            edit = itemView.findViewById(R.id.iv_radio_item_edit);
        }

        @Nullable
        public RadioStation getRadio() {
            return radio;
        }
    }

    private static final class TextHolder extends RecyclerView.ViewHolder {

        final TextView text;

        TextHolder(@NonNull View itemView) {
            super(itemView);
            // The header and action layouts must have a TextView as root, or this cast fails.
            text = (TextView) itemView;
        }
    }
}
