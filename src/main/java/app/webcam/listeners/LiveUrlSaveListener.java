/*
 * Saves the live-push address typed into the editor dialog, either replacing an existing entry or
 * adding a new one. The editor's config is the input. After storing it, the listener reloads the
 * stored JSON list into the activity's address list, refreshes the adapter, reapplies the search
 * filter and unlocks screen rotation. When the config is null, or the edit path throws, the dialog
 * is flagged with false and nothing else changes.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.Activities.SettingsActivity;
import com.gallalio.android.WebCam.LiveUrlEditorView;

import app.webcam.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveUrlSaveListener implements DialogInterface.OnClickListener {
    public final LivePushListActivity activity;
    public final boolean edit;
    public final int position;
    public final LiveUrlEditorView urlEditor;

    public LiveUrlSaveListener(LivePushListActivity activity, LiveUrlEditorView editor, boolean edit, int position) {
        this.activity = activity;
        this.urlEditor = editor;
        this.edit = edit;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LivePushListActivity activity = this.activity;
        ArrayList list = activity.addressList;
        // A null config from the editor skips all saving and goes straight to the false flag at
        // the end.
        LivePushItem config = this.urlEditor.buildConfig();
        if (config != null) {
            AppUtils.setDialogShowing(dialog, true);
            if (this.edit) {
                try {
                    String url = AppUtils.buildStreamUrl(config);
                    // Each entry stores the built stream URL together with the server, key and SRT
                    // fields it came from, so the editor can fill them in again.
                    JSONObject entry = new JSONObject();
                    entry.put("title", config.title);
                    entry.put("rtmp_url", url);
                    entry.put("rtmp_server", config.rtmpServer);
                    entry.put("rtmp_stream_key", config.rtmpStreamKey);
                    entry.put("srt_mode_key", config.srtModeKey);
                    entry.put("srt_latency_key", config.srtLatency);
                    entry.put("srt_lossmaxttl_key", config.srtLossMaxTtl);
                    entry.put("srt_maxbw_key", config.srtMaxBw);
                    entry.put("srt_oheadbw_key", config.srtOheadBw);
                    entry.put("srt_pbkeylen_key", config.srtKeyLength);
                    entry.put("srt_passphrase_key", config.srtPassphrase);

                    // The checked URLs are read again from settings before the list is rebuilt.
                    activity.listAdapter.checkedUrls = SettingsActivity.getLivePushUrls(activity);
                    JSONArray array = LivePushListActivity.loadAddressList(activity);
                    // position counts in the shown (possibly filtered) list; the stored entry is
                    // the one at that item's place in the full list. On any error in this branch
                    // the dialog stays open with the edit, and the list stays unchanged.
                    array.put(list.indexOf(activity.listAdapter.visibleItems.get(this.position)), entry);
                    list.clear();
                    list.addAll(LivePushListActivity.parseEntries(array));
                    // Saving comes after the in-memory rebuild, so a failure before this call
                    // leaves the stored list unchanged.
                    LivePushListActivity.saveAddressList(activity, array);
                    activity.listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    AppUtils.setDialogShowing(dialog, false);
                    return;
                }
            } else {
                // addAddress does the storing here; the list is then rebuilt from a fresh load,
                // the same way as in the edit path.
                LivePushListActivity.addAddress(activity, config);
                JSONArray array = LivePushListActivity.loadAddressList(activity);
                list.clear();
                list.addAll(LivePushListActivity.parseEntries(array));
                activity.listAdapter.notifyDataSetChanged();
            }
            // The rebuilt list is shown through the search filter that is active, if any.
            activity.listAdapter.getFilter().filter(activity.searchView != null ? activity.searchView.getQuery() : null);
            // Screen rotation is unlocked again after either save path.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            return;
        }
        AppUtils.setDialogShowing(dialog, false);
    }
}
