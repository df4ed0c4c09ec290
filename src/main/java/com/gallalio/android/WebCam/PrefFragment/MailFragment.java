/*
 * Mail notification settings screen: it loads its preference XML, shows the stored port, address,
 * server and user as summaries, and attaches the shared listeners from CommonFragment. The port
 * uses the same number listener pair as the port fields on the main screen. The address uses a
 * different bind listener from the server and user, and the password shows no summary.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.emoji2.text.n_2;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public class MailFragment extends CommonFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(com.gallalio.android.WebCamPro.R.xml.preferences_mail, rootKey);

        final Context context = getContext();
        // Without a context the screen keeps its XML state and gets no summaries or listeners.
        if (context == null) return;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        EditTextPreference editTextPreference = findPreference("mail_smtp_server_port");
        // The summary falls back to "25" when no port is stored; that value is not saved.
        editTextPreference.setSummary(sharedPref.getString("mail_smtp_server_port", "25"));
        editTextPreference.setOnPreferenceChangeListener(numberValidator);
        editTextPreference.setOnBindEditTextListener(portValidator);

        editTextPreference = findPreference("mail_address");
        editTextPreference.setSummary(sharedPref.getString("mail_address", ""));
        editTextPreference.setOnPreferenceChangeListener(textValidator);
        // The address field gets summaryUpdater on bind, while the server and user fields below
        // get trimmingConverter.
        editTextPreference.setOnBindEditTextListener(summaryUpdater);

        editTextPreference = findPreference("mail_smtp_server");
        editTextPreference.setSummary(sharedPref.getString("mail_smtp_server", ""));
        editTextPreference.setOnPreferenceChangeListener(textValidator);
        editTextPreference.setOnBindEditTextListener(trimmingConverter);

        editTextPreference = findPreference("mail_smtp_user");
        editTextPreference.setSummary(sharedPref.getString("mail_smtp_user", ""));
        editTextPreference.setOnPreferenceChangeListener(textValidator);
        editTextPreference.setOnBindEditTextListener(trimmingConverter);

        editTextPreference = findPreference("mail_smtp_password");
        // Only a bind listener is set on the password, and no summary, so the saved password stays
        // hidden.
        editTextPreference.setOnBindEditTextListener(passwordSummaryProvider);

        Preference verifyPref = findPreference("verify_smtp_settings");
        verifyPref.setOnPreferenceClickListener(new n_2(context, 2));
    }
}
