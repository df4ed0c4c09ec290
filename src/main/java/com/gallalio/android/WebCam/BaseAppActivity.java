/*
 * Base activity that starts a license check when created and shows a warning when a runtime
 * permission request is refused. onCreate builds a server-managed policy and a LicenseChecker and
 * calls checkAccess with licenseCallback, so the result arrives later through that callback, and
 * onDestroy gives the checker its teardown. Subclasses inherit both steps and the handling of
 * permission request code 200.
 */
package com.gallalio.android.WebCam;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.g_2;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;
import com.gallalio.android.WebCamPro.R;

import app.webcam.DialogDismissListener;

public abstract class BaseAppActivity extends AppCompatActivity {
    public PrefDelegateHost licenseCallback;
    public LicenseChecker licenseChecker;
    public ServerManagedPolicy serverPolicy;
    public static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device's ANDROID_ID, with the salt and package name, keys the policy's stored data
        // to this app on this device.
        final String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        licenseCallback = new PrefDelegateHost(this);

        this.serverPolicy = new ServerManagedPolicy(this, new AESObfuscator(salt,
                getPackageName(), androidId));

        this.licenseChecker = new LicenseChecker(this, this.serverPolicy,
                "YOUR_LICENSE_PUBLIC_KEY");

        // Asynchronous: the outcome goes to licenseCallback, nothing is returned here.
        this.licenseChecker.checkAccess(this.licenseCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the checker release what it holds; licenseChecker is set by onCreate, which runs
        // before this.
        this.licenseChecker.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 200) {
            // Stops at the shorter array, so an empty result, as from an interrupted request,
            // shows no dialog.
            for(int i = 0; i < Math.min(permissions.length, grantResults.length); ++ i) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setCancelable(false)
                            .setMessage(R.string.permission_denied)
                            .setPositiveButton(android.R.string.ok, new g_2(6, this))
                            .setNegativeButton(android.R.string.cancel, new DialogDismissListener(0)).create().show();
                    // Only the first refused permission produces a dialog; the remaining results
                    // are not checked.
                    break;
                }
            }
        }
    }
}
