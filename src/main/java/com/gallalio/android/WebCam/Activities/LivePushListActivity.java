/*
 * Keeps a user-editable list of live-push stream destinations (RTMP or SRT server, stream key and
 * SRT options) as one JSON array string in the "pref" shared preferences. onCreate loads and
 * parses that array into addressList and hands the list to a ChannelAdapter, together with
 * SettingsActivity.getLivePushUrls, then wires the FAB, item clicks, context menu, scrolling and
 * back handling to helper listeners. addAddress skips duplicates by their built stream URL and
 * writes new entries at the front of the stored array. showUrlEditor fills a LiveUrlEditorView
 * from a visible item and opens a dialog whose save listener gets the index and whether it is an
 * edit. Results with request code 1 are written into the EditText held by scanTargetRef.
 */
package com.gallalio.android.WebCam.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.b0_2;
import androidx.preference.g_2;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.Other.AppEdgeToEdgeActivity;
import com.gallalio.android.WebCam.LiveUrlEditorView;
import com.gallalio.android.WebCam.PrefFragment.DialogClickListener;
import com.gallalio.android.WebCamPro.R;

import androidx.appcompat.app.ActionBar;

import app.webcam.AppUtils;

import app.webcam.listeners.ChannelAdapter;
import app.webcam.listeners.ContextMenuListener;
import app.webcam.listeners.LivePushClickListener;
import app.webcam.listeners.LivePushItem;
import app.webcam.listeners.LiveUrlSaveListener;
import app.webcam.listeners.SearchQueryListener;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ApplySharedPref")
@SuppressWarnings("deprecation")
public final class LivePushListActivity extends AppEdgeToEdgeActivity {

    public static final int NO_FLAGS = 0;

    /**
     * The whole list is stored under this single key as a JSON array string, and it is rewritten
     * as a whole on each save.
     */
    private static final String ADDR_LIST_PREF = "pref_tmp_addr_list";

    public SearchView searchView;
    /**
     * Holds LivePushItem objects; onCreate refills it in place with clear and addAll, because the
     * field is final and the adapter is given this same list object.
     */
    public final ArrayList addressList = new ArrayList();
    /**
     * Held weakly; onActivityResult writes nothing when the referent has been cleared.
     */
    public WeakReference scanTargetRef;
    public Menu optionsMenu;
    public ChannelAdapter listAdapter;
    public int pendingPosition;
    /**
     * One instance is reused as the query listener, while the close listener gets a separate
     * instance.
     */
    public final SearchQueryListener searchTextListener = new SearchQueryListener(this);

    /**
     * Missing keys get defaults: empty strings, -1 for latency, max bandwidth, overhead and key
     * length, and 0 for loss TTL. showUrlEditor treats values of 0 or less as unset.
     */
    public static ArrayList parseEntries(JSONArray jsonArray) {
        ArrayList entries = new ArrayList();
        // A malformed entry stops parsing; the entries read so far are kept
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                LivePushItem item = new LivePushItem();
                item.title = obj.optString("title", "");
                item.rtmpUrl = obj.optString("rtmp_url", "");
                item.rtmpServer = obj.optString("rtmp_server", "");
                item.rtmpStreamKey = obj.optString("rtmp_stream_key", "");
                item.srtModeKey = obj.optString("srt_mode_key", "");
                item.srtLatency = obj.optLong("srt_latency_key", -1L);
                item.srtLossMaxTtl = obj.optInt("srt_lossmaxttl_key", 0);
                item.srtMaxBw = obj.optLong("srt_maxbw_key", -1L);
                item.srtOheadBw = obj.optInt("srt_oheadbw_key", -1);
                item.srtKeyLength = obj.optInt("srt_pbkeylen_key", -1);
                item.srtPassphrase = obj.optString("srt_passphrase_key", "");
                entries.add(item);
            }
        } catch (JSONException ignored) {
        }
        return entries;
    }

    public static JSONArray loadAddressList(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; every method here reads and writes the same "pref" file.
        SharedPreferences prefs = context.getSharedPreferences("pref", 0);
        String json = prefs.getString(ADDR_LIST_PREF, "");
        // A missing or unparsable stored value yields a fresh empty array, so callers never get
        // null.
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void saveAddressList(Context context, JSONArray arr) {
        SharedPreferences prefs = context.getSharedPreferences("pref", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ADDR_LIST_PREF, arr.toString());
        // commit() writes synchronously, so a loadAddressList call right afterwards already sees
        // the new array.
        editor.commit();
    }

    /**
     * Does nothing when rtmpServer is empty, when the built URL fails isStreamUrl, or when a
     * stored entry already has the same rtmp_url. Otherwise it prepends one new entry.
     */
    public static void addAddress(Context context, LivePushItem pushItem) {
        if (!TextUtils.isEmpty(pushItem.rtmpServer)) {
            final String fullUrl = AppUtils.buildStreamUrl(pushItem);
            if (!AppUtils.isStreamUrl(fullUrl)) return;
            JSONArray arr = loadAddressList(context);
            try {
                // Duplicates are matched only on the full built URL, so an entry whose built URL
                // is already stored is skipped even if its title or other options differ.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    final String rtmpUrl = obj.optString("rtmp_url", "");
                    if (fullUrl.equals(rtmpUrl)) {
                        return;
                    }
                }
                // A URISyntaxException here is caught by the outer handler, and nothing is saved.
                URI streamUri = new URI(fullUrl);
                String protocolScheme = streamUri.getScheme();
                String protocol = protocolScheme != null ? protocolScheme.toUpperCase() : protocolScheme;
                int port = streamUri.getPort();
                String title = protocol + " - " + streamUri.getHost() + (port > 0 ? (":" + port) : "");
                if (TextUtils.isEmpty(title)) return;
                JSONObject newEntry = new JSONObject();
                // A title typed by the user takes precedence over the generated protocol-host
                // title.
                newEntry.put("title", TextUtils.isEmpty(pushItem.title) ? title : pushItem.title);
                newEntry.put("rtmp_url", fullUrl);
                newEntry.put("rtmp_server", pushItem.rtmpServer);
                newEntry.put("rtmp_stream_key", pushItem.rtmpStreamKey);
                newEntry.put("srt_mode_key", pushItem.srtModeKey);
                newEntry.put("srt_latency_key", pushItem.srtLatency);
                newEntry.put("srt_lossmaxttl_key", pushItem.srtLossMaxTtl);
                newEntry.put("srt_maxbw_key", pushItem.srtMaxBw);
                newEntry.put("srt_oheadbw_key", pushItem.srtOheadBw);
                newEntry.put("srt_pbkeylen_key", pushItem.srtKeyLength);
                newEntry.put("srt_passphrase_key", pushItem.srtPassphrase);
                // Building a new array puts the new entry at index 0, ahead of every existing one;
                // a stored element that is not a JSON object is silently dropped while copying.
                JSONArray newArr = new JSONArray();
                newArr.put(newEntry);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject obj = arr.getJSONObject(i);
                        newArr.put(obj);
                    } catch (Exception ignored) {
                    }
                }
                saveAddressList(context, newArr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results for request code 1 with non-empty EXTRA_TEXT reach the target
        // field.
        if (resultCode == RESULT_OK && requestCode == 1) {
            String text = data.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(text)) {
                EditText targetTextView = (EditText) AppUtils.getWeakReferent(scanTargetRef);
                if (targetTextView != null) {
                    targetTextView.setText(text);
                }
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu info is null when the menu didn't come from an adapter view; returning false
        // leaves the item unhandled.
        if (menuInfo == null) return false;
        switch (item.getItemId()) {
            case R.id.item_edit:
                // Edit and duplicate both open the editor on the same item; duplicate passes
                // isAdd=true, so the dialog is titled Add and the save listener is told it is not
                // an edit.
                showUrlEditor(menuInfo.position, false);
                return true;
            case R.id.item_dup:
                showUrlEditor(menuInfo.position, true);
                return true;
            case R.id.item_del:
                // The position indexes the adapter's visible items, which can be a filtered subset
                // of the full list; the delete gets the entry's index in the stored list.
                final LivePushItem entry = (LivePushItem) listAdapter.visibleItems.get(menuInfo.position);
                if (entry == null) return true;
                // The listener gets a new menu info whose position is the entry's index in
                // allItems, rather than the filtered position.
                new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(getString(R.string.del_prompt, entry.title))
                        .setPositiveButton(R.string.delete, new app.webcam.DialogClickListener(this, entry,
                                new AdapterView.AdapterContextMenuInfo(menuInfo.targetView, listAdapter.allItems.indexOf(entry), menuInfo.id), 1))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtmp_mgr);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        // Keeps the soft keyboard hidden when the screen opens, even though the list is
        // searchable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The stored array is parsed before the adapter is built, so the first layout already
        // shows the saved entries.
        JSONArray addressJArray = loadAddressList(this);
        ArrayList addrList = addressList;
        addrList.clear();
        addrList.addAll(parseEntries(addressJArray));
        listAdapter = new ChannelAdapter(this, addrList,
                SettingsActivity.getLivePushUrls(this));

        final FloatingActionButton fab = findViewById(R.id.floating_action_add);
        fab.setOnClickListener(new LivePushClickListener(this, 0));

        ListView modeList = findViewById(android.R.id.list);
        // The empty view is shown in place of the list when the adapter has no items.
        modeList.setEmptyView(findViewById(android.R.id.empty));
        modeList.setAdapter(listAdapter);
        modeList.setOnItemClickListener(new androidx.appcompat.widget.ItemClickListener(3, this));
        modeList.setOnCreateContextMenuListener(new ContextMenuListener(this, 0));
        modeList.setOnScrollListener(new c_2(this, fab, 1));

        OnBackPressedDispatcher delegate = getOnBackPressedDispatcher();
        delegate.addCallback(new b0_2(this, 3));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_rtmp_mgr, menu);
        // The cast requires the menu resource to declare an androidx SearchView as this item's
        // action view.
        SearchView sView = (SearchView) menu.findItem(R.id.item_search).getActionView();
        this.searchView = sView;
        sView.setOnQueryTextListener(this.searchTextListener);
        sView.setOnCloseListener(new SearchQueryListener(this));
        sView.setOnSearchClickListener(new LivePushClickListener(this, 1));
        optionsMenu = menu;
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // The Up arrow simply finishes this activity; every other item returns false so it can be
        // handled elsewhere.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * An index outside visibleItems, such as -1, opens a blank editor. Otherwise the fields are
     * filled from the filtered item at that position.
     */
    public final void showUrlEditor(final int index, final boolean isAdd) {
        final LiveUrlEditorView editorView = new LiveUrlEditorView(this);
        if (index >= 0 && index < listAdapter.visibleItems.size()) {
            final LivePushItem item = (LivePushItem) listAdapter.visibleItems.get(index);
            if (item != null) {
                editorView.titleEdit.setText(item.title);
                editorView.serverEdit.setText(item.rtmpServer);
                editorView.streamKeyEdit.setText(item.rtmpStreamKey);
                // SRT modes map to spinner positions 0 to 2; any other value leaves the spinner at
                // its initial selection.
                if ("caller".equals(item.srtModeKey)) {
                    editorView.modeSpinner.setSelection(0);
                } else if ("listener".equals(item.srtModeKey)) {
                    editorView.modeSpinner.setSelection(1);
                } else if ("rendezvous".equals(item.srtModeKey)) {
                    editorView.modeSpinner.setSelection(2);
                }
                // Zero and the -1 default both show as an empty field, so a user who clears a
                // field and saves does not see a stored 0 come back.
                if (item.srtLatency > 0) {
                    editorView.latencyEdit.setText(Long.toString(item.srtLatency));
                } else {
                    editorView.latencyEdit.setText("");
                }
                if (item.srtLossMaxTtl > 0) {
                    editorView.lossMaxTtlEdit.setText(Integer.toString(item.srtLossMaxTtl));
                } else {
                    editorView.lossMaxTtlEdit.setText("");
                }
                if (item.srtMaxBw > 0) {
                    editorView.maxBwEdit.setText(Long.toString(item.srtMaxBw));
                } else {
                    editorView.maxBwEdit.setText("");
                }
                if (item.srtOheadBw > 0) {
                    editorView.oheadBwEdit.setText(Integer.toString(item.srtOheadBw));
                } else {
                    editorView.oheadBwEdit.setText("");
                }
                // A key length of 24 selects position 1 and 32 selects position 2; anything else,
                // including the -1 default, selects position 0.
                if (item.srtKeyLength == 24) {
                    editorView.keyLengthSpinner.setSelection(1);
                } else if (item.srtKeyLength == 32) {
                    editorView.keyLengthSpinner.setSelection(2);
                } else {
                    editorView.keyLengthSpinner.setSelection(0);
                }
                editorView.passphraseEdit.setText(item.srtPassphrase);
                // The extra-options box is set only for SRT servers, and only when some value
                // differs from its default. For example, caller mode with latency 120 checks it
                // because of the latency, since caller itself is position 0.
                if (AppUtils.isSrtUrl(item.rtmpServer)) {
                    boolean extraChecked = editorView.modeSpinner.getSelectedItemPosition() != 0
                            || item.srtLatency > 0
                            || item.srtLossMaxTtl > 0
                            || item.srtMaxBw > 0
                            || item.srtOheadBw > 0
                            || item.srtKeyLength == 24
                            || item.srtKeyLength == 32
                            || !TextUtils.isEmpty(item.srtPassphrase);
                    editorView.moreOptionsBox.setChecked(extraChecked);
                }
            }
        }
        int dialogTitleRes;

        if (isAdd) {
            dialogTitleRes = R.string.add;
        } else {
            dialogTitleRes = R.string.edit;
        }
        // The dialog is not cancelable, so it closes only through its three buttons. Save receives
        // !isAdd and the visible-item index, and the scan button gets the editor view.
        new AlertDialog.Builder(this).setTitle(dialogTitleRes).setView(editorView).setCancelable(false)
                .setPositiveButton(dialogTitleRes, new LiveUrlSaveListener(this, editorView, !isAdd, index))
                .setNegativeButton(android.R.string.cancel, new g_2(10, this))
                .setNeutralButton(R.string.scan, new DialogClickListener(this, 8, editorView)).create().show();
        // Locks the current orientation while the dialog is open, so a rotation does not recreate
        // the activity and drop the dialog with its unsaved input.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
