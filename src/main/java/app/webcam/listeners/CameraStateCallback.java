/*
 * Tracks the camera2 device lifecycle for ServerNgActivity. On open it stores the device, wakes
 * any thread waiting on cameraLock and configures the capture session. On close, disconnect or
 * error it closes the session, clears the device and the request builder, and wakes the same
 * waiters. The fields are cleared before the notify, so a woken thread sees the cleared state.
 */
package app.webcam.listeners;

import android.hardware.camera2.CameraDevice;

import tasks.IndexedTask;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final ServerNgActivity activity;

    public CameraStateCallback(ServerNgActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClosed(CameraDevice cameraDevice) {
        if (activity.captureSession != null) {
            activity.captureSession.close();
            activity.captureSession = null;
        }
        activity.captureRequestBuilder = null;
        activity.cameraDevice = null;
        synchronized (activity.cameraLock) {
            activity.cameraLock.notify();
        }
    }

    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        if (activity.captureSession != null) {
            activity.captureSession.close();
            activity.captureSession = null;
        }
        // Unlike onClosed, the device is still open here and has to be closed explicitly, after
        // its session.
        cameraDevice.close();
        activity.captureRequestBuilder = null;
        activity.cameraDevice = null;
        synchronized (activity.cameraLock) {
            activity.cameraLock.notify();
        }
    }

    @Override
    public final void onError(CameraDevice cameraDevice, int i) {
        if (activity.captureSession != null) {
            activity.captureSession.close();
            activity.captureSession = null;
        }
        cameraDevice.close();
        activity.captureRequestBuilder = null;
        activity.cameraDevice = null;
        synchronized (activity.cameraLock) {
            activity.cameraLock.notify();
        }
        // The error code is passed to a task that runs on the UI thread after cleanup.
        activity.runOnUiThread(new IndexedTask(i, 4, this));
    }

    @Override
    public final void onOpened(CameraDevice cameraDevice) {
        activity.cameraDevice = cameraDevice;
        synchronized (activity.cameraLock) {
            activity.cameraLock.notify();
        }
        // This runs after the notify, so the waiting thread may resume before the session is
        // configured.
        ServerNgActivity.configureCaptureSession(activity);
    }
}
