package com.google.android.material.textfield;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.webcam.listeners.AdapterFilter;
import app.webcam.listeners.StreamEntry;

import java.util.ArrayList;

/**
 * Adapter of the saved camera list: b holds every entry, c the entries that pass the search
 * filter; rows show the title and the URL.
 */
public final class u_2 extends ArrayAdapter<StreamEntry> {

    public final AdapterFilter a;
    public final ArrayList<StreamEntry> b;
    public ArrayList<StreamEntry> c;

    public u_2(Context context, ArrayList<StreamEntry> items) {
        super(context, android.R.layout.simple_list_item_2, items);
        this.a = new AdapterFilter(this, 1);
        this.b = items;
        this.c = items;
    }

    /**
     * The entry at a visible position, or null when the position is out of range.
     */
    public StreamEntry getEntry(int position) {
        return position >= 0 && position < c.size() ? c.get(position) : null;
    }

    @Override
    public StreamEntry getItem(int position) {
        return c.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return c.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        StreamEntry entry = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(entry.title);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(entry.url);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return a;
    }
}
