/*
 * Shows a list of StringPair entries in the scanner activity, drawing each as one client_item row
 * with a fixed icon, a name line and a URL line. The adapter keeps the very list passed in, so
 * getCount, getItem and getView all read that list, and every element must be a StringPair or the
 * casts throw ClassCastException.
 */
package app.webcam.listeners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallalio.android.WebCam.Activities.OnvifScannerActivity;
import com.gallalio.android.WebCamPro.R;

import java.util.ArrayList;

public final class DeviceListAdapter extends ArrayAdapter {
    public final ArrayList items;

    /**
     * elements is stored without copying, so later changes to that list are what getCount and
     * getView see.
     */
    public DeviceListAdapter(OnvifScannerActivity activity, ArrayList elements) {
        super(activity, R.layout.client_item, elements);
        items = elements;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return (StringPair) items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, so they do not stay with an entry when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        StringPair s = (StringPair) items.get(position);
        View view = convertView;
        // A non-null convertView is a recycled row and skips inflation; every view is set again
        // below, so no values from its old entry remain.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.client_item, parent, false);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView urlView = (TextView) view.findViewById(R.id.url);

        // Every row gets the same icon; first fills the name and second the URL.
        imageView.setImageResource(R.drawable.ic_action_onvif);
        nameView.setText(s.first);
        urlView.setText(s.second);
        return view;
    }
}
