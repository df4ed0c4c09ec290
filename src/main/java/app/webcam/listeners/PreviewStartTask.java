/*
 * Starts the legacy camera preview on a SurfaceTexture, using the activity's camera id and size
 * and the view's width and height, then wakes a thread waiting on cameraThread.
 */
package app.webcam.listeners;

import android.graphics.SurfaceTexture;

import com.gallalio.android.WebCam.Activities.ServerActivity;

public final class PreviewStartTask implements Runnable {
    public final ServerActivity activity;
    public final int height;
    public final SurfaceTexture surfaceTexture;
    public final int width;

    public PreviewStartTask(ServerActivity activity, SurfaceTexture surfaceTexture, int width, int height) {
        this.activity = activity;
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        ServerActivity serverActivity = activity;
        SurfaceTexture texture = this.surfaceTexture;
        int viewWidth = width;
        int viewHeight = height;
        try {
            // A camera that is already active is left as it is.
            if (!serverActivity.cameraHolder.isActive()) {
                serverActivity.cameraHolder.start(texture, serverActivity.cameraId, serverActivity.cameraWidth, serverActivity.cameraHeight, viewWidth, viewHeight);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // The notify sits in finally, so the waiting thread resumes even when starting throws;
            // that exception is dropped.
            synchronized (serverActivity.cameraThread) {
                serverActivity.cameraThread.notify();
            }
        }
    }
}
