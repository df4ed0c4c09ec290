// Stand-in for libcommon's glutils RendererHolder (a GL renderer that copies one input surface to
// several output surfaces; not available): keeps the input surface and the registered outputs,
// draws nothing, and has no rendered frame to capture.
package com.serenegiant.glutils;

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
     * Writes the last rendered frame as JPEG; this renderer renders none.
     */
    public void captureStill(OutputStream out, int format, int quality) throws IOException {
        throw new IOException("no rendered frame (" + width + "x" + height + ")");
    }

    public synchronized void release() {
        outputs.clear();
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        surface = null;
        surfaceTexture = null;
    }
}
