package androidx.appcompat.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.OnvifScannerActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.webcam.AppUtils;
import app.webcam.listeners.LivePushItem;
import app.webcam.listeners.StreamEntry;
import app.webcam.listeners.StringPair;

/**
 * Row click of a list; kind 3 toggles a push target, kind 4 returns the ONVIF device picked in the scanner, kind 5 opens the
 * camera picked in the camera list.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object owner;

    public ItemClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 3: {
                // Push address list: a row tap ticks or unticks that target in live_push_urls.
                LivePushListActivity activity = (LivePushListActivity) owner;
                LivePushItem item = activity.listAdapter.getItem(position);
                String url = AppUtils.buildStreamUrl(item);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                Set<String> urls = new HashSet<>(prefs.getStringSet("live_push_urls", new HashSet<String>()));
                if (!urls.remove(url)) urls.add(url);
                prefs.edit().putStringSet("live_push_urls", urls).commit();
                activity.listAdapter.checkedUrls = new ArrayList(urls);
                activity.listAdapter.notifyDataSetChanged();
                break;
            }
            case 4: {
                OnvifScannerActivity activity = (OnvifScannerActivity) owner;
                StringPair device = (StringPair) activity.devices.get(position);
                Intent data = new Intent();
                data.putExtra("name", device.first);
                data.putExtra("url", device.second);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
                break;
            }
            default: {
                // HTTP cameras open in the MJPEG viewer, which hands other replies on to the live
                // viewer; every other scheme (rtsp, rtmp, ...) opens in the live viewer directly.
                WebCamActivity activity = (WebCamActivity) owner;
                StreamEntry entry = activity.streamAdapter.getEntry(position);
                if (entry == null) return;
                String url = entry.url.toLowerCase();
                Class target = url.startsWith("http://") || url.startsWith("https://")
                        ? VideoActivity.class : LiveVideoActivity.class;
                Intent intent = new Intent(activity, target);
                intent.putExtra("title", entry.title);
                intent.putExtra("url", entry.url);
                intent.putExtra("user", entry.user);
                intent.putExtra("passwd", entry.passwd);
                activity.startActivity(intent);
                break;
            }
        }
    }
}
