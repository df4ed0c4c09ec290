package com.gallalio.android.WebCam.Activities;

import app.onvif.ActivityListener;
import app.onvif.OnvifDevice;
import app.onvif.OnvifRequestTask;
import app.onvif.XmlCommand;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.ItemClickListener;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.u_2;
import com.gallalio.android.WebCam.BaseAppActivity;
import com.gallalio.android.WebCam.PrefFragment.DialogClickListener;
import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;
import com.gallalio.android.WebCamPro.R;

import app.webcam.AppUtils;
import app.webcam.listeners.ContextMenuListener;
import app.webcam.listeners.OnvifLoginListener;
import app.webcam.listeners.StreamEntry;
import app.webcam.listeners.StreamUrlSaveListener;
import app.webcam.listeners.WebCamButtonListener;
import app.webcam.listeners.WebCamDialogListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera list screen: the saved cameras (JSON objects {title, url, user, passwd, onvif}), opening
 * one in a viewer, adding, editing and deleting them, and starting this phone's own camera.
 */
public final class WebCamActivity extends BaseAppActivity implements ActivityListener {

    private static final String STREAM_LIST_PREF = "pref_stream_list";

    /**
     * Static, so the flag is shared by every instance and outlives a single activity.
     */
    public static boolean sInitialized;
    public SearchView searchView;
    public u_2 streamAdapter;
    public int selectedPosition;
    public final ArrayList items = new ArrayList();
    public final PrefDelegateHost prefHelper = new PrefDelegateHost(this);
    public Menu optionsMenu;
    /**
     * Weak references, so these holders do not keep their targets alive.
     */
    public WeakReference pendingViewRef;
    public WeakReference pendingDialogRef;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webcam);

        streamAdapter = new u_2(this, items);
        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(streamAdapter);
        listView.setOnItemClickListener(new ItemClickListener(5, this));
        listView.setOnCreateContextMenuListener(new ContextMenuListener(this, 1));

        findViewById(R.id.buttonCamera).setOnClickListener(new WebCamButtonListener(this, 0));
        findViewById(R.id.buttonAdd).setOnClickListener(new WebCamButtonListener(this, 1));
        findViewById(R.id.buttonOnvif).setOnClickListener(new WebCamButtonListener(this, 2));
        findViewById(R.id.buttonScan).setOnClickListener(new WebCamButtonListener(this, 3));

        showStreams(loadStreams());
        handleLaunchIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
        handleLaunchIntent(newIntent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The list is read again, so entries saved while this screen was hidden show up; the
        // current search text is applied to the new list.
        showStreams(loadStreams());
        if (searchView != null) {
            streamAdapter.getFilter().filter(searchView.getQuery());
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        switch (requestCode) {
            case 1: {
                // A scanned share code is the JSON {title, url, user, password}; plain text is
                // taken as the URL. The stream dialog opens filled in, to be checked and saved.
                String text = data.getStringExtra(Intent.EXTRA_TEXT);
                if (TextUtils.isEmpty(text)) return;
                String title = "", url = text, user = "", passwd = "";
                try {
                    JSONObject obj = new JSONObject(text);
                    title = obj.optString("title", "");
                    url = obj.optString("url", "");
                    user = obj.optString("user", "");
                    passwd = obj.optString("password", "");
                } catch (JSONException ignored) {
                }
                showStreamDialog(-1, title, url, user, passwd, "");
                break;
            }
            case 2: {
                // A device picked in the ONVIF scanner fills host and port of the login dialog.
                String address = data.getStringExtra("url");
                if (TextUtils.isEmpty(address)) return;
                Uri uri = Uri.parse(address);
                String host = uri.getHost() != null ? uri.getHost() : "";
                int port = uri.getPort();
                if (port <= 0) port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
                showOnvifLoginDialog(host, Integer.toString(port), "", "", true);
                break;
            }
            case 3: {
                // Scanned text goes into the input box that had the focus when scan was pressed.
                String text = data.getStringExtra(Intent.EXTRA_TEXT);
                EditText target = (EditText) AppUtils.getWeakReferent(pendingDialogRef);
                if (target != null && text != null) {
                    target.setText(text);
                }
                break;
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200 && hasRequiredPermissions()) {
            launchCamera();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    private String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
        return new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
    }

    /**
     * True when the camera permissions are already granted; otherwise they are requested (code
     * 200) and the answer arrives in onRequestPermissionsResult.
     */
    public final boolean checkPermissions() {
        if (hasRequiredPermissions()) return true;
        ActivityCompat.requestPermissions(this, requiredPermissions(), 200);
        return false;
    }

    /**
     * Handles a launch intent: a start from the boot receiver starts the camera at once.
     */
    public final void handleLaunchIntent(Intent newIntent) {
        if (newIntent != null && newIntent.getBooleanExtra("_from_boot_receiver", false)) {
            if (checkPermissions()) launchCamera();
        }
    }

    /**
     * True when every permission the camera server needs is granted.
     */
    public final boolean hasRequiredPermissions() {
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * ONVIF login dialog: host, port, user and password. OK logs in, the neutral button opens the
     * network scanner when withScan is set.
     */
    @Override
    public final void showOnvifLoginDialog(final String host, final String port, final String user, final String passwd, final boolean withScan) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_onvif_login, null);
        EditText hostEdit = view.findViewById(R.id.editTextHost);
        EditText portEdit = view.findViewById(R.id.editTextPort);
        EditText userEdit = view.findViewById(R.id.editTextUser);
        EditText passwdEdit = view.findViewById(R.id.editTextPasswd);
        hostEdit.setText(host);
        portEdit.setText(port);
        userEdit.setText(user);
        passwdEdit.setText(passwd);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.onvif)
                .setView(view).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new OnvifLoginListener(this, hostEdit, portEdit, userEdit, passwdEdit))
                .setNegativeButton(android.R.string.cancel, new WebCamDialogListener(this, 0));
        if (withScan) {
            builder.setNeutralButton(R.string.scan, new WebCamDialogListener(this, 3));
        }
        builder.create().show();
        // The orientation stays locked while the dialog is open; its buttons unlock it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo == null) return super.onContextItemSelected(item);
        // The menu position counts the visible (filtered) rows; the stored list is indexed by the
        // entry's place among all entries.
        final StreamEntry entry = streamAdapter.getEntry(menuInfo.position);
        if (entry == null) return true;
        final int index = streamAdapter.b.indexOf(entry);
        selectedPosition = index;
        switch (item.getItemId()) {
            case R.id.item_edit:
                showStreamDialog(index, entry.title, entry.url, entry.user, entry.passwd, entry.onvif);
                return true;
            case R.id.item_del:
                new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(getString(R.string.del_prompt, entry.title))
                        .setPositiveButton(R.string.delete, new DialogClickListener(this, 10,
                                new AdapterView.AdapterContextMenuInfo(menuInfo.targetView, index, menuInfo.id)))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            case R.id.item_onvif_options:
                OnvifDevice device = new OnvifDevice(entry.onvif, entry.user, entry.passwd);
                device.listener = this;
                new OnvifRequestTask(1, device).execute(new XmlCommand(OnvifRequestTask.GET_SERVICES, 1, 1));
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_main, menu);
        searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
        // prefHelper filters the list as the query changes.
        searchView.setOnQueryTextListener(prefHelper);
        optionsMenu = menu;
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the entries from the stored JSON list; the adapter shows them through the filter.
     */
    public final void showStreams(final JSONArray array) {
        items.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            StreamEntry entry = new StreamEntry();
            entry.title = obj.optString("title", "");
            entry.url = obj.optString("url", "");
            entry.user = obj.optString("user", "");
            entry.passwd = obj.optString("passwd", "");
            entry.onvif = obj.optString("onvif", "");
            items.add(entry);
        }
        streamAdapter.c = streamAdapter.b;
        CharSequence query = searchView != null ? searchView.getQuery() : null;
        if (!TextUtils.isEmpty(query)) {
            streamAdapter.getFilter().filter(query);
        }
        streamAdapter.notifyDataSetChanged();
    }

    /**
     * Stream dialog: index -1 adds a new entry, any other index replaces the stored entry there.
     * The neutral button scans a QR code into the focused input box.
     */
    @Override
    public final void showStreamDialog(final int index, final String title, final String url, final String user, final String passwd, final String onvif) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_stream, null);
        EditText titleEdit = view.findViewById(R.id.editTextTitle);
        EditText urlEdit = view.findViewById(R.id.editTextUrl);
        EditText userEdit = view.findViewById(R.id.editTextUser);
        EditText passwdEdit = view.findViewById(R.id.editTextPasswd);
        titleEdit.setText(title);
        urlEdit.setText(url);
        userEdit.setText(user);
        passwdEdit.setText(passwd);
        int titleRes = index < 0 ? R.string.add : R.string.edit;
        new AlertDialog.Builder(this).setTitle(titleRes).setView(view).setCancelable(false)
                .setPositiveButton(titleRes, new StreamUrlSaveListener(this, titleEdit, urlEdit, userEdit, passwdEdit, onvif, index))
                .setNegativeButton(android.R.string.cancel, new WebCamDialogListener(this, 0))
                .setNeutralButton(R.string.scan, new DialogClickListener(this, 11, view)).create().show();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * A missing or unparsable stored list gives an empty array.
     */
    public final JSONArray loadStreams() {
        SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
        try {
            return new JSONArray(prefs.getString(STREAM_LIST_PREF, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public final void saveStreams(final JSONArray array) {
        // Written at once, so the list survives the process being killed right after.
        getSharedPreferences("pref", MODE_PRIVATE).edit().putString(STREAM_LIST_PREF, array.toString()).commit();
    }

    /**
     * Starts this phone's camera server.
     */
    public final void launchCamera() {
        startActivity(new Intent(this, getServerActivityClass()));
    }

    /**
     * The server screen for the camera API chosen in the settings: "1" is the legacy Camera API,
     * anything else Camera2.
     */
    public final Class getServerActivityClass() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if ("1".equals(prefs.getString("camera_api", "2"))) {
            return ServerActivity.class;
        }
        return ServerNgActivity.class;
    }

    /**
     * Appends an entry to the stored list and shows the new list.
     */
    public static void addStream(WebCamActivity activity, JSONObject jsonObject) {
        JSONArray array = activity.loadStreams();
        array.put(jsonObject);
        activity.saveStreams(array);
        activity.showStreams(array);
    }

}
