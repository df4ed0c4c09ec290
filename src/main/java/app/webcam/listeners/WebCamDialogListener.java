/*
 * One dialog-button listener for several WebCamActivity dialogs, with action choosing the
 * behaviour. Action 4 reopens the ONVIF login prefilled from OnvifRegistry.current, 3 opens the
 * ONVIF scanner for a result, and 2 re-runs the permission check. Action 1 opens the app's system
 * settings page, and any other value closes out like an accepted dialog.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;

import app.onvif.OnvifDevice;
import app.onvif.OnvifRegistry;
import app.webcam.AppUtils;
import com.gallalio.android.WebCam.Activities.OnvifScannerActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;

public final class WebCamDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final WebCamActivity activity;

    public WebCamDialogListener(WebCamActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final int action = this.action;
        final WebCamActivity activity = this.activity;
        switch (action) {
            case 4:
                OnvifDevice dev = OnvifRegistry.current;
                // Detached first, so the activity no longer receives this device's callbacks.
                dev.listener = null;
                // This needs a current device and an address in the host:port form built by
                // OnvifLoginListener. An address without ':' makes hp[1] throw.
                String[] hp = dev.address.split(":");
                dev = OnvifRegistry.current;
                String user = dev.user, passwd = dev.passwd;
                String host = hp[0];
                String port = hp[1];
                activity.showOnvifLoginDialog(host, port, user, passwd, true);
                break;
            case 3:
                activity.startActivityForResult(new Intent(activity, OnvifScannerActivity.class), 2);
                break;
            case 2:
                // The return value is not used here, unlike in the camera button's handler.
                activity.checkPermissions();
                break;
            case 1:
                Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                it.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(it);
                break;
            default:
                // These are the same closing steps as for accepted input in the login and stream
                // listeners.
                AppUtils.setDialogShowing(dialog, true);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
        }
    }
}
