/*
 * Tracks the main (type 0) and secondary (any other type) camera preview TextureViews. Both
 * listeners share the activity's cameraState counter under a lock on the activity: it rises when a
 * surface becomes available and falls when one is destroyed. When a rise brings it to 2, the
 * camera is opened or a start prompt is shown instead. Size changes record the new view size and
 * reapply the preview transform.
 */
package app.webcam.listeners;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCamPro.R;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {

    public final int type;
    public final ServerNgActivity activity;

    public PreviewSurfaceListener(ServerNgActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    private void handleSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        activity.mainViewWidth = width;
        activity.mainViewHeight = height;
        // The lock makes the two listeners' increments and the check for 2 atomic. For example,
        // main then secondary becoming available gives 1 then 2, and only the second call opens
        // the camera.
        synchronized (activity) {
            activity.cameraState++;
            if (activity.cameraState == 2) {
                // When startCameraOnConnect is set and needsCameraRunning is false, the prompt
                // view is shown and the camera stays closed.
                if (activity.startCameraOnConnect && !activity.needsCameraRunning()) {
                    activity.findViewById(R.id.textViewStartCamera).setVisibility(View.VISIBLE);
                } else {
                    activity.openCamera();
                }
            }
        }
    }

    private boolean handleSurfaceDestroyed(SurfaceTexture surfaceTexture) {
        synchronized (activity) {
            activity.cameraState--;
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    private void onSurfaceUpdate(SurfaceTexture surfaceTexture) {
    }

    private void onSurfaceReset(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        switch (type) {
            case 0: {
                handleSurfaceAvailable(surfaceTexture, i, i1);
                break;
            }
            default: {
                activity.pipViewWidth = i;
                activity.pipViewHeight = i1;
                synchronized (activity) {
                    activity.cameraState++;
                    // Same counting as the main surface, so whichever of the two surfaces becomes
                    // available second triggers the open.
                    if (activity.cameraState == 2) {
                        if (activity.startCameraOnConnect && !activity.needsCameraRunning()) {
                            activity.findViewById(R.id.textViewStartCamera).setVisibility(View.VISIBLE);
                        } else {
                            activity.openCamera();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        switch (type) {
            case 0: {
                return handleSurfaceDestroyed(surfaceTexture);
            }
            default: {
                synchronized (activity) {
                    activity.cameraState--;
                }
                return true;
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        switch (type) {
            case 0: {
                activity.mainViewWidth = i;
                activity.mainViewHeight = i1;
                // Only the main view also refreshes preview visibility.
                activity.applyPreviewTransform(activity.cameraView, i, i1);
                activity.updatePreviewVisibility();
                break;
            }
            default: {
                activity.pipViewWidth = i;
                activity.pipViewHeight = i1;
                activity.applyPreviewTransform(activity.secondaryCameraView, i, i1);
                break;
            }
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Both update hooks are empty, and types above 1 do nothing.
        switch (type) {
            case 0: {
                onSurfaceUpdate(surfaceTexture);
                break;
            }
            case 1: {
                onSurfaceReset(surfaceTexture);
                break;
            }
        }
    }
}
