/*
 * Encoder settings screen: it loads its preference XML, then shows stored values as summaries and
 * attaches the shared numeric listeners from CommonFragment to three bitrate fields and a list
 * listener to the hardware profile.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

public class EncoderFragment extends CommonFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(com.gallalio.android.WebCamPro.R.xml.preferences_encoder, rootKey);

        final Context context = getContext();
        // If the fragment is no longer attached there is no context, so the preferences stay as
        // loaded but get no summaries or listeners.
        if (context == null) return;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // findPreference returns null for a key missing from the XML, and the next line would then
        // throw.
        EditTextPreference editTextPreference = findPreference("server_bitrate");
        // The default "2" is used only for the summary text when nothing is stored yet; it is not
        // written back.
        editTextPreference.setSummary(sharedPref.getString("server_bitrate", "2"));
        // The three bitrate fields share one change listener and one bind listener instance.
        editTextPreference.setOnPreferenceChangeListener(numericValidator);
        editTextPreference.setOnBindEditTextListener(bitrateConverter);

        editTextPreference = findPreference("server_hevc_bitrate");
        editTextPreference.setSummary(sharedPref.getString("server_hevc_bitrate", "2"));
        editTextPreference.setOnPreferenceChangeListener(numericValidator);
        editTextPreference.setOnBindEditTextListener(bitrateConverter);

        editTextPreference = findPreference("server_av1_bitrate");
        editTextPreference.setSummary(sharedPref.getString("server_av1_bitrate", "2"));
        editTextPreference.setOnPreferenceChangeListener(numericValidator);
        editTextPreference.setOnBindEditTextListener(bitrateConverter);

        ListPreference listPreference = findPreference("hw_encoder_profile");
        listPreference.setOnPreferenceChangeListener(listChangeListener);
        // The summary is the display label of the current value. getEntry is null when the value
        // matches no entry.
        listPreference.setSummary(listPreference.getEntry());
    }
}
