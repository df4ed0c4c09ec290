// Stand-in for the Java half of libopenh264jni's Decoder (native library not available): the
// frame helpers (YUV layout conversion, rotation, scaling, overlay blending) are done here in Java,
// and the software H.264 decoder decodes through the platform's MediaCodec onto the Surface.
package com.gallalio.android.OpenH264;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

public class Decoder {
    public long nativeHandle;
    private MediaCodec codec;
    private Surface surface;
    private int width;
    private int height;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    // ---- software H.264 decoding onto a surface ----

    public final synchronized void open(Surface surface) {
        this.surface = surface;
        nativeHandle = 1L;
    }

    /**
     * One Annex-B access unit. The codec is created at the first SPS. True when a picture was
     * rendered.
     */
    public final synchronized boolean decode(byte[] data, int offset, int length) {
        if (nativeHandle == 0L || length <= 0) return false;
        try {
            if (codec == null) {
                int[] size = spsSize(data, offset, length);
                if (size == null) return false;
                width = size[0];
                height = size[1];
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec.configure(format, surface, null, 0);
                codec.start();
            }
            int index = codec.dequeueInputBuffer(10000L);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(data, offset, Math.min(length, input.capacity()));
                codec.queueInputBuffer(index, 0, Math.min(length, input.capacity()), System.nanoTime() / 1000, 0);
            }
            boolean rendered = false;
            while (true) {
                int out = codec.dequeueOutputBuffer(info, 0);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    if (format.containsKey(MediaFormat.KEY_WIDTH)) width = format.getInteger(MediaFormat.KEY_WIDTH);
                    if (format.containsKey(MediaFormat.KEY_HEIGHT)) height = format.getInteger(MediaFormat.KEY_HEIGHT);
                } else if (out >= 0) {
                    codec.releaseOutputBuffer(out, surface != null);
                    rendered = true;
                } else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                }
            }
            return rendered;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            codec = null;
        }
        nativeHandle = 0L;
    }

    /** Width and height from the first SPS of an Annex-B buffer, or null. */
    static int[] spsSize(byte[] d, int off, int len) {
        int end = off + len;
        for (int i = off; i + 4 < end; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0x1f) == 7) {
                int n = i + 4;
                int stop = n;
                while (stop + 2 < end && !(d[stop] == 0 && d[stop + 1] == 0 && (d[stop + 2] == 1 || d[stop + 2] == 0))) stop++;
                if (stop + 2 >= end) stop = end;
                // Emulation-prevention bytes (00 00 03) are dropped before reading bits.
                byte[] rbsp = new byte[stop - n];
                int r = 0;
                for (int k = n; k < stop; k++) {
                    if (k >= n + 2 && d[k] == 3 && d[k - 1] == 0 && d[k - 2] == 0) continue;
                    rbsp[r++] = d[k];
                }
                return parseSps(new Bits(rbsp, r));
            }
        }
        return null;
    }

    private static int[] parseSps(Bits b) {
        int profile = b.u(8);
        b.u(16);
        b.ue();
        int chromaFormat = 1;
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                || profile == 83 || profile == 86 || profile == 118 || profile == 128) {
            chromaFormat = b.ue();
            if (chromaFormat == 3) b.u(1);
            b.ue();
            b.ue();
            b.u(1);
            if (b.u(1) == 1) {
                for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++) {
                    if (b.u(1) == 1) {
                        int last = 8, next = 8;
                        for (int j = 0; j < (i < 6 ? 16 : 64); j++) {
                            if (next != 0) next = (last + b.se() + 256) % 256;
                            last = next == 0 ? last : next;
                        }
                    }
                }
            }
        }
        b.ue();
        int pocType = b.ue();
        if (pocType == 0) {
            b.ue();
        } else if (pocType == 1) {
            b.u(1);
            b.se();
            b.se();
            int n = b.ue();
            for (int i = 0; i < n; i++) b.se();
        }
        b.ue();
        b.u(1);
        int mbW = b.ue() + 1;
        int mapH = b.ue() + 1;
        int frameMbsOnly = b.u(1);
        if (frameMbsOnly == 0) b.u(1);
        b.u(1);
        int w = mbW * 16;
        int h = (2 - frameMbsOnly) * mapH * 16;
        if (b.u(1) == 1) {
            int l = b.ue(), r = b.ue(), t = b.ue(), bo = b.ue();
            int cropX = chromaFormat == 0 || chromaFormat == 3 ? 1 : 2;
            int cropY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
            w -= (l + r) * cropX;
            h -= (t + bo) * cropY;
        }
        return new int[]{w, h};
    }

    private static final class Bits {
        final byte[] data;
        final int length;
        int pos;

        Bits(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }

        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                int byteIndex = pos >> 3;
                int bit = byteIndex < length ? (data[byteIndex] >> (7 - (pos & 7))) & 1 : 0;
                v = (v << 1) | bit;
                pos++;
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0 && zeros < 32) zeros++;
            return (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }

    // ---- frame helpers ----

    private static int get(ByteBuffer b, int index) {
        return b.get(index) & 0xff;
    }

    /**
     * Writes the crop of a YUV_420_888 image into an I420 frame of dstW x dstH at (offX, offY),
     * turned by rotation quarter turns clockwise.
     */
    static void imageToI420(ByteBuffer dst, int dstW, int dstH, int offX, int offY,
                            ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRS, int uRS, int vRS,
                            int yPS, int uPS, int vPS, int top, int left, int w, int h, int rotation) {
        final int r = rotation & 3;
        final int outW = (r & 1) == 0 ? w : h;
        final int outH = (r & 1) == 0 ? h : w;
        final int uOffset = dstW * dstH;
        final int vOffset = uOffset + (dstW / 2) * (dstH / 2);
        final int cw = dstW / 2;
        for (int oy = 0; oy < outH; oy++) {
            final int dy = offY + oy;
            if (dy >= dstH) break;
            for (int ox = 0; ox < outW; ox++) {
                final int dx = offX + ox;
                if (dx >= dstW) break;
                int sx, sy;
                switch (r) {
                    case 1: sx = oy; sy = h - 1 - ox; break;
                    case 2: sx = w - 1 - ox; sy = h - 1 - oy; break;
                    case 3: sx = w - 1 - oy; sy = ox; break;
                    default: sx = ox; sy = oy; break;
                }
                dst.put(dy * dstW + dx, y.get((top + sy) * yRS + (left + sx) * yPS));
                if ((oy & 1) == 0 && (ox & 1) == 0) {
                    final int cIndex = (dy / 2) * cw + dx / 2;
                    final int cy = (top + sy) / 2;
                    final int cx = (left + sx) / 2;
                    dst.put(uOffset + cIndex, u.get(cy * uRS + cx * uPS));
                    dst.put(vOffset + cIndex, v.get(cy * vRS + cx * vPS));
                }
            }
        }
    }

    public static void nativeImageToI420Buffer(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                               int yRS, int uRS, int vRS, int yPS, int uPS, int vPS,
                                               int top, int left, int w, int h, int rotation) {
        final boolean swap = (rotation & 1) == 1;
        imageToI420(dst, swap ? h : w, swap ? w : h, 0, 0, y, u, v, yRS, uRS, vRS, yPS, uPS, vPS, top, left, w, h, rotation);
    }

    /** Left half of a side-by-side frame twice the image's (rotated) width. */
    public static void nativeStereoI420FrameLeftImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                                      int yRS, int uRS, int vRS, int yPS, int uPS, int vPS,
                                                      int top, int left, int w, int h, int rotation) {
        final boolean swap = (rotation & 1) == 1;
        final int outW = swap ? h : w, outH = swap ? w : h;
        imageToI420(dst, outW * 2, outH, 0, 0, y, u, v, yRS, uRS, vRS, yPS, uPS, vPS, top, left, w, h, rotation);
    }

    public static void nativeStereoI420FrameRightImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                                       int yRS, int uRS, int vRS, int yPS, int uPS, int vPS,
                                                       int top, int left, int w, int h, int rotation) {
        final boolean swap = (rotation & 1) == 1;
        final int outW = swap ? h : w, outH = swap ? w : h;
        imageToI420(dst, outW * 2, outH, outW, 0, y, u, v, yRS, uRS, vRS, yPS, uPS, vPS, top, left, w, h, rotation);
    }

    /** Top half of a stacked frame twice the image's (rotated) height. */
    public static void nativeUpDownI420FrameUpImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                                    int yRS, int uRS, int vRS, int yPS, int uPS, int vPS,
                                                    int top, int left, int w, int h, int rotation) {
        final boolean swap = (rotation & 1) == 1;
        final int outW = swap ? h : w, outH = swap ? w : h;
        imageToI420(dst, outW, outH * 2, 0, 0, y, u, v, yRS, uRS, vRS, yPS, uPS, vPS, top, left, w, h, rotation);
    }

    public static void nativeUpDownI420FrameDownImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                                      int yRS, int uRS, int vRS, int yPS, int uPS, int vPS,
                                                      int top, int left, int w, int h, int rotation) {
        final boolean swap = (rotation & 1) == 1;
        final int outW = swap ? h : w, outH = swap ? w : h;
        imageToI420(dst, outW, outH * 2, 0, outH, y, u, v, yRS, uRS, vRS, yPS, uPS, vPS, top, left, w, h, rotation);
    }

    public static void nativePipI420FrameImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                               int yRS, int uRS, int vRS, int yPS, int uPS, int vPS,
                                               int top, int left, int w, int h, int mode, int pipSize, int pipPadding,
                                               ByteBuffer work) {
        nativePipI420FrameImageRotate(dst, y, u, v, yRS, uRS, vRS, yPS, uPS, vPS, top, left, w, h, mode, pipSize, pipPadding, 0, work);
    }

    /**
     * The image (the second camera) becomes an inset of pipSize percent of half the frame's
     * sides, placed by mode (0..8: rows top/centre/bottom, columns left/centre/right) pipPadding
     * pixels from the edges, over the frame already in dst (same size as the rotated image).
     */
    public static void nativePipI420FrameImageRotate(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                                     int yRS, int uRS, int vRS, int yPS, int uPS, int vPS,
                                                     int top, int left, int w, int h, int mode, int pipSize, int pipPadding,
                                                     int rotation, ByteBuffer work) {
        final boolean swap = (rotation & 1) == 1;
        final int outW = swap ? h : w, outH = swap ? w : h;
        if (work.capacity() < outW * outH * 3 / 2 || dst.capacity() < outW * outH * 3 / 2) return;
        imageToI420(work, outW, outH, 0, 0, y, u, v, yRS, uRS, vRS, yPS, uPS, vPS, top, left, w, h, rotation);
        final int insetW = (outW * pipSize / 200) & ~1;
        final int insetH = (outH * pipSize / 200) & ~1;
        if (insetW <= 0 || insetH <= 0) return;
        final int col = mode % 3, row = (mode / 3) % 3;
        int x0 = col == 0 ? pipPadding : col == 1 ? (outW - insetW) / 2 : outW - insetW - pipPadding;
        int y0 = row == 0 ? pipPadding : row == 1 ? (outH - insetH) / 2 : outH - insetH - pipPadding;
        x0 = Math.max(0, Math.min(x0, outW - insetW)) & ~1;
        y0 = Math.max(0, Math.min(y0, outH - insetH)) & ~1;
        final int uOff = outW * outH, vOff = uOff + (outW / 2) * (outH / 2);
        for (int iy = 0; iy < insetH; iy++) {
            final int sy = iy * outH / insetH;
            for (int ix = 0; ix < insetW; ix++) {
                final int sx = ix * outW / insetW;
                dst.put((y0 + iy) * outW + x0 + ix, work.get(sy * outW + sx));
                if ((iy & 1) == 0 && (ix & 1) == 0) {
                    final int d = ((y0 + iy) / 2) * (outW / 2) + (x0 + ix) / 2;
                    final int s = (sy / 2) * (outW / 2) + sx / 2;
                    dst.put(uOff + d, work.get(uOff + s));
                    dst.put(vOff + d, work.get(vOff + s));
                }
            }
        }
    }

    /** An I420 frame into a YUV_420_888 codec input image, inside its crop rectangle. */
    public static void nativeI420toImage(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRS, int uRS, int vRS,
                                         int uPS, int vPS, int cropTop, int cropLeft, int cropW, int cropH,
                                         ByteBuffer src, int w, int h) {
        final int cw = Math.min(w, cropW), ch = Math.min(h, cropH);
        final int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int row = 0; row < ch; row++) {
            for (int col = 0; col < cw; col++) {
                y.put((cropTop + row) * yRS + cropLeft + col, src.get(row * w + col));
            }
        }
        for (int row = 0; row < ch / 2; row++) {
            for (int col = 0; col < cw / 2; col++) {
                final int s = row * (w / 2) + col;
                u.put((cropTop / 2 + row) * uRS + (cropLeft / 2 + col) * uPS, src.get(uOff + s));
                v.put((cropTop / 2 + row) * vRS + (cropLeft / 2 + col) * vPS, src.get(vOff + s));
            }
        }
    }

    /** Decoder output with interleaved UV (NV12), stride x sliceHeight, into an I420 array. */
    public static void nativeNV12BuffertoI420(ByteBuffer src, int stride, int sliceHeight, byte[] dst, int w, int h) {
        final int base = src.position();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) dst[row * w + col] = src.get(base + row * stride + col);
        }
        final int uvBase = base + stride * sliceHeight;
        final int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                dst[uOff + row * (w / 2) + col] = src.get(uvBase + row * stride + col * 2);
                dst[vOff + row * (w / 2) + col] = src.get(uvBase + row * stride + col * 2 + 1);
            }
        }
    }

    /** Decoder output in planar I420, stride x sliceHeight, into a packed I420 array. */
    public static void nativeI420BuffertoI420(ByteBuffer src, int stride, int sliceHeight, byte[] dst, int w, int h) {
        final int base = src.position();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) dst[row * w + col] = src.get(base + row * stride + col);
        }
        final int cStride = stride / 2;
        final int uBase = base + stride * sliceHeight;
        final int vBase = uBase + cStride * (sliceHeight / 2);
        final int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                dst[uOff + row * (w / 2) + col] = src.get(uBase + row * cStride + col);
                dst[vOff + row * (w / 2) + col] = src.get(vBase + row * cStride + col);
            }
        }
    }

    /** A YUV_420_888 image's crop into a packed I420 array. */
    public static void nativeImageToI420(byte[] dst, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                         int yRS, int uRS, int vRS, int yPS, int uPS, int vPS,
                                         int top, int left, int w, int h) {
        imageToI420(ByteBuffer.wrap(dst), w, h, 0, 0, y, u, v, yRS, uRS, vRS, yPS, uPS, vPS, top, left, w, h, 0);
    }

    /** Camera1 preview (NV21: Y then interleaved VU) into I420. */
    public static void nativeNV21toI420Buffer(byte[] nv21, ByteBuffer dst, int w, int h) {
        nativeNV21toI420BufferRotate(nv21, dst, w, h, 0);
    }

    /** Same, turned by mode quarter turns clockwise (1 = 90, 2 = 180, 3 = 270 degrees). */
    public static void nativeNV21toI420BufferRotate(byte[] nv21, ByteBuffer dst, int w, int h, int mode) {
        ByteBuffer y = ByteBuffer.wrap(nv21, 0, w * h).slice();
        ByteBuffer vu = ByteBuffer.wrap(nv21, w * h, nv21.length - w * h).slice();
        ByteBuffer uFirst = nv21.length > w * h + 1 ? ByteBuffer.wrap(nv21, w * h + 1, nv21.length - w * h - 1).slice() : vu;
        final boolean swap = (mode & 1) == 1;
        imageToI420(dst, swap ? h : w, swap ? w : h, 0, 0, y, uFirst, vu, w, w, w, 1, 2, 2, 0, 0, w, h, mode);
    }

    /** Box-free nearest scaling of a luma plane (motion detection thumbnails). */
    public static void nativeScaleLuminance(byte[] src, int srcStride, int srcW, int srcH,
                                            ByteBuffer dst, int dstStride, int dstW, int dstH) {
        nativeScaleLuminanceBuffer(ByteBuffer.wrap(src), srcStride, srcW, srcH, dst, dstStride, dstW, dstH);
    }

    public static void nativeScaleLuminanceBuffer(ByteBuffer src, int srcStride, int srcW, int srcH,
                                                  ByteBuffer dst, int dstStride, int dstW, int dstH) {
        for (int row = 0; row < dstH; row++) {
            final int sy = row * srcH / dstH;
            for (int col = 0; col < dstW; col++) {
                dst.put(row * dstStride + col, src.get(sy * srcStride + col * srcW / dstW));
            }
        }
    }

    public static void nativeScaleLuminanceImage(ByteBuffer dst, int dstW, int dstH, ByteBuffer yPlane,
                                                 int rowStride, int pixelStride, int top, int left, int w, int h) {
        for (int row = 0; row < dstH; row++) {
            final int sy = top + row * h / dstH;
            for (int col = 0; col < dstW; col++) {
                dst.put(row * dstW + col, yPlane.get(sy * rowStride + (left + col * w / dstW) * pixelStride));
            }
        }
    }

    /**
     * An ARGB bitmap into I420 (yuv) and its per-pixel alpha (alpha, w x h), BT.601 video range.
     */
    public static void nativeBitmapRGBAToI420Alpha(Bitmap bitmap, ByteBuffer yuv, ByteBuffer alpha) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        final int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                final int p = pixels[row * w + col];
                final int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                yuv.put(row * w + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                alpha.put(row * w + col, (byte) (p >>> 24));
                if ((row & 1) == 0 && (col & 1) == 0 && row / 2 < h / 2 && col / 2 < w / 2) {
                    final int c = (row / 2) * (w / 2) + col / 2;
                    yuv.put(uOff + c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    yuv.put(vOff + c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }

    /**
     * Blends an I420+alpha overlay into the frame in place. position: 0 top left, 1 top right,
     * 2 bottom left, 3 bottom right, 4 top centre, 5 bottom centre, 6 centre right, 7 centre left,
     * 8 centre; padding in pixels from the edges.
     */
    public static void nativeI420Blend(ByteBuffer frame, int w, int h, ByteBuffer ovYuv, ByteBuffer ovAlpha,
                                       int ovW, int ovH, int position, int padding) {
        if (ovW <= 0 || ovH <= 0 || ovW > w || ovH > h) return;
        final boolean right = position == 1 || position == 3 || position == 6;
        final boolean bottom = position == 2 || position == 3 || position == 5;
        final boolean hCentre = position == 4 || position == 5 || position == 8;
        final boolean vCentre = position >= 6;
        int x0 = hCentre ? (w - ovW) / 2 : right ? w - ovW - padding : padding;
        int y0 = vCentre ? (h - ovH) / 2 : bottom ? h - ovH - padding : padding;
        x0 = Math.max(0, Math.min(x0, w - ovW)) & ~1;
        y0 = Math.max(0, Math.min(y0, h - ovH)) & ~1;
        final int fU = w * h, fV = fU + (w / 2) * (h / 2);
        final int oU = ovW * ovH, oV = oU + (ovW / 2) * (ovH / 2);
        for (int row = 0; row < ovH; row++) {
            for (int col = 0; col < ovW; col++) {
                final int a = get(ovAlpha, row * ovW + col);
                if (a == 0) continue;
                final int fi = (y0 + row) * w + x0 + col;
                frame.put(fi, (byte) ((get(ovYuv, row * ovW + col) * a + get(frame, fi) * (255 - a)) / 255));
                if ((row & 1) == 0 && (col & 1) == 0 && row / 2 < ovH / 2 && col / 2 < ovW / 2) {
                    final int oc = (row / 2) * (ovW / 2) + col / 2;
                    final int fc = ((y0 + row) / 2) * (w / 2) + (x0 + col) / 2;
                    frame.put(fU + fc, (byte) ((get(ovYuv, oU + oc) * a + get(frame, fU + fc) * (255 - a)) / 255));
                    frame.put(fV + fc, (byte) ((get(ovYuv, oV + oc) * a + get(frame, fV + fc) * (255 - a)) / 255));
                }
            }
        }
    }
}
