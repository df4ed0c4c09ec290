/*
 * Receives the result of a OneDrive sign-in and records it in the application's appState and in
 * the "is_onedrive_login" preference. Kind 0, made from a MainFragment, also updates that
 * fragment's OneDrive preference entry; kind 1, made from the application, only updates the stored
 * state. The target is held weakly, so if it has been collected the result is dropped without any
 * change.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.Preference;

import com.gallalio.android.WebCam.WebCamApplication;
import com.gallalio.android.WebCamPro.R;

import callbacks.ResultCallback;
import client.ClientException;
import util.MessageUtils;
import v4.OneDriveClient;

import java.lang.ref.WeakReference;

public final class OneDriveAuthCallback implements ResultCallback {

    /**
     * A weak reference, so a pending sign-in does not keep a closed fragment or the application
     * alive.
     */
    public final WeakReference target;
    public final int kind;

    public OneDriveAuthCallback(MainFragment fragment) {
        this.kind = 0;
        target = new WeakReference<MainFragment>(fragment);
    }

    public OneDriveAuthCallback(WebCamApplication application) {
        this.kind = 1;
        target = new WeakReference<WebCamApplication>(application);
    }

    @Override
    public final void failure(ClientException error) {
        switch (kind) {
            case 0: {
                MainFragment fragment = (MainFragment) target.get();
                Context context = null;
                // The fragment must still exist and be attached (its context must be non-null);
                // otherwise even the login flag is left as it was.
                if (fragment != null && (context = fragment.getContext()) != null) {
                    Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // Clearing appState makes PreferenceClickListener treat the next click as a
                    // login instead of a logout.
                    fragment.webCamApplication.appState = null;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("is_onedrive_login", false);
                    editor.commit();

                    fragment.oneDrivePreference.setEnabled(true);
                    fragment.oneDrivePreference.setSummary(fragment.oneDrivePreference.getContext().getString(R.string.onedrive_summary));
                    Preference oneDrivePreference = fragment.oneDrivePreference;
                    String title = oneDrivePreference.getContext().getString(R.string.login_onedrive);
                    // setTitle is skipped when the title already matches, so the preference is not
                    // redrawn for nothing.
                    if (!TextUtils.equals(title, oneDrivePreference.getTitle())) {
                        oneDrivePreference.setTitle(title);
                    }
                }
                break;
            }
            // Kind 1 has no preference screen to update, so failure shows only a message.
            default: {
                WebCamApplication application = (WebCamApplication) target.get();
                if (application != null) {
                    MessageUtils.show(Toast.LENGTH_LONG, application, error.getLocalizedMessage());
                    application.appState = null;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
                    editor.putBoolean("is_onedrive_login", false);
                    editor.commit();
                }
                break;
            }
        }
    }

    @Override
    public final void success(Object obj) {
        switch (kind) {
            case 0: {
                OneDriveClient appState = (OneDriveClient) obj;
                MainFragment fragment = (MainFragment) target.get();
                if (fragment != null) {
                    Context context = fragment.getContext();
                    if (context != null) {
                        // The client is stored before loadOneDriveDrive runs, and the flag is
                        // committed before it too.
                        fragment.webCamApplication.appState = appState;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putBoolean("is_onedrive_login", true);
                        editor.commit();

                        fragment.loadOneDriveDrive();
                        fragment.oneDrivePreference.setEnabled(true);
                        Preference oneDrivePreference = fragment.oneDrivePreference;
                        String title = oneDrivePreference.getContext().getString(R.string.logout_onedrive);
                        if (!TextUtils.equals(title, oneDrivePreference.getTitle())) {
                            oneDrivePreference.setTitle(title);
                        }
                    }
                }
                break;
            }
            default: {
                OneDriveClient appState = (OneDriveClient) obj;
                WebCamApplication application = (WebCamApplication) target.get();
                if (application != null) {
                    application.appState = appState;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
                    editor.putBoolean("is_onedrive_login", true);
                    editor.commit();
                }
                break;
            }
        }
    }
}
