package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.emoji2.text.n_2;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public class MailFragment extends CommonFragment {
    @Override
    public final void X(String rootKey) {
        Y(com.gallalio.android.WebCamPro.R.xml.preferences_mail, rootKey);

        final Context context = o();
        if (context == null) return;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        EditTextPreference editTextPreference = d("mail_smtp_server_port");
        // The port summary defaults to "25" when nothing is stored.
        editTextPreference.B(sharedPref.getString("mail_smtp_server_port", "25"));
        editTextPreference.e_2 = numberValidator;
        editTextPreference.U = portValidator;

        editTextPreference = d("mail_address");
        editTextPreference.B(sharedPref.getString("mail_address", ""));
        editTextPreference.e_2 = textValidator;
        editTextPreference.U = summaryUpdater;

        editTextPreference = d("mail_smtp_server");
        editTextPreference.B(sharedPref.getString("mail_smtp_server", ""));
        editTextPreference.e_2 = textValidator;
        editTextPreference.U = trimmingConverter;

        editTextPreference = d("mail_smtp_user");
        editTextPreference.B(sharedPref.getString("mail_smtp_user", ""));
        editTextPreference.e_2 = textValidator;
        editTextPreference.U = trimmingConverter;

        editTextPreference = d("mail_smtp_password");
        // The password gets only a summary provider and no seeded summary, so the stored value is
        // never written into the summary.
        editTextPreference.U = passwordSummaryProvider;

        Preference verifyPref = d("verify_smtp_settings");
        verifyPref.f = new n_2(context, 2);
    }
}
