/*
 * Handles a dialog button by the which code fixed at construction: 0 opens SettingsActivity, 1
 * opens the system's application details page for this package, and any other value asks for write
 * access to external storage.
 */
package app.webcam.listeners;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;
import com.gallalio.android.WebCam.Activities.SettingsActivity;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final BaseVideoActivity activity;

    public SettingsDialogClickListener(BaseVideoActivity activity, int v) {
        this.which = v;
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // startActivity is available on Context, so the plain type suffices here; the permission
        // request below needs the Activity field itself.
        Context activity = this.activity;
        switch (which) {
            case 0: {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            }
            case 1: {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                break;
            }
            default: {
                // The user's answer comes back to the activity's permission callback under request
                // code 300.
                androidx.core.app.ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                break;
            }
        }
    }
}
