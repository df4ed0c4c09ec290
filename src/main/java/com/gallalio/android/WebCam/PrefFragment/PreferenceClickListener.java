/*
 * Handles clicks on two MainFragment preferences. Kind 0 signs in to OneDrive, or asks to sign out
 * when already signed in, and any other kind opens the live push list.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.WebCamApplication;
import com.gallalio.android.WebCamPro.R;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final int kind;
    public final MainFragment fragment;
    /**
     * This context is used to build both the logout dialog and the activity intent.
     */
    public final Context context;

    public PreferenceClickListener(MainFragment fragment, Context context, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0:
                WebCamApplication app = fragment.webCamApplication;
                // With no application object the click does nothing, but it is still reported as
                // handled.
                if (app != null) {
                    // A non-null appState, set by OneDriveAuthCallback on success, means a user is
                    // signed in, so a logout confirmation is shown.
                    if (app.appState != null) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.logout_onedrive)
                                .setMessage(R.string.logout_onedrive_prompt)
                                .setPositiveButton(android.R.string.yes, new androidx.preference.g_2(3, this))
                                .setNegativeButton(android.R.string.no, null)
                                .create().show();
                    } else {
                        fragment.ensureOneDriveLoggedIn();
                    }
                }
                return true;
            default:
                Intent intent = new Intent(context, LivePushListActivity.class);
                fragment.startActivity(intent);
                // Returns false after starting the activity, unlike kind 0, so the click is not
                // reported as handled.
                return false;
        }
    }
}
