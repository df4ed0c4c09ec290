/*
 * Handles a choice in a list dialog, where the clicked index picks an element of the options
 * object. Mode 0 passes the chosen string, with the server's name and credentials, to the share
 * dialog. Any other mode saves the chosen camera2 frame-rate range and applies it to the running
 * preview.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.widget.Button;

import app.webcam.AppUtils;
import app.webcam.SortComparator;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.ServerNgActivity;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BaseServerActivity activity;
    public final Object options;
    public final Object target;

    public DialogClickListener(BaseServerActivity activity, Object options, Object target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.options = options;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int currentMode = this.mode;
        Object targetObject = this.target;
        Object optionsObject = this.options;
        switch (currentMode) {
            case 0:
                // Here options is the list of strings shown in the dialog, and target is the
                // button handed on to the share callback.
                ArrayList items = (ArrayList) optionsObject;
                Button button = (Button) targetObject;
                BaseServerActivity baseServerActivity = this.activity;
                AppUtils.showShareDialog(baseServerActivity, baseServerActivity.server.serverName, (String) items.get(i), baseServerActivity.server.username, baseServerActivity.server.password, new androidx.preference.g_2(8, button));
                return;
            default:
                ServerNgActivity activity = (ServerNgActivity) this.activity;
                Range[] ranges = (Range[]) optionsObject;
                Range current = (Range) targetObject;
                SortComparator sortComparator = ServerNgActivity.sizeComparator;
                try {
                    Range selected = ranges[i];
                    // The range is saved first, so it is remembered for the next camera start even
                    // if applying it now fails.
                    SharedPreferences.Editor edit = activity.preferences.edit();
                    edit.putInt("server_last_camera2_fps_lower", ((Integer) selected.getLower()).intValue());
                    edit.putInt("server_last_camera2_fps_upper", ((Integer) selected.getUpper()).intValue());
                    edit.commit();
                    // The repeating request is replaced only when a session and a builder exist
                    // and the choice differs from the current range; choosing [15, 30] while [30,
                    // 30] runs sets the AE target range and restarts the repeating request with
                    // it.
                    if (!(activity.captureRequestBuilder == null || activity.captureSession == null || selected.equals(current))) {
                        activity.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selected);
                        CaptureRequest request = activity.captureRequestBuilder.build();
                        activity.captureSession.setRepeatingRequest(request, null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The dialog closes even when saving or applying throws.
                    dialogInterface.dismiss();
                }
                return;
        }
    }
}
