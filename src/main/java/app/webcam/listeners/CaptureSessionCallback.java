/*
 * Starts a repeating camera2 capture once a session is configured, using the request builder
 * already stored on the activity. Both type values take the same path, and configure failures and
 * closes are ignored.
 */
package app.webcam.listeners;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

    public final int type;
    public final ServerNgActivity activity;

    public CaptureSessionCallback(ServerNgActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    private void onSessionReady(CameraCaptureSession session) {
        try {
            // Without a builder the session is neither stored nor started.
            if (activity.captureRequestBuilder == null) return;
            final CaptureRequest captureRequest = activity.captureRequestBuilder.build();
            // Stored before setRepeatingRequest, so the activity keeps the session even if
            // starting the request throws; the exception is only printed.
            activity.captureSession = session;
            // With a null callback and handler, no per-capture results are delivered.
            session.setRepeatingRequest(captureRequest, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSessionClosed(CameraCaptureSession session) {
    }

    @Override
    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
        switch (type) {
            case 0: {
                onSessionReady(cameraCaptureSession);
                break;
            }
            default: {
                onSessionReady(cameraCaptureSession);
                break;
            }
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
    }
}
