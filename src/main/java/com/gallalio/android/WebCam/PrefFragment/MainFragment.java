/*
 * Main settings screen: it loads the top-level XML, seeds summaries from the default shared
 * preferences and attaches listeners to each entry. It also drives the OneDrive login. The
 * application's appState is either null or a OneDriveClient, and that decides the entry title and
 * whether a login or a drive load runs on the client's executor; the entry is disabled while that
 * work is queued. Static helpers derive a default ".local" host name and page title from device
 * settings. onResume, and creation itself, turn the start-on-boot switch off when the overlay
 * permission is missing on Android 10 or later. A folder-picker result with request code 100
 * persists the folder grant and its URI.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.widget.w;
import androidx.emoji2.text.n_2;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import actions.ActionHub;
import listeners.PrefChangeListener;
import v4.OneDriveClient;
import cloud.DriveRequest;
import cloud.DriveResource;
import color.ColorPrefChangeListener;
import app.input.ViewHelper;
import app.onvif.Credentials;
import app.onvif.StringUtils;
import request.Request;
import throttle.Throttle;
import watermark.MSAAuthenticator;
import app.webcam.AppUtils;
import app.webcam.RunnableTask;

import com.gallalio.android.WebCam.WebCamApplication;
import com.gallalio.android.common.about.AboutActivity;


import java.lang.ref.WeakReference;
import java.net.IDN;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class MainFragment extends CommonFragment {
    /**
     * Passed to the login task in ensureOneDriveLoggedIn, so the task can report back to this
     * screen.
     */
    public final OneDriveAuthCallback loginCallback = new OneDriveAuthCallback(this);
    /**
     * Passed to the drive request task in loadOneDriveDrive.
     */
    public final Throttle taskRunner;
    /**
     * Set in onCreatePreferences; the OneDrive methods dereference it, so they need that method to
     * have run with an activity.
     */
    public WebCamApplication webCamApplication;
    public Preference oneDrivePreference;

    public MainFragment() {
        // The drive request callback holds this screen weakly, so it can enable the entry again.
        taskRunner = new Throttle(10, new WeakReference<>(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        TwoStatePreference overlayPermissionPref = findPreference("Start_on_boot");
        FragmentActivity activity = getActivity();
        if (overlayPermissionPref.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity != null) {
            overlayPermissionPref.setChecked(Settings.canDrawOverlays(activity));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Returning early before setPreferencesFromResource leaves the screen empty when there is
        // no activity.
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        // The cast requires the application class to be WebCamApplication, or it throws
        // ClassCastException.
        webCamApplication = (WebCamApplication) activity.getApplication();

        setPreferencesFromResource(com.gallalio.android.WebCamPro.R.xml.preferences_main, rootKey);

        final Context context = getContext();
        if (context == null) return;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Preference pref = findPreference("app_about");
        // The title is the about string, a space, then the version name in parentheses.
        String aboutContent = getResources().getString(com.gallalio.android.WebCamPro.R.string.about) + " ("
                + AboutActivity.getVersionName(context) + ")";
        if (!TextUtils.equals(aboutContent, pref.getTitle())) {
            pref.setTitle(aboutContent);
        }
        pref.setOnPreferenceClickListener(new n_2(context, 3));

        oneDrivePreference = findPreference("login_onedrive");
        // A null appState means no OneDrive session, so the entry reads as login; otherwise it
        // reads as logout.
        int titleRes = webCamApplication.appState == null ? com.gallalio.android.WebCamPro.R.string.login_onedrive
                : com.gallalio.android.WebCamPro.R.string.logout_onedrive;
        CharSequence title = oneDrivePreference.getContext().getString(titleRes);
        if (!TextUtils.equals(title, oneDrivePreference.getTitle())) {
            oneDrivePreference.setTitle(title);
        }
        oneDrivePreference.setOnPreferenceClickListener(new PreferenceClickListener(this, context, 0));
        // A stored login flag restores the session as soon as the screen is built, which disables
        // the entry until the work completes.
        if (sharedPref.getBoolean("is_onedrive_login", false)) {
            ensureOneDriveLoggedIn();
        }

        ListPreference listPreference = findPreference("camera_api");
        listPreference.setOnPreferenceChangeListener(listChangeListener);
        listPreference.setSummary(listPreference.getEntry());

        final SeekBarPreference pipSizePref = findPreference("pip_size");
        final SeekBarPreference pipPaddingPref = findPreference("pip_padding");
        listPreference = findPreference("multi_cam_overlay");
        // The listener receives both seek bars along with the number 16.
        listPreference.setOnPreferenceChangeListener(new PrefChangeListener(pipSizePref, 16, pipPaddingPref));
        listPreference.setSummary(listPreference.getEntry());
        // The stored overlay value, as an int, must be below 9 for the size and padding bars to be
        // usable; with the default "0" both are enabled, and with "9" both are disabled.
        boolean state = AppUtils.parseIntOrDefault(0, sharedPref.getString("multi_cam_overlay", "0")) < 9;
        pipSizePref.setEnabled(state);
        pipPaddingPref.setEnabled(state);

        // The default "10" only fills the summary when no bitrate is stored.
        EditTextPreference editTextPreference = findPreference("bitrate");
        editTextPreference.setSummary(sharedPref.getString("bitrate", "10"));
        editTextPreference.setOnPreferenceChangeListener(numericValidator);
        editTextPreference.setOnBindEditTextListener(bitrateConverter);

        listPreference = findPreference("mp4_format");
        // All five container formats share the one formatChangeListener that was built with this
        // fragment.
        listPreference.setOnPreferenceChangeListener(formatChangeListener);
        listPreference.setSummary(listPreference.getEntry());

        listPreference = findPreference("rtsp_format");
        listPreference.setOnPreferenceChangeListener(formatChangeListener);
        listPreference.setSummary(listPreference.getEntry());

        listPreference = findPreference("srt_format");
        listPreference.setOnPreferenceChangeListener(formatChangeListener);
        listPreference.setSummary(listPreference.getEntry());

        listPreference = findPreference("flv_format");
        listPreference.setOnPreferenceChangeListener(formatChangeListener);
        listPreference.setSummary(listPreference.getEntry());

        listPreference = findPreference("rtmp_format");
        listPreference.setOnPreferenceChangeListener(formatChangeListener);
        listPreference.setSummary(listPreference.getEntry());

        editTextPreference = findPreference("Port");
        // The HTTP port and RTSP port show 8081 and 8554 in their summaries until a value is
        // stored.
        editTextPreference.setSummary(sharedPref.getString("Port", "8081"));
        editTextPreference.setOnPreferenceChangeListener(numberValidator);
        editTextPreference.setOnBindEditTextListener(portValidator);

        editTextPreference = findPreference("RtspPort");
        editTextPreference.setSummary(sharedPref.getString("RtspPort", "8554"));
        editTextPreference.setOnPreferenceChangeListener(numberValidator);
        editTextPreference.setOnBindEditTextListener(portValidator);

        editTextPreference = findPreference("User");
        // The summary shows "admin" when no user name is stored.
        editTextPreference.setSummary(sharedPref.getString("User", "admin"));
        editTextPreference.setOnPreferenceChangeListener(textValidator);
        editTextPreference.setOnBindEditTextListener(trimmingConverter);

        editTextPreference = findPreference("Password");
        // The password gets no summary, so it is not shown.
        editTextPreference.setOnBindEditTextListener(passwordSummaryProvider);

        editTextPreference = findPreference("hostname");
        String hostname = editTextPreference.getText();
        String hostnameSummary;
        // An empty host name shows the derived default. Other text is shown together with its
        // toLocalHostname form, for example "My Cam" alongside "my-cam.local".
        if (TextUtils.isEmpty(hostname)) {
            hostnameSummary = getDefaultHostname(context);
        } else hostnameSummary = StringUtils.newBuilder2(hostname, " => ").append(toLocalHostname(hostname)).toString();
        editTextPreference.setSummary(hostnameSummary);
        // The host name field gets its own ColorPrefChangeListener instance, not one of the shared
        // ones.
        editTextPreference.setOnBindEditTextListener(new ColorPrefChangeListener(10));
        editTextPreference.setOnPreferenceChangeListener(new n_2(context, 4));

        editTextPreference = findPreference("PageTitle");
        String title2 = editTextPreference.getText();
        String title3;
        // An empty page title shows the default built from the device name or model.
        if (TextUtils.isEmpty(title2)) {
            title3 = getDefaultPageTitle(context);
        } else title3 = title2;
        editTextPreference.setSummary(title3);
        editTextPreference.setOnPreferenceChangeListener(new n_2(context, 5));
        editTextPreference.setOnBindEditTextListener(new n_2(context, 6));

        // Segment length and the motion space limit share the same change and bind listeners, with
        // "0" as the displayed default.
        editTextPreference = findPreference("each_segment_length");
        editTextPreference.setSummary(sharedPref.getString("each_segment_length", "0"));
        editTextPreference.setOnPreferenceChangeListener(segmentLengthValidator);
        editTextPreference.setOnBindEditTextListener(portValidator);

        editTextPreference = findPreference("space_limit_motion");
        editTextPreference.setSummary(sharedPref.getString("space_limit_motion", "0"));
        editTextPreference.setOnPreferenceChangeListener(segmentLengthValidator);
        editTextPreference.setOnBindEditTextListener(portValidator);

        final SwitchPreferenceCompat switchPreference = findPreference("save_to_sdcard");
        final Preference sdcardPathPreference = findPreference("sdcard_path");
        // The click listener receives the save-to-sdcard switch and the context.
        sdcardPathPreference.setOnPreferenceClickListener(new ActionHub(this, switchPreference, context, 9));
        // The hostname variable is reused here to hold the stored folder URI string.
        hostname = sharedPref.getString("sdcard_path_uri", "");
        // The folder summary is replaced only while a read and write grant for that exact URI is
        // still held and the location exists; otherwise the XML summary stays.
        if (hasPersistedSdcardPermission(context, hostname)) {
            sdcardPathPreference.setSummary(androidx.window.layout.a_2.b(context, Uri.parse(hostname)));
        }

        findPreference("rtmp_addr_mgr").setOnPreferenceClickListener(new PreferenceClickListener(this, context, 1));

        findPreference("get_usb_camera").setOnPreferenceClickListener(new PrefDelegateHost(this));

        final SwitchPreferenceCompat overlayPermissionPref = findPreference("Start_on_boot");
        // The same overlay check as in onResume runs at creation, so the switch never shows on
        // while the permission is missing.
        if (overlayPermissionPref.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overlayPermissionPref.setChecked(Settings.canDrawOverlays(activity));
        }
        overlayPermissionPref.setOnPreferenceChangeListener(new OverlayPermissionChangeListener(this, activity));

        Intent intent = activity.getIntent();
        if (intent != null) {
            String scrollToKey = intent.getStringExtra("_extra_scroll_to_key");
            // A launching intent may name a preference key to scroll to; a missing or empty key is
            // ignored.
            if (!TextUtils.isEmpty(scrollToKey)) {
                androidx.fragment.app.c_2 task = new androidx.fragment.app.c_2(this, 1, scrollToKey);
                // scrollToPreference itself defers the scroll until the list view exists
                task.run();
            }
        }
    }

    /**
     * With no client this does nothing and leaves the entry's enabled state alone.
     */
    public final void loadOneDriveDrive() {
        if (webCamApplication.appState == null) return;
        // Disabling the entry keeps a second tap from queuing another request while this one runs.
        oneDrivePreference.setEnabled(false);
        OneDriveClient appState = webCamApplication.appState;
        appState.provider.get();
        List list = java.util.Collections.unmodifiableList(new ArrayList<>());
        // The request targets the drive endpoint with an empty, unmodifiable list and
        // DriveResource as the result type.
        Request request = new DriveRequest("https://api.onedrive.com/v1.0/drive", appState, list, DriveResource.class);
        request.method = 1;
        Credentials credentials = appState.httpProvider;
        ActionHub executors = appState.executors;
        RunnableTask task = new RunnableTask(credentials, request, taskRunner, 9);
        // Run the drive request on the client's executor
        ThreadPoolExecutor executor = (ThreadPoolExecutor) executors.executor;
        executor.getActiveCount();
        // The task runs on the client's own executor, so the request never runs on the main
        // thread.
        executor.execute(task);
    }

    /**
     * This is the entry point for the stored-login path. An existing client goes straight to the
     * drive load; otherwise a new client is configured and a login task is queued.
     */
    public final void ensureOneDriveLoggedIn() {
        // The entry is disabled before either branch, so it stays off until the queued work
        // finishes.
        oneDrivePreference.setEnabled(false);
        if (webCamApplication.appState != null) {
            loadOneDriveDrive();
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        ViewHelper viewHelper = new ViewHelper(1);
        MSAAuthenticator options = new MSAAuthenticator();
        w w1 = new w();
        w1.a = options;
        w1.c();
        viewHelper.configure(w1);
        OneDriveClient appState = (OneDriveClient) viewHelper.delegate;
        // The new client is validated before any task is queued on its executor.
        appState.validate();
        ActionHub executors = appState.executors;
        // The login task gets the activity and loginCallback, so the result comes back through
        // that callback.
        RunnableTask task = new RunnableTask(viewHelper, activity, loginCallback, 8);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) executors.executor;
        executor.getActiveCount();
        executor.execute(task);
    }

    /**
     * The device name from global settings is preferred and passed through toLocalHostname. When
     * it is empty, the hex Android ID is packed into bytes, Base64-encoded and reduced to
     * lowercase letters and digits, then ".local" is appended.
     */
    public static String getDefaultHostname(Context context) {
        String hostname = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (!TextUtils.isEmpty(hostname)) return toLocalHostname(hostname);
        hostname = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Turn the hex Android ID into a shorter alphanumeric name
        try {
            // An odd-length ID gets a trailing "0" so every hex pair is complete; for example,
            // "abc" becomes "abc0".
            if ((hostname.length() & 1) != 0) {
                hostname = hostname.concat("0");
            }
            char[] chars = hostname.toCharArray();
            int length = chars.length;
            if ((length & 1) != 0) {
                throw new Exception("Odd number of characters.");
            }
            byte[] bytes = new byte[length >> 1];
            int i = 0;
            int j = 0;
            while (i < length) {
                // Two hex characters form one byte, high nibble first; for example, "0a1b" gives
                // the bytes 0x0a and 0x1b.
                int value = Character.digit(chars[i], 16) << 4 | Character.digit(chars[i + 1], 16);
                i += 2;
                bytes[j] = (byte) (value & 0xff);
                j++;
            }
            // Continuing the example, the bytes 0x0a and 0x1b encode to "Chs", which becomes
            // "chs", so the name is "chs.local". The filter also removes '+', '/' and the line
            // break that Base64 appends when NO_WRAP is not set.
            hostname = Base64.encodeToString(bytes, Base64.NO_PADDING).replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
        } catch (Throwable e) {
        }
        hostname = StringUtils.concat2(hostname, ".local");
        return hostname;
    }

    /**
     * The device name fills the live_video format string; when that name is empty, Build.MODEL is
     * used instead.
     */
    public static String getDefaultPageTitle(Context context) {
        String hostname = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return context.getString(com.gallalio.android.WebCamPro.R.string.live_video,
                TextUtils.isEmpty(hostname) ? Build.MODEL : hostname);
    }

    /**
     * The name is converted with IDN.toASCII, the first "xn--" prefix is removed, and the result
     * is trimmed, has each run of whitespace replaced by a hyphen and is lowercased. ".local" is
     * added only if the name does not already end with it. For example, "My Cam" becomes
     * "my-cam.local" and "Café" becomes "caf-dma.local".
     */
    public static String toLocalHostname(String hostname) {
        try {
            hostname = IDN.toASCII(hostname).replaceFirst("xn--", "").trim().replaceAll("\\s+", "-").toLowerCase();
            if (!hostname.endsWith(".local")) {
                hostname = hostname.concat(".local");
            }
            return hostname;
        } catch (Exception e) {
            // Input that IDN rejects, such as an overlong label, gives an empty string rather than
            // an exception.
            return "";
        }
    }

    /**
     * It looks through the app's persisted grants for one whose URI string is equal to the given
     * one. The first match that has both read and write access decides the result through
     * uriExists; matches lacking either access are skipped, and no match gives false.
     */
    public static boolean hasPersistedSdcardPermission(Context context, String uriString) {
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            Uri uri = permission.getUri();
            if (uri.toString().equals(uriString) && permission.isReadPermission() && permission.isWritePermission()) {
                return AppUtils.uriExists(context, uri);
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Context context = getContext();
        if (context == null) return;

        // Only a successful result with code 100 is handled; other codes and cancelled results
        // change nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            final Uri uri = data.getData();
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null) {
                if (uri != null) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    // The grant is taken only when no matching read and write grant with an
                    // existing location is already held, so repeated picks of the same folder do
                    // not take it again.
                    if (!hasPersistedSdcardPermission(context, uri.toString())) {
                        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("sdcard_path_uri", uri.toString());
                    // commit writes the change synchronously, so the stored URI is saved before
                    // the summary is updated.
                    editor.commit();
                    String path = androidx.window.layout.a_2.b(context, uri);
                    Preference prePref = findPreference("sdcard_path");
                    prePref.setSummary(path);
                }
            }
        }
    }
}
