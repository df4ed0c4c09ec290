/*
 * Guards the start-on-boot switch. Turning it on with Android 10 or later and no overlay
 * permission opens a dialog that asks for the permission.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.AlertDialog;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.gallalio.android.WebCamPro.R;

public final class OverlayPermissionChangeListener implements Preference.OnPreferenceChangeListener {
    public final FragmentActivity activity;
    public final MainFragment fragment;

    public OverlayPermissionChangeListener(MainFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The change is accepted at once when turning the switch off, on versions below Q (API
        // 29), or when overlays are already allowed.
        if (!((Boolean) newValue) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(activity)) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false)
                .setTitle(R.string.start_on_boot)
                .setMessage(R.string.require_alert_permission)
                .setPositiveButton(android.R.string.ok, new androidx.preference.g_2(2, this))
                .setNegativeButton(android.R.string.cancel, (d, w) -> ((androidx.preference.TwoStatePreference) preference).setChecked(false))
                .create().show();
        // Returns true even while the permission is still missing; Cancel turns the switch off
        // again, and after the permission page onResume keeps it on only when granted.
        return true;
    }
}
