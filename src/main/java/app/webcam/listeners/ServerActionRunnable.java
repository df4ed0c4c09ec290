/*
 * Runs one of several activity actions chosen by actionId and is posted as a Runnable. Ids 0 to 6
 * each select their own case, and any other id reports recording as stopped.
 */
package app.webcam.listeners;

import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import app.video.encoder.FrameSink;
import app.webcam.AppUtils;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCamPro.R;

public final class ServerActionRunnable implements Runnable {
    public final int actionId;
    public final BaseServerActivity activity;

    public ServerActionRunnable(BaseServerActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
                activity.drawOverlayText();
                break;
            }
            case 1: {
                // Skipped once the activity is finishing or destroyed, so the detector is not
                // started for a dead screen.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    activity.motionDetection.startDetector();
                    activity.motionDetecting = false;
                    activity.invalidateOptionsMenu();
                    break;
                } else {
                    return;
                }
            }
            case 2: {
                // Rolls recording over to a new file: the current recorder is stopped with an
                // UploadCallback holding its own path and file, then replaced by a fresh
                // FrameSink.
                if (activity.isRecordingActive()) {
                    FrameSink frameSink = activity.recorder;
                    if (frameSink.recording) {
                        frameSink.stopRecording(new UploadCallback(activity, frameSink.filePath, frameSink.documentFile));
                        activity.recorder = new FrameSink(activity);
                    }
                    // Recording restarts even when the old sink was not recording.
                    activity.startRecording();
                    break;
                } else {
                    return;
                }
            }
            case 3: {
                // Skipped while the activity is finishing, since this case only updates views.
                if (activity.isFinishing()) {
                    return;
                }
                TextView textView = (TextView) activity.findViewById(R.id.textViewWan);
                textView.setText(String.format("%s: %s ...", activity.getString(R.string.wan_url), activity.server.getExternalUrl()));
                // The text turns red and a long toast appears when the detected global IP does not
                // match; otherwise the text is white.
                if (!activity.server.upnpManager.globalIpMatches) {
                    textView.setTextColor(Color.RED);
                    Toast.makeText(activity, R.string.wan_unavailable_prompt, Toast.LENGTH_LONG).show();
                    break;
                } else {
                    textView.setTextColor(Color.WHITE);
                    break;
                }
            }
            case 4: {
                ((TextView) activity.findViewById(R.id.textViewWan)).setText(AppUtils.isWifiApEnabled(activity) ? R.string.hotspot_prompt : R.string.upnp_unable);
                break;
            }
            case 5:
                activity.onSwitchCamera();
                break;
            case 6: {
                Toast.makeText(activity, R.string.write_storage_permission_prompt, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                activity.onRecordingChanged(false);
                break;
            }
        }
    }
}
