/*
 * Case-insensitive substring filter shared by two list adapters, which picks its source and target
 * by mode: mode 0 works on a ChannelAdapter of LivePushItem, and any other mode on a
 * com.google.android.material.textfield.u_2 adapter of StreamEntry. As with any
 * android.widget.Filter, performFiltering runs on a worker thread and builds a FilterResults.
 * publishResults then runs on the UI thread, swaps that list into the adapter and notifies it. The
 * full item list is only read and never changed, so clearing the query brings back every item.
 */
package app.webcam.listeners;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public final class AdapterFilter extends Filter {

    public final ArrayAdapter adapter;
    /**
     * Set once at construction and used by both callbacks: 0 selects the ChannelAdapter path and
     * every other value the u_2 path. The mode must match the adapter's real type or the casts
     * throw ClassCastException.
     */
    public final int mode;

    public AdapterFilter(ArrayAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public final FilterResults performFiltering(CharSequence charSequence) {
        switch (mode) {
            case 0: {
                ArrayList<LivePushItem> allItems = ((ChannelAdapter) adapter).allItems;
                final FilterResults filterResults = new FilterResults();
                // A null or empty query returns the full list itself rather than a copy, so
                // afterwards the adapter's visible list and full list are the same object.
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                } else {
                    // The query is lowercased once and each field is lowercased per item, so
                    // "live" and "LIVE" both match a title of "My Live Feed".
                    final String filterPattern = charSequence.toString().toLowerCase();
                    final int n = allItems.size();
                    // Sized to the full count so adding every match never grows the list.
                    final ArrayList<LivePushItem> filtered = new ArrayList<>(n);
                    LivePushItem item;
                    for (int i = 0; i < n; i++) {
                        item = allItems.get(i);
                        // Any of these three fields being null throws here, so LivePushItem must
                        // keep title, rtmpServer and rtmpStreamKey non-null.
                        if (item.title.toLowerCase().contains(filterPattern)
                                || item.rtmpServer.toLowerCase().contains(filterPattern)
                                || item.rtmpStreamKey.toLowerCase().contains(filterPattern)) {
                            filtered.add(item);
                        }
                    }
                    filterResults.values = filtered;
                    filterResults.count = filtered.size();
                }
                return filterResults;
            }
            default: {
                com.google.android.material.textfield.u_2 entryAdapter = (com.google.android.material.textfield.u_2) adapter;
                final ArrayList<StreamEntry> allItems = entryAdapter.b;
                final FilterResults filterResults = new FilterResults();
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                } else {
                    final String filterPattern = charSequence.toString().toLowerCase();
                    final int n = allItems.size();
                    final ArrayList<StreamEntry> filtered = new ArrayList<>(n);
                    StreamEntry item;
                    for (int i = 0; i < n; i++) {
                        item = allItems.get(i);
                        // Same matching as mode 0, but over title and url only.
                        if (item.title.toLowerCase().contains(filterPattern)
                                || item.url.toLowerCase().contains(filterPattern)) {
                            filtered.add(item);
                        }
                    }
                    filterResults.values = filtered;
                    filterResults.count = filtered.size();
                }
                return filterResults;
            }
        }
    }

    @Override
    public final void publishResults(CharSequence charSequence, FilterResults filterResults) {
        switch (mode) {
            case 0: {
                ChannelAdapter channelAdapter = (ChannelAdapter) adapter;
                channelAdapter.visibleItems = (ArrayList<LivePushItem>) filterResults.values;
                channelAdapter.notifyDataSetChanged();
                break;
            }
            default: {
                com.google.android.material.textfield.u_2 entryAdapter = (com.google.android.material.textfield.u_2) adapter;
                entryAdapter.c = (ArrayList<StreamEntry>) filterResults.values;
                entryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

}
