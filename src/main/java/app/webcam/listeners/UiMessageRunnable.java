/*
 * Shows VoiceSender's error feedback on the UI thread, where VoiceSender posts it with
 * runOnUiThread. Mode 0 is a long toast for a camera URL that is not HTTP or HTTPS; any other mode
 * opens a voice transmission failure dialog with one OK button.
 */
package app.webcam.listeners;

import android.app.AlertDialog;
import android.widget.Toast;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;
import com.gallalio.android.WebCamPro.R;

public final class UiMessageRunnable implements Runnable {
    public final int mode;
    public final VoiceSender sender;

    public UiMessageRunnable(VoiceSender sender, int mode) {
        this.mode = mode;
        this.sender = sender;
    }

    @Override
    public final void run() {
        BaseVideoActivity activity = sender.activity;
        switch (mode) {
            case 0:
                Toast.makeText(activity.getApplicationContext(), R.string.send_cmd_http_only, Toast.LENGTH_LONG).show();
                break;
            default:
                // Any exception from building or showing the dialog is dropped, so it cannot
                // escape into the UI thread.
                try {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.voice_transmission_failure)
                            .setMessage(R.string.voice_transmission_failure_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
