package androidx.activity;

import android.view.View;
import android.widget.Toast;

import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCamPro.R;

import java.util.Locale;

import app.watermark.UpnpManager;
import app.watermark.WatermarkOverlay;
import app.webcam.AppUtils;
import app.webcam.RetryReceiver;
import app.webcam.listeners.MainFrameListener;
import app.webcam.listeners.ImageSaver;
import app.webcam.listeners.LiveVideoActivityCallback;
import app.webcam.listeners.PreviewFrameCallback;

/**
 * Runnable shared by many owners; the kind picks the step and the type of owner.
 */
public final class i_2 implements Runnable {
    public final int kind;
    public final Object owner;

    public i_2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 13:
                // Server stop: remove every UPnP port mapping (runs on the UPnP executor).
                ((UpnpManager) owner).removeAllMappings();
                break;
            case 14: {
                // One frame of the animated watermark, drawn on the overlay thread.
                WatermarkOverlay overlay = (WatermarkOverlay) owner;
                WatermarkOverlay.renderDrawable(overlay, overlay.animatedDrawable);
                overlay.frameQueued = false;
                break;
            }
            case 17:
                ((VUMeterView) owner).invalidate();
                break;
            case 18:
                // Network changed (debounced): refresh addresses, URLs, mDNS and UPnP.
                ((RetryReceiver) owner).server.startServer();
                break;
            case 21:
                // No motion for motion_timeout seconds: end the motion recording (and its REC timer).
                ((BaseServerActivity) owner).stopRecordingNow();
                ((BaseServerActivity) owner).onRecordingChanged(true);
                break;
            case 22: {
                // Snapshot written: tell the user its name.
                ImageSaver saver = (ImageSaver) owner;
                Toast.makeText(saver.activity, saver.activity.getString(R.string.save) + "\"" + saver.fileName + "\"",
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 24: {
                // Once a second: the player's output frame rate in the FPS label.
                LiveVideoActivity activity = (LiveVideoActivity) owner;
                if (activity.mediaPlayer != null && activity.fpsText != null) {
                    activity.fpsText.setText(String.format(Locale.US, "%.0fFPS",
                            activity.mediaPlayer.getVideoOutputFramesPerSecond()));
                }
                View wait = activity.findViewById(R.id.viewWait);
                if (wait != null) wait.setVisibility(View.GONE);
                break;
            }
            case 25:
            case 26: {
                // Recording finished: register the file and show its name.
                LiveVideoActivityCallback callback = (LiveVideoActivityCallback) owner;
                AppUtils.scanMediaFile(callback.activity, callback.item);
                Toast.makeText(callback.activity, callback.activity.getString(R.string.save) + "\"" + callback.message + "\"",
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 28: {
                // Legacy camera frame converted and blended: pass it on, then accept the next one.
                PreviewFrameCallback callback = (PreviewFrameCallback) owner;
                callback.activity.onVideoFrame(callback.i420Buffer, callback.frameWidth, callback.frameHeight);
                callback.converting = false;
                break;
            }
            case 29: {
                // Camera2 frame copied and blended: pass it on, then accept the next one.
                MainFrameListener listener = (MainFrameListener) owner;
                // A camera released since the copy has dropped the buffer: the frame is gone too.
                if (listener.activity.scratchBuffer != null) listener.activity.onVideoFrame(listener.activity.scratchBuffer, listener.frameWidth, listener.frameHeight);
                listener.busy = false;
                break;
            }
            default:
                break;
        }
    }
}
