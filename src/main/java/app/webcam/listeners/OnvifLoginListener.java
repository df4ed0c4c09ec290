/*
 * Handles the OK button of the ONVIF login dialog. It rejects input without a host or port.
 * Otherwise it creates an OnvifDevice for host:port with the entered credentials and publishes it
 * as OnvifRegistry.current, with the activity as its listener. It then sends a GetServices request
 * through OnvifRequestTask. WebCamDialogListener later reads that registry entry back to refill
 * the dialog.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import app.onvif.OnvifDevice;
import app.onvif.OnvifRegistry;
import app.onvif.OnvifRequestTask;
import app.onvif.StringUtils;
import app.onvif.XmlCommand;
import app.webcam.AppUtils;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;

public final class OnvifLoginListener implements DialogInterface.OnClickListener {
    public final WebCamActivity activity;
    public final EditText hostField;
    public final EditText portField;
    public final EditText userField;
    public final EditText passwordField;

    public OnvifLoginListener(WebCamActivity activity, EditText hostField,
                              EditText portField, EditText userField, EditText passwordField) {
        this.activity = activity;
        this.hostField = hostField;
        this.portField = portField;
        this.userField = userField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String host = hostField.getText().toString();
        String port = portField.getText().toString();
        String user = userField.getText().toString();
        String passwd = passwordField.getText().toString();
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            // Rejected input only passes false to setDialogShowing and leaves the orientation
            // unchanged. Accepted input passes true below.
            AppUtils.setDialogShowing(dialog, false);
            return;
        }
        // The address has the form host:port, so cam and 80 give cam:80. WebCamDialogListener
        // splits it on ':' to recover both parts.
        OnvifDevice onvifDevice = new OnvifDevice(StringUtils.concat3Plain(host, ":", port), user, passwd);
        OnvifRegistry.current = onvifDevice;
        final WebCamActivity act = activity;
        // Set before the request is sent, so the device's listener is in place when the task runs.
        onvifDevice.listener = act;
        String soap = "<GetServices xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><IncludeCapability>false</IncludeCapability></GetServices>";
        XmlCommand xmlCommand = new XmlCommand(soap, 1, 1);
        new OnvifRequestTask(0, onvifDevice).execute(xmlCommand);
        Toast.makeText(act, R.string.retrieving_onvif_camera, Toast.LENGTH_SHORT).show();
        AppUtils.setDialogShowing(dialog, true);
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
