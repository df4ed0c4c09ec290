/*
 * Carries out the choice made in the server screen's dialogs, with the action fixed at
 * construction. Actions 0 to 6 each make one call on the activity: entering picture-in-picture,
 * starting motion detection, asking for storage or location permission, opening settings, turning
 * off the location prompt, or finishing the activity. Any other action treats which as an index
 * into the camera list and switches cameras. Only that last path dismisses the dialog itself.
 */
package app.webcam.listeners;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCam.Activities.SettingsActivity;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public final class ServerDialogClickListener implements DialogInterface.OnClickListener {
    public final BaseServerActivity activity;
    public final int action;

    public ServerDialogClickListener(BaseServerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final BaseServerActivity baseServerActivity = this.activity;
        switch (this.action) {
            case 0:
                baseServerActivity.enterPip();
                return;
            case 1:
                baseServerActivity.startMotionDetection();
                return;
            case 2:
                // Request code 300 lets the permission result callback tell this request apart
                // from the location request (301).
                ActivityCompat.requestPermissions(baseServerActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                return;
            case 3:
                baseServerActivity.startActivity(new Intent(baseServerActivity, SettingsActivity.class));
                return;
            case 4:
                ActivityCompat.requestPermissions(baseServerActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 301);
                return;
            case 5:
                final SharedPreferences.Editor edit = baseServerActivity.preferences.edit();
                // Writing false here stores the choice so the location prompt is not shown again.
                edit.putBoolean("show_location_permission_ssid", false);
                edit.commit();
                return;
            case 6:
                baseServerActivity.finish();
                return;

            default:
                // switch to the chosen camera
                ServerNgActivity serverNgActivity = (ServerNgActivity) baseServerActivity;
                ArrayList<CameraEntry> cameras = serverNgActivity.cameraList;
                try {
                    // Cameras are compared by the toString of the entry. If the chosen camera is
                    // already active, or motion detection is running, nothing changes, but the
                    // finally block still closes the dialog.
                    if (!serverNgActivity.camera2Key.equals(cameras.get(which).toString()) && !serverNgActivity.isMotionActive()) {
                        serverNgActivity.camera2Key = cameras.get(which).toString();
                        serverNgActivity.restartAll();
                        // After the restart, stopMediaIfUnused runs, as it does after a resolution
                        // change.
                        serverNgActivity.stopMediaIfUnused();
                    }
                    return;
                } finally {
                    dialog.dismiss();
                }
        }
    }
}
