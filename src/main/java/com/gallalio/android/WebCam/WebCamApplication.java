/*
 * Application object on MultiDexApplication holding one settingsStore, created with the
 * application, and an appState reference.
 */
package com.gallalio.android.WebCam;

import androidx.multidex.MultiDexApplication;

import com.gallalio.android.WebCam.PrefFragment.OneDriveAuthCallback;

import v4.OneDriveClient;

public class WebCamApplication extends MultiDexApplication {
    public static final int DEFAULT_MODE = 0;

    public final OneDriveAuthCallback settingsStore = new OneDriveAuthCallback(this);

    public OneDriveClient appState;
}
