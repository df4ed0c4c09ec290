/*
 * List adapter for LivePushItem rows. Each row shows a title and the stream URL built from the
 * item; when a list of checked URLs is given, it also shows a checkbox marking whether that URL is
 * in the list. Rows are read from visibleItems, which AdapterFilter in mode 0 replaces with
 * filtered results, while allItems stays the unfiltered source.
 */
package app.webcam.listeners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import app.webcam.AppUtils;
import com.gallalio.android.WebCamPro.R;

import java.util.ArrayList;

public final class ChannelAdapter extends ArrayAdapter<LivePushItem> {

    public final AdapterFilter filter;
    public final ArrayList<LivePushItem> allItems;
    public ArrayList<LivePushItem> visibleItems;
    /**
     * Null hides every checkbox; otherwise a row is checked when its built URL is contained here.
     */
    public ArrayList checkedUrls;

    public ChannelAdapter(Context context, ArrayList<LivePushItem> items, ArrayList initialChecked) {
        super(context, R.layout.layout_rtmp_item, items);
        this.filter = new AdapterFilter(this, 0);
        this.visibleItems = items;
        this.allItems = items;
        this.checkedUrls = initialChecked;
    }

    @Override
    public LivePushItem getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever filtering changes the visible list.
        return position;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LivePushItem item = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_rtmp_item, parent, false);
        }
        CheckBox checkBox = convertView.findViewById(R.id.checkBtn);
        TextView title = convertView.findViewById(android.R.id.text1);
        TextView url = convertView.findViewById(android.R.id.text2);
        final String rtmpStr = AppUtils.buildStreamUrl(item);
        // Visibility and checked state are set in both branches because convertView may be a
        // recycled row still showing another item's state.
        if (checkedUrls == null) checkBox.setVisibility(View.GONE);
        else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(checkedUrls.contains(rtmpStr));
        }
        title.setText(item.title);
        url.setText(rtmpStr);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

}
