/*
 * Lays out two zoomable texture views, each with its own PreviewSurfaceListener, plus one shared
 * RendererHolder. createSurface wraps the holder's SurfaceTexture in a new Surface, releasing any
 * earlier one, and releaseSurfaces frees the surface and holder and detaches both views' texture
 * listeners. The synchronized methods serialize access to surface and rendererHolder; after
 * releaseSurfaces, createSurface returns null and resizeRenderer does nothing.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.LinearLayout;

import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCamPro.R;

import app.webcam.PreviewSurfaceListener;

public final class DualTextureView extends LinearLayout {

    public final Context context;

    public Surface surface;
    public RendererHolder rendererHolder;

    public ZoomableTextureView leftView, rightView;
    public PreviewSurfaceListener leftListener, rightListener;

    public DualTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public DualTextureView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Only one Surface is kept: a second call releases the first, so callers must stop using an
     * earlier one.
     */
    public synchronized Surface createSurface() {
        if(surface != null) {
            surface.release();
            surface = null;
        }
        if(rendererHolder != null) {
            surface = new Surface(rendererHolder.getSurfaceTexture());
            return surface;
        }
        return null;
    }

    public final void initViews() {
        // Starts at 640x480; resizeRenderer later changes it to the video size.
        rendererHolder = new RendererHolder(640, 480, null);
        inflate(context, R.layout.dual_texture_view, this);
        leftView = findViewById(R.id.uvcCameraTextureViewL);
        rightView = findViewById(R.id.uvcCameraTextureViewR);
        leftListener = new PreviewSurfaceListener(this, leftView);
        rightListener = new PreviewSurfaceListener(this, rightView);
        // Both views get the same scale range, 0.2 to 1.
        leftView.maxScale = 1.f;
        rightView.maxScale = 1.f;
        leftView.minScale = 0.2f;
        rightView.minScale = 0.2f;
    }

    public synchronized void releaseSurfaces() {
        if(surface != null) {
            surface.release();
            surface = null;
        }
        if(rendererHolder != null) {
            rendererHolder.release();
            rendererHolder = null;
        }
        // viewRef can yield null, hence the checks; clearing the texture listener stops further
        // callbacks to it.
        final ZoomableTextureView left = (ZoomableTextureView) leftListener.viewRef.get();
        if(left != null) {
            left.setSurfaceTextureListener(null);
        }
        final ZoomableTextureView right = (ZoomableTextureView) rightListener.viewRef.get();
        if(right != null) {
            right.setSurfaceTextureListener(null);
        }
    }

    public synchronized void resizeRenderer(final int videoWidth, final int videoHeight) {
        if(rendererHolder != null) {
            rendererHolder.resize(videoWidth, videoHeight);
        }
    }

    /**
     * Both views receive the same ratio so they stay matched.
     */
    public synchronized void setZoom(final double ratio) {
        leftView.setAspectRatio(ratio, false);
        rightView.setAspectRatio(ratio, false);
    }
}
