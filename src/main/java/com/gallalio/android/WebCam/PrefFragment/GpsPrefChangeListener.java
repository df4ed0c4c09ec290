package com.gallalio.android.WebCam.PrefFragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

/**
 * Turning the GPS overlay on asks for the location permission (request 200) when it is missing;
 * VideoOverlayFragment turns the switch off again if it is denied.
 */
public final class GpsPrefChangeListener implements Preference.OnPreferenceChangeListener {
    public final VideoOverlayFragment fragment;

    public GpsPrefChangeListener(VideoOverlayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final Context context = fragment.getContext();
        if ((Boolean) newValue && context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }
        return true;
    }
}
