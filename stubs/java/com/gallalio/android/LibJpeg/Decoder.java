// Stand-in for the Java half of the app's libjpeg JNI library (native library not available):
// JPEG encoding and decoding through Android's own YuvImage/Bitmap JPEG path.
package com.gallalio.android.LibJpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class Decoder {
    public long nativeHandle;
    public long nativeBuffer;
    private Surface surface;
    private int width;
    private int height;

    /**
     * Encodes an I420 frame as JPEG into out (from index 0). Returns the JPEG length, or 0 when
     * it does not fit or encoding failed.
     */
    public static int nativeI420ToJpeg(ByteBuffer yuv, ByteBuffer out, int width, int height, int quality) {
        byte[] jpeg = null;
        final int ySize = width * height;
        final int cSize = (width / 2) * (height / 2);
        try {
            // NV21 (Y, then interleaved V and U) is what YuvImage takes.
            final byte[] nv21 = new byte[ySize + 2 * cSize];
            for (int i = 0; i < ySize; i++) nv21[i] = yuv.get(i);
            for (int i = 0; i < cSize; i++) {
                nv21[ySize + 2 * i] = yuv.get(ySize + cSize + i);
                nv21[ySize + 2 * i + 1] = yuv.get(ySize + i);
            }
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), quality, stream)) {
                jpeg = stream.toByteArray();
            }
        } catch (Throwable ignored) {
            // Runtimes without the YuvImage encoder go through a Bitmap below.
        }
        if (jpeg == null || jpeg.length == 0) {
            final int[] argb = new int[ySize];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    final int c = (row / 2) * (width / 2) + col / 2;
                    final int y = (yuv.get(row * width + col) & 0xff) - 16;
                    final int u = (yuv.get(ySize + c) & 0xff) - 128;
                    final int v = (yuv.get(ySize + cSize + c) & 0xff) - 128;
                    final int r = clamp((298 * y + 409 * v + 128) >> 8);
                    final int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                    final int b = clamp((298 * y + 516 * u + 128) >> 8);
                    argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            final Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            bitmap.recycle();
            jpeg = stream.toByteArray();
        }
        if (jpeg.length == 0 || jpeg.length > out.capacity()) return 0;
        // Like the native writer, the whole capacity is used whatever limit a reader left set.
        out.limit(out.capacity());
        for (int i = 0; i < jpeg.length; i++) out.put(i, jpeg[i]);
        return jpeg.length;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    public final synchronized void open(Surface surface) {
        this.surface = surface;
        nativeHandle = 1L;
    }

    /**
     * Decodes one JPEG and draws it onto the surface given to open, scaled to fill it. True when
     * the picture decoded; its size is then in getWidth/getHeight.
     */
    public final synchronized boolean decode(byte[] data, int length) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        if (bitmap == null) return false;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        final Surface target = surface;
        if (target != null && target.isValid()) {
            try {
                final Canvas canvas = target.lockCanvas(null);
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                target.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bitmap.recycle();
        return true;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final synchronized void release() {
        surface = null;
        nativeHandle = 0L;
        nativeBuffer = 0L;
    }
}
