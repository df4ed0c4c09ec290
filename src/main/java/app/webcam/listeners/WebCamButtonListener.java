/*
 * One click listener shared by several WebCamActivity buttons, with action choosing the button.
 * Action 0 launches the camera once the permission check passes, 1 opens an empty stream dialog,
 * and 2 opens an empty ONVIF login dialog. Any other value starts an external scanner.
 */
package app.webcam.listeners;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;

public final class WebCamButtonListener implements View.OnClickListener {
    public final int action;
    public final WebCamActivity activity;

    public WebCamButtonListener(WebCamActivity act, int action) {
        this.action = action;
        activity = act;
    }

    @Override
    public final void onClick(View v) {
        final int action = this.action;
        final WebCamActivity act = activity;
        switch (action) {
            case 1:
                act.showStreamDialog(-1, "", "", "","", "");
                break;
            case 2:
                act.showOnvifLoginDialog("", "", "", "", true);
                break;
            case 0:
                if (act.checkPermissions())
                    act.launchCamera();
                break;
            default:
                try {
                    Intent intent = new Intent("BarMaker.Scanner");
                    // Request code 1 keeps this result apart from OnvifScannerActivity's code 2 in
                    // WebCamDialogListener.
                    act.startActivityForResult(intent, 1);
                } catch (Exception e) {
                    // startActivityForResult throws when no app handles the scanner action, and
                    // this dialog then shows require_barmaker. Yes goes to g_2 with code 13, and
                    // no only closes the dialog.
                    new AlertDialog.Builder(act)
                            .setMessage(R.string.require_barmaker)
                            .setPositiveButton(android.R.string.yes, new androidx.preference.g_2(13, this))
                            .setNegativeButton(android.R.string.no, null)
                            .create()
                            .show();
                }
                break;
        }
    }
}
