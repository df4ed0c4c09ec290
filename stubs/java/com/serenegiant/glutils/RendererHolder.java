// Stand-in for libcommon's glutils RendererHolder (a GL renderer that copies one input surface to
// several output surfaces; not available): keeps the input surface and the registered outputs and
// draws nothing, so a captured still is its empty (black) picture at the current size.
package com.serenegiant.glutils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.SparseArray;
import android.view.Surface;

import java.io.IOException;
import java.io.OutputStream;

public class RendererHolder extends AbstractRendererHolder {
    private final RenderHolderCallback callback;
    private final SparseArray<Surface> outputs = new SparseArray<>();
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int width;
    private int height;

    public RendererHolder(int width, int height, RenderHolderCallback callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
        surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);
        if (callback != null) callback.onCreate(surface);
    }

    public synchronized void addSurface(int id, Surface surface, boolean isRecordable) {
        outputs.put(id, surface);
    }

    public synchronized void removeSurface(int id) {
        outputs.remove(id);
    }

    public synchronized void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (surfaceTexture != null) surfaceTexture.setDefaultBufferSize(width, height);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Writes the rendered picture as JPEG; this renderer draws nothing, so it is black.
     */
    public void captureStill(OutputStream out, int format, int quality) throws IOException {
        final Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        final boolean written = picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
        picture.recycle();
        if (!written) throw new IOException("JPEG encoding failed");
    }

    public synchronized void release() {
        outputs.clear();
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        surface = null;
        surfaceTexture = null;
    }
}
