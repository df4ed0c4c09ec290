package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;
import com.gallalio.android.WebCam.RecordButton;
import com.gallalio.android.WebCamPro.R;

import java.util.Locale;

import app.stream.StreamState;
import app.webcam.AudioStreamHolder;
import motion.MotionListener;

/**
 * Main-thread handler shared by several owners; the owner's type picks how a message is handled.
 */
public final class h_2 extends Handler {
    public final Object owner;

    public h_2(Object owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (owner instanceof StreamState) {
            handleStream((StreamState) owner, msg);
        } else if (owner instanceof AudioStreamHolder) {
            // Opus side channel: what 1/arg1 0 = playing, 1/1 = stopped, 0/2 = read error.
            VideoActivity activity = (VideoActivity) ((AudioStreamHolder) owner).activityRef.get();
            if (activity == null) return;
            activity.opusAudio = msg.what == 1 && msg.arg1 == 0;
            activity.invalidateOptionsMenu();
        } else if (owner instanceof MotionDetection) {
            MotionDetection detection = (MotionDetection) owner;
            if (msg.what == MotionDetection.DETECTED_WHAT && Boolean.TRUE.equals(msg.obj) && detection.owner != null) {
                Object listener = detection.owner.get();
                if (listener instanceof MotionListener) ((MotionListener) listener).onMotionDetected();
            }
        } else if (owner instanceof RecordButton) {
            // Microphone level 0..3 shown as one of the four mic icons.
            RecordButton button = (RecordButton) owner;
            if (msg.what >= 0 && msg.what < RecordButton.MIC_ICONS.length && button.micIcon != null) {
                button.micIcon.setImageResource(RecordButton.MIC_ICONS[msg.what]);
            }
        } else if (owner instanceof BaseServerActivity) {
            handleServer((BaseServerActivity) owner, msg);
        }
    }

    public static void handleStream(StreamState state, Message msg) {
        if (state.settings == null) return;
        VideoActivity activity = (VideoActivity) ((PrefDelegateHost) state.settings).delegate;
        if (activity == null || activity.isFinishing()) return;
        switch (msg.what) {
            case 0:
                // Status or error of the stream: a non-empty text is shown to the user.
                if (msg.obj instanceof String && ((String) msg.obj).length() > 0) {
                    Toast.makeText(activity, activity.getString(R.string.network_error) + ": " + msg.obj, Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                // Once a second: the frame size (arg1 x arg2) and the frame rate with the decoder.
                if (activity.fpsTextView != null) activity.fpsTextView.setText(msg.arg1 + "x" + msg.arg2 + " " + msg.obj);
                break;
            case 2: {
                // New frame size: resize the renderer and views, hide the wait view.
                int width = msg.arg1;
                int height = msg.arg2;
                double aspectRatio = (float) width / height;
                if (activity.rendererHolder != null) activity.rendererHolder.resize(width, height);
                if (activity.videoView != null) activity.videoView.setAspectRatio(aspectRatio, false);
                if (activity.dualVideoView != null) {
                    activity.dualVideoView.resizeRenderer(width, height);
                    activity.dualVideoView.setZoom(aspectRatio);
                }
                if (activity.waitView != null) activity.waitView.setVisibility(View.GONE);
                activity.invalidateOptionsMenu();
                break;
            }
            default:
                break;
        }
    }

    public static void handleServer(BaseServerActivity activity, Message msg) {
        switch (msg.what) {
            case 0: {
                // Client list changed: show the count and start or stop the camera and audio.
                int count = activity.server != null ? activity.server.getClientCount() : 0;
                Button clientButton = activity.findViewById(R.id.buttonClient);
                if (clientButton != null) clientButton.setText(activity.getString(R.string.client, count));
                TextView clientText = activity.findViewById(R.id.textViewClient);
                if (clientText != null) clientText.setText(activity.getString(R.string.client, count));
                activity.startMediaIfNeeded();
                activity.stopMediaIfUnused();
                break;
            }
            case 1:
                activity.toggleFlash();
                break;
            case 2:
                activity.onSwitchCamera();
                break;
            case 5: {
                // Recording timer tick.
                int s = activity.recordingSeconds;
                TextView rec = activity.findViewById(R.id.textViewREC);
                if (rec != null) {
                    rec.setText(String.format(Locale.US, "REC %02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60));
                    rec.setVisibility(View.VISIBLE);
                }
                break;
            }
            default:
                break;
        }
    }
}
