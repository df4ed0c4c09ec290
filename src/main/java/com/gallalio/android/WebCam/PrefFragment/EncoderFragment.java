package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

public class EncoderFragment extends CommonFragment {
    @Override
    public final void X(String rootKey) {
        Y(com.gallalio.android.WebCamPro.R.xml.preferences_encoder, rootKey);

        final Context context = o();
        // Without a context the stored values cannot be read, so only the XML screen is loaded.
        if (context == null) return;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        EditTextPreference editTextPreference = d("server_bitrate");
        editTextPreference.B(sharedPref.getString("server_bitrate", "2"));
        editTextPreference.e_2 = numericValidator;
        editTextPreference.U = bitrateConverter;

        editTextPreference = d("server_hevc_bitrate");
        editTextPreference.B(sharedPref.getString("server_hevc_bitrate", "2"));
        editTextPreference.e_2 = numericValidator;
        editTextPreference.U = bitrateConverter;

        editTextPreference = d("server_av1_bitrate");
        editTextPreference.B(sharedPref.getString("server_av1_bitrate", "2"));
        editTextPreference.e_2 = numericValidator;
        editTextPreference.U = bitrateConverter;

        ListPreference listPreference = d("hw_encoder_profile");
        listPreference.e_2 = listChangeListener;
        // Seeds the summary with the current entry so it shows before any change.
        listPreference.B(listPreference.F());
    }
}
