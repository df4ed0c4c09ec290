/*
 * Applies the choice the user taps in a single-choice dialog to a server activity, with the mode
 * picking what is changed. Mode 0 stores a frame-rate range in preferences and restarts the
 * camera. Mode 1 sets a legacy camera resolution, and any other mode sets a resolution from a list
 * of android.util.Size. Each path casts the activity to the subclass it needs, and each path
 * closes the dialog in a finally block, even when it returns early.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Size;
import android.widget.Toast;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.ServerActivity;
import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCamPro.R;

import util.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    /**
     * Position of the entry that is already selected; tapping it again changes nothing except
     * closing the dialog.
     */
    public final int currentIndex;
    public final BaseServerActivity activity;
    /**
     * Entry type depends on mode: int[] ranges for 0, Camera.Size for 1, android.util.Size
     * otherwise.
     */
    public final List choices;
    public final int mode;


    public ChoiceClickListener(BaseServerActivity activity, int index, List choices, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.currentIndex = index;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final List choices = this.choices;
        final int currentIndex = this.currentIndex;
        final BaseServerActivity activity = this.activity;

        switch (this.mode) {
            case 0:
                // choose fps
                ServerActivity serverActivity = (ServerActivity) activity;
                try {
                    if (which != currentIndex) {
                        int lower, upper;
                        // The entry holds the lower bound at index 0 and the upper at 1. For
                        // example, with three ranges and currentIndex 1, tapping 2 stores that
                        // range and restarts, while tapping 1 only dismisses.
                        int[] fps = (int[]) choices.get(which);
                        lower = fps[0];
                        upper = fps[1];
                        SharedPreferences.Editor editor = serverActivity.preferences.edit();
                        editor.putInt("server_last_camera_fps_lower", lower);
                        editor.putInt("server_last_camera_fps_upper", upper);
                        // commit writes synchronously, so both values are stored before the camera
                        // is stopped and started again.
                        editor.commit();
                        serverActivity.stopCamera();
                        serverActivity.startCamera();
                    }
                } finally {
                    dialog.dismiss();
                }
                return;

            case 1:
                ServerActivity serverActivity1 = (ServerActivity) activity;
                try {
                    // Nothing changes while motion detection is active, and the return still runs
                    // the finally block, so the dialog closes.
                    if (which == currentIndex || serverActivity1.isMotionActive()) {
                        return;
                    }
                    // While clients are connected the resolution stays as it is; the toast
                    // explains why, and the dialog still closes.
                    if (serverActivity1.server.hasClients()) {
                        MessageUtils.show
                                (
                                        Toast.LENGTH_SHORT,
                                        serverActivity1,
                                        serverActivity1.getString(R.string.client_connected_cannot_control)
                                );
                        return;
                    }
                    serverActivity1.cameraWidth = ((Camera.Size) choices.get(which)).width;
                    serverActivity1.cameraHeight = ((Camera.Size) choices.get(which)).height;
                    serverActivity1.restartAll();
                    return;
                } finally {
                    dialog.dismiss();
                }
            default:
                // resolution
                ServerNgActivity serverNgActivity = (ServerNgActivity) activity;
                final ArrayList sizes = (ArrayList) choices;
                try {
                    if (which == currentIndex || serverNgActivity.isMotionActive()) {
                        return;
                    }
                    if (serverNgActivity.server.hasClients()) {
                        MessageUtils.show
                                (
                                        Toast.LENGTH_SHORT,
                                        serverNgActivity,
                                        serverNgActivity.getString(R.string.client_connected_cannot_control)
                                );
                        return;
                    }
                    serverNgActivity.cameraWidth = ((Size) sizes.get(which)).getWidth();
                    serverNgActivity.cameraHeight = ((Size) sizes.get(which)).getHeight();
                    serverNgActivity.restartAll();
                    // Only this path calls stopMediaIfUnused after the restart.
                    serverNgActivity.stopMediaIfUnused();
                    return;
                } finally {
                    dialog.dismiss();
                }
        }
    }
}
