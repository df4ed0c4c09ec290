/*
 * Connects a TextureView's surface lifecycle to one of four screens, picked by kind: 0
 * LiveVideoActivity, 1 MediaPlayerPlusActivity, 2 ServerActivity and any other VideoActivity. When
 * the texture becomes available, the video screens register a Surface with their renderer holder,
 * the media player starts its stream and the server screen starts its camera. When the texture is
 * destroyed, each branch undoes that work. kind must match the activity's real class, since each
 * branch casts to it.
 */
package app.webcam.listeners;

import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;
import com.gallalio.android.WebCam.Activities.ServerActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCamPro.R;

public final class ActivityTextureListener implements TextureView.SurfaceTextureListener {
    public final AppCompatActivity activity;
    public final int kind;

    public ActivityTextureListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        switch (this.kind) {
            case 0:
                LiveVideoActivity activity0 = (LiveVideoActivity) activity;
                // Any earlier surface is released first, then the view's surface is registered
                // under its hashCode, the same key that removal uses later; nothing is registered
                // while the renderer holder or the surface is missing.
                activity0.zoomableView.releaseSurface();
                Surface s3 = activity0.zoomableView.getSurface();
                if (activity0.rendererHolder != null && s3 != null)
                    activity0.rendererHolder.addSurface(s3.hashCode(), s3, false);
                break;
            case 1:
                MediaPlayerPlusActivity activity1 = (MediaPlayerPlusActivity) activity;
                activity1.textureView.releaseSurface();
                // A stream starts only when a URL is already set.
                if (!TextUtils.isEmpty(activity1.url)) activity1.startStream();
                break;
            case 2:
                ServerActivity activity2 = (ServerActivity) activity;
                // surfaceReady stops a repeated callback from starting the camera twice.
                if (!activity2.surfaceReady) {
                    activity2.surfaceReady = true;
                    // If the camera is set to start on connect but does not need to run yet, only
                    // the start prompt is shown and the camera waits.
                    if (activity2.startCameraOnConnect && !activity2.needsCameraRunning())
                        activity2.findViewById(R.id.textViewStartCamera).setVisibility(View.VISIBLE);
                    else activity2.startCamera(st);
                }
                break;
            default:
                VideoActivity activity3 = (VideoActivity) this.activity;
                activity3.videoView.releaseSurface();
                Surface s2 = activity3.videoView.getSurface();
                if (activity3.rendererHolder != null && s2 != null)
                    activity3.rendererHolder.addSurface(s2.hashCode(), s2, false);
                break;
        }
    }

    private void onTextureSlotD(SurfaceTexture surface, int w, int h) { }

    private void onTextureFrameD(SurfaceTexture surface) { }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { }

    private void onTextureSlotA(SurfaceTexture surface, int w, int h) { }

    private void onTextureFrameA(SurfaceTexture surface) { }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        switch (this.kind) {
            case 0:
                LiveVideoActivity activity0 = (LiveVideoActivity) this.activity;
                // The surface is looked up and removed from the renderer by its hashCode before
                // releaseSurface, so the key matches the one added when the texture became
                // available.
                Surface s3 = activity0.zoomableView.getSurface();
                if (s3 != null && activity0.rendererHolder != null)
                    activity0.rendererHolder.removeSurface(s3.hashCode());

                activity0.zoomableView.releaseSurface();
                break;
            case 1:
                MediaPlayerPlusActivity activity1 = (MediaPlayerPlusActivity) this.activity;
                activity1.textureView.releaseSurface();
                activity1.releasePlayer();
                break;
            case 2:
                ServerActivity activity2 = (ServerActivity) this.activity;
                // Clearing the flag lets the next available callback start the camera again.
                activity2.surfaceReady = false;
                break;
            default:
                VideoActivity activity3 = (VideoActivity) this.activity;
                Surface s2 = activity3.videoView.getSurface();
                if (s2 != null && activity3.rendererHolder != null)
                    activity3.rendererHolder.removeSurface(s2.hashCode());

                activity3.videoView.releaseSurface();
                break;
        }
        // Returning true tells the TextureView that this listener is done with the SurfaceTexture,
        // so the view releases it.
        return true;
    }

    private void onTextureFrameB(SurfaceTexture surface) { }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture st) { }

    private void onTextureSlotB(SurfaceTexture surface, int w, int h) { }

    private void onTextureSlotC(SurfaceTexture surface, int i, int i1) {
    }

    private void onTextureFrameC(SurfaceTexture surface) {
    }
}
