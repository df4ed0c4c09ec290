/*
 * Connects a ZoomableTextureView's surface to a DualTextureView's renderer holder. The constructor
 * registers this as the view's listener. The surface is added when the texture becomes available
 * and removed when it is destroyed. The view is held weakly, so once it is collected neither
 * callback touches the renderer.
 */
package app.webcam;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCam.DualTextureView;

import java.lang.ref.WeakReference;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    public final DualTextureView dualView;
    public final WeakReference viewRef;

    public PreviewSurfaceListener(DualTextureView dualTextureView, ZoomableTextureView zoomableTextureView) {
        this.dualView = dualTextureView;
        this.viewRef = new WeakReference(zoomableTextureView);
        zoomableTextureView.setSurfaceTextureListener(this);
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        ZoomableTextureView zoomableTextureView = (ZoomableTextureView) this.viewRef.get();
        if (zoomableTextureView != null) {
            // Any surface the view still holds is released before getSurface is called.
            zoomableTextureView.releaseSurface();
            DualTextureView dualView = this.dualView;
            if (dualView.rendererHolder != null) {
                Surface surface = zoomableTextureView.getSurface();
                if (surface != null) {
                    // The surface's hashCode is the key. Removal uses getSurface's hashCode again,
                    // so both calls must return the same object for the entry to be removed.
                    dualView.rendererHolder.addSurface(surface.hashCode(), surface, false);
                }
            }
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        ZoomableTextureView zoomableTextureView = (ZoomableTextureView) this.viewRef.get();
        if (zoomableTextureView == null) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }
        DualTextureView dualView = this.dualView;
        if (dualView.rendererHolder != null) {
            Surface surface = zoomableTextureView.getSurface();
            if (surface != null) {
                dualView.rendererHolder.removeSurface(surface.hashCode());
            }
        }
        // The view's surface is released only after it has been removed from the renderer.
        zoomableTextureView.releaseSurface();
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
