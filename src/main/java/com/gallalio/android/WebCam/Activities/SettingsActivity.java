package com.gallalio.android.WebCam.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.WebCam.PrefFragment.MainFragment;
import com.gallalio.android.WebCamPro.R;

import app.webcam.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * Settings screen: hosts MainFragment, whose sub-screens replace it in the same container. The
 * intent extra "_extra_scroll_to_key" is read by MainFragment to scroll to that preference. Also
 * holds the save-folder and live-push helpers used by the server and viewer screens.
 */
public class SettingsActivity extends AppCompatActivity {
    // Plain-file save folder used when no folder was picked and scoped storage does not apply
    public static final String DEFAULT_SAVE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/IPCamera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the current screen and its back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new MainFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up leaves a sub-screen first, then the settings.
        if (getSupportFragmentManager().popBackStackImmediate()) return true;
        finish();
        return true;
    }

    /**
     * Creates the default save folder when missing and returns its path.
     */
    public static String ensureSaveDirectory() {
        final File dir = new File(DEFAULT_SAVE_DIR);
        if (!dir.exists()) dir.mkdirs();
        return DEFAULT_SAVE_DIR;
    }

    /**
     * Path of the plain-file storage for recordings (the default save folder).
     */
    public static String getStoragePath() {
        return ensureSaveDirectory();
    }

    /**
     * The picked folder when saving to it is on and its grant is still held; otherwise the default
     * folder, or null under scoped storage where files go to MediaStore instead.
     */
    public static DocumentFile getSaveFolder(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("save_to_sdcard", false)) {
            final String uri = prefs.getString("sdcard_path_uri", "");
            if (MainFragment.hasPersistedSdcardPermission(context, uri)) {
                return DocumentFile.fromTreeUri(context, Uri.parse(uri));
            }
        }
        if (AppUtils.requiresScopedStorage(context)) return null;
        return DocumentFile.fromFile(new File(ensureSaveDirectory()));
    }

    /**
     * The live push URLs checked in the address list ("live_push_urls"), empty when none.
     */
    public static ArrayList<String> getLivePushUrls(Context context) {
        final Set<String> urls = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("live_push_urls", null);
        return urls == null ? new ArrayList<String>() : new ArrayList<String>(urls);
    }
}
