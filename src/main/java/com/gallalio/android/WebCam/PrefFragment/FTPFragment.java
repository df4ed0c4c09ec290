package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.emoji2.text.n_2;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import bridges.PreferenceBridge;
import app.onvif.Credentials;

public class FTPFragment extends CommonFragment {
    @Override
    public final void X(String rootKey) {
        Y(com.gallalio.android.WebCamPro.R.xml.preferences_ftp, rootKey);

        final Context context = o();
        if (context == null) return;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        final QrInputPreference pref = d("ftp_url");
        // The URL entry is limited to 16 characters on a single line.
        pref.maxLength = 16;
        pref.singleLine = true;
        pref.B(sharedPref.getString("ftp_url", "ftp://"));
        pref.e_2 = new n_2(context, 1);
        pref.listener = new PreferenceBridge(this, context, 15, false);

        EditTextPreference editTextPreference = d("ftp_user");
        editTextPreference.B(sharedPref.getString("ftp_user", ""));
        editTextPreference.e_2 = textValidator;
        editTextPreference.U = trimmingConverter;

        EditTextPreference passwordPreference = d("ftp_password");
        passwordPreference.U = passwordSummaryProvider;

        Preference verifyPref = d("verify_ftp_server");
        // The verify action reads the URL, user and password preferences directly, so it sees
        // unsaved edits.
        verifyPref.f = new Credentials(context, pref, editTextPreference, passwordPreference);
    }

    @Override
    public final void y(int requestCode, int resultCode, Intent data) {
        if (o() == null) return;

        // Only a successful result (-1 is RESULT_OK) for request 3 is handled; other results leave
        // the URL unchanged.
        if (resultCode == -1 && requestCode == 3) {
            String url = data.getStringExtra(Intent.EXTRA_TEXT);
            // An empty or missing scanned text is ignored so the stored URL is not cleared.
            if (!TextUtils.isEmpty(url)) {
                QrInputPreference pref = d("ftp_url");
                pref.applyValue(url);
            }
        }
    }
}
