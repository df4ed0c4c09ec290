/*
 * FTP upload settings screen: it wires the URL field, user and password fields and a "verify"
 * entry, then takes a URL returned by another activity. The URL preference, user preference and
 * password preference are handed together to the verify click listener. A successful result with
 * request code 3 carries the URL as EXTRA_TEXT and is written into the URL preference through
 * applyValue.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;

import androidx.emoji2.text.n_2;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import listeners.PrefChangeListener;
import app.onvif.Credentials;

public class FTPFragment extends CommonFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(com.gallalio.android.WebCamPro.R.xml.preferences_ftp, rootKey);

        final Context context = getContext();
        if (context == null) return;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // QrInputPreference exposes its input type, single-line flag and listener as plain fields,
        // so they are set directly rather than through the XML.
        final QrInputPreference pref = findPreference("ftp_url");
        // The URL entry is a single-line URI text field.
        pref.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        pref.singleLine = true;
        pref.setSummary(sharedPref.getString("ftp_url", "ftp://"));
        pref.setOnPreferenceChangeListener(new n_2(context, 1));
        // The listener is built with this fragment and the context.
        pref.listener = new PrefChangeListener(this, context, 15, false);

        EditTextPreference editTextPreference = findPreference("ftp_user");
        editTextPreference.setSummary(sharedPref.getString("ftp_user", ""));
        editTextPreference.setOnPreferenceChangeListener(textValidator);
        editTextPreference.setOnBindEditTextListener(trimmingConverter);

        EditTextPreference passwordPreference = findPreference("ftp_password");
        // The password gets no summary, so its value is never displayed on the screen.
        passwordPreference.setOnBindEditTextListener(passwordSummaryProvider);

        Preference verifyPref = findPreference("verify_ftp_server");
        // The verify listener receives the three preference objects themselves, not copies of
        // their values.
        verifyPref.setOnPreferenceClickListener(new Credentials(context, pref, editTextPreference, passwordPreference));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives after the fragment has detached is dropped.
        if (getContext() == null) return;

        // Only a successful result for request 3 is handled; other results leave
        // the URL unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            String url = data.getStringExtra(Intent.EXTRA_TEXT);
            // A missing or empty text extra leaves the stored URL as it was.
            if (!TextUtils.isEmpty(url)) {
                QrInputPreference pref = findPreference("ftp_url");
                pref.applyValue(url);
            }
        }
    }
}
