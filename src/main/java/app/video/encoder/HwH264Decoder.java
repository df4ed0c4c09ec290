/*
 * Decodes an H.264 Annex B byte stream with Android MediaCodec. Frames are either rendered
 * straight to a Surface or copied out as I420 byte arrays and reported through a weakly held
 * callback. decode first scans incoming data for an SPS and a PPS, then creates, configures and
 * starts the codec once both have been seen; from then on each call queues the bytes as input and
 * drains every ready output buffer. Output format changes update width, height, stride,
 * sliceHeight and outputNv12, which the copy path reads later. The owner sets started, and
 * optionally outputSurface and useFlexibleYuv, before decoding; releaseCodec tears everything down
 * and clears started.
 */
package app.video.encoder;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.gallalio.android.OpenH264.Decoder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * All state lives in public fields that the owner reads and writes directly, so the owner must set
 * them before the first decode.
 */
public final class HwH264Decoder {
    /**
     * Treats data[start, start + len) as the bytes of one or more NAL units. A call made before
     * both parameter sets have been seen only collects them and produces no output.
     */
    public final void decode(byte[] data, int start, int len) {
        // Nothing happens until the owner has set started (with the output surface). Five bytes
        // is the minimum for a four-byte start code plus one NAL header byte.
        if (!started || len < 5) return;
        // In microseconds, so each input or output dequeue blocks for at most half a millisecond
        // before giving up for that round.
        final long outputTimeoutUs = 500L;

        if (codec == null) {
            // Collect SPS (NAL type 7) and PPS (NAL type 8) to configure the decoder.
            final byte[] startCode = new byte[]{0, 0, 0, 1};
            final int end = start + len;
            // A start code is only matched when at least one byte follows it before end, so
            // reading data[nalStart + 4] stays inside the slice.
            int nalStart = indexOfBytes(data, end, start, startCode);
            while (nalStart != -1) {
                // The low five bits of the NAL header are the unit type: a header byte of 0x67
                // gives 0x67 & 0x1F = 7, an SPS, and 0x68 gives 8, a PPS.
                if (spsBuffer == null && (data[nalStart + 4] & 0x1F) == 7) {
                    final int nextNalStart = indexOfBytes(data, end, nalStart + 4, startCode);
                    if (nextNalStart != -1) {
                        // ByteBuffer.wrap shares the caller's array instead of copying it. The
                        // unit, start code included, runs to the next start code, or to end when
                        // none follows.
                        spsBuffer = ByteBuffer.wrap(data, nalStart, nextNalStart - nalStart);
                    } else {
                        spsBuffer = ByteBuffer.wrap(data, nalStart, end - nalStart);
                    }
                }
                if (ppsBuffer == null && (data[nalStart + 4] & 0x1F) == 8) {
                    final int nextNalStart = indexOfBytes(data, end, nalStart + 4, startCode);
                    if (nextNalStart != -1) {
                        ppsBuffer = ByteBuffer.wrap(data, nalStart, nextNalStart - nalStart);
                    } else {
                        ppsBuffer = ByteBuffer.wrap(data, nalStart, end - nalStart);
                    }
                }
                // Stops scanning once both are held. An SPS found on an earlier call stays in its
                // field, so a later call only has to supply the PPS.
                if (spsBuffer != null && ppsBuffer != null) {
                    break;
                }
                nalStart = indexOfBytes(data, end, nalStart + 4, startCode);
            }

            // With only one parameter set known, codec stays null and the null check below drops
            // this frame without decoding it.
            if (spsBuffer == null || ppsBuffer == null) {
            } else if (null != outputSurface) {
                // Both surface branches build the same format with COLOR_FormatSurface, so the
                // useFlexibleYuv flag has no effect when a surface is set.
                if (useFlexibleYuv) {
                    // Resetting to 0 makes the first frame after a new configuration get
                    // presentation time 0.
                    startTimeNs = 0;
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setByteBuffer("csd-0", spsBuffer);
                    format.setByteBuffer("csd-1", ppsBuffer);
                    try {
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        // Passing the surface makes the codec render output buffers there; they
                        // are released with render set to true further down.
                        codec.configure(format, outputSurface, null, 0);
                        codec.start();
                        configured = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing codec makes the next decode call try the whole configuration
                        // again, reusing the stored SPS and PPS.
                        codec = null;
                        if (null != listener && null != listener.get()) {
                            listener.get().sendStatusMessage();
                        }
                    }
                } else {
                    startTimeNs = 0;
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setByteBuffer("csd-0", spsBuffer);
                    format.setByteBuffer("csd-1", ppsBuffer);
                    try {
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        codec.configure(format, outputSurface, null, 0);
                        codec.start();
                        configured = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        codec = null;
                        if (null != listener && null != listener.get()) {
                            listener.get().sendStatusMessage();
                        }
                    }
                }
            } else {
                // With no surface, decoded frames have to be read back as bytes, so the color
                // format must be one the copy code understands.
                if (useFlexibleYuv) {
                    startTimeNs = 0;
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    format.setByteBuffer("csd-0", spsBuffer);
                    format.setByteBuffer("csd-1", ppsBuffer);
                    try {
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        final MediaCodecInfo.CodecCapabilities decoderInfo = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        // The flag is overwritten with what this decoder really supports. When
                        // flexible YUV is missing, the first supported format in the list below
                        // wins; if none matches, the format keeps the flexible value.
                        useFlexibleYuv = supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                        if (!useFlexibleYuv) {
                            if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                            } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                            } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
                            } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
                            } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
                            } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
                            }
                        }
                        // A null surface means output arrives in ByteBuffers or Images that the
                        // drain loop copies into i420Buffer.
                        codec.configure(format, null, null, 0);
                        codec.start();
                        configured = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        codec = null;
                        if (null != listener && null != listener.get()) {
                            listener.get().sendStatusMessage();
                        }
                    }
                } else {
                    startTimeNs = 0;
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                    // This SemiPlanar default stays in place if the decoder reports none of the
                    // formats tried below.
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    format.setByteBuffer("csd-0", spsBuffer);
                    format.setByteBuffer("csd-1", ppsBuffer);
                    try {
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        final MediaCodecInfo.CodecCapabilities decoderInfo = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                        } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                        } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
                        } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
                        } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
                        } else if (supportsColorFormat(decoderInfo, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
                        }
                        codec.configure(format, null, null, 0);
                        codec.start();
                        configured = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        codec = null;
                        if (null != listener && null != listener.get()) {
                            listener.get().sendStatusMessage();
                        }
                    }
                }
            }
        }

        if (null == codec) {
            return;
        }

        long decodePresentationTimestamp;
        // Timestamps are microseconds since the first decoded call. A call 40 ms later gives
        // (40,000,000 ns) / 1000 = 40,000 µs.
        if (startTimeNs == 0) {
            startTimeNs = System.nanoTime();
            decodePresentationTimestamp = 0;
        } else {
            decodePresentationTimestamp = (System.nanoTime() - startTimeNs) / 1000L;
        }

        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int consumed = 0;
        try {
            // Feed the frame into input buffers, in several chunks if one buffer is too small.
            while (consumed < len) {
                int left = len - consumed;
                final int offset = start + consumed;

                // When no input buffer frees up within the timeout, nothing is consumed this
                // round. Output is still drained, which can free a buffer, and the loop then tries
                // again.
                final int inputIndex = codec.dequeueInputBuffer(outputTimeoutUs);
                if (inputIndex >= 0) {
                    final ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
                    final int canPut = inputBuffer.remaining();
                    // For example, with len 300,000 and an input buffer that can take 200,000
                    // bytes, the first pass queues 200,000 and the next queues the remaining
                    // 100,000. Both chunks carry the same timestamp.
                    if (canPut >= left) {
                        inputBuffer.put(data, offset, left);
                        consumed += left;
                        codec.queueInputBuffer(inputIndex, 0, left, decodePresentationTimestamp, 0);
                    } else {
                        inputBuffer.put(data, offset, canPut);
                        consumed += canPut;
                        codec.queueInputBuffer(inputIndex, 0, canPut, decodePresentationTimestamp, 0);
                    }
                }

                int outputIndex;
                // Keeps draining while frames or format changes arrive. Any other negative result,
                // such as a timeout, ends the drain and returns control to input feeding.
                do {
                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, outputTimeoutUs);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        format = codec.getOutputFormat();
                        // Semi-planar variants keep U and V interleaved in one plane, so they take
                        // the NV12 conversion. Planar variants, and unknown values, take the I420
                        // one.
                        final int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        switch (colorFormat) {
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                outputNv12 = true;
                                break;
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                                outputNv12 = false;
                                break;
                            default:
                                Log.w("HwH264Decoder", "unknown format " + colorFormat);
                                outputNv12 = false;
                                break;
                        }
                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        // KEY_STRIDE and KEY_SLICE_HEIGHT may be absent, in which case getInteger
                        // throws. They then fall back to the uncropped width and height.
                        stride = 0;
                        try {
                            stride = format.getInteger(MediaFormat.KEY_STRIDE);
                        } catch (Exception ignored) {
                        }
                        sliceHeight = 0;
                        try {
                            sliceHeight = format.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                        } catch (Exception ignored) {
                        }
                        if (stride <= 0) {
                            stride = width;
                        }
                        if (sliceHeight <= 0) {
                            sliceHeight = height;
                        }
                        // Crop bounds are inclusive: crop-left 0 and crop-right 1279 give a width
                        // of 1279 + 1 - 0 = 1280. Stride and sliceHeight keep the padded buffer
                        // size, such as 1280 by 736 for a 720-line picture.
                        if (format.containsKey(MediaFormat.KEY_CROP_LEFT) && format.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                            width = format.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - format.getInteger(MediaFormat.KEY_CROP_LEFT);
                        }
                        if (format.containsKey(MediaFormat.KEY_CROP_TOP) && format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                            height = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - format.getInteger(MediaFormat.KEY_CROP_TOP);
                        }
                    } else if (outputIndex >= 0) {
                        if (null == outputSurface) {
                            // The Image path needs getOutputImage, and it is used only on API 22
                            // and above. It takes its size from the image's crop rectangle rather
                            // than from the format fields.
                            if (useFlexibleYuv && Build.VERSION.SDK_INT >= 22) {
                                final Image outputImage = codec.getOutputImage(outputIndex);
                                if (null != outputImage) {
                                    final Rect cropRect = outputImage.getCropRect();
                                    final int fw = cropRect.width();
                                    final int fh = cropRect.height();
                                    // I420 holds a full-size Y plane plus quarter-size U and V
                                    // planes: 1280 x 720 gives 921,600 + 460,800 = 1,382,400
                                    // bytes. The array is reallocated only when that size changes.
                                    final int size = fw * fh * 3 / 2;
                                    if (null == i420Buffer || i420Buffer.length != size) {
                                        i420Buffer = new byte[size];
                                    }
                                    convertImageToI420(outputImage, i420Buffer);
                                    if (null != listener && null != listener.get()) {
                                        listener.get().onSizeChanged(fw, fh);
                                    }
                                }
                            } else {
                                final ByteBuffer outputBuffer = codec.getOutputBuffers()[outputIndex];
                                if (bufferInfo.size > 0) {
                                    // This path relies on width, height, stride and sliceHeight
                                    // from the last format-change event.
                                    final int size = width * height * 3 / 2;
                                    if (null == i420Buffer || i420Buffer.length != size) {
                                        i420Buffer = new byte[size];
                                    }
                                    // An output buffer holding fewer bytes than a full I420 frame
                                    // is released without conversion or callback.
                                    if (outputBuffer.remaining() >= size) {
                                        if (outputNv12) {
                                            Decoder.nativeNV12BuffertoI420(outputBuffer, stride, sliceHeight, i420Buffer, width, height);
                                        } else {
                                            Decoder.nativeI420BuffertoI420(outputBuffer, stride, sliceHeight, i420Buffer, width, height);
                                        }
                                        if (null != listener && null != listener.get()) {
                                            listener.get().onSizeChanged(width, height);
                                        }
                                    }
                                }
                            }
                            // Render is false because no surface is attached; the bytes have
                            // already been copied out.
                            codec.releaseOutputBuffer(outputIndex, false);
                        } else {
                            if (null != listener && null != listener.get()) {
                                listener.get().onSizeChanged(width, height);
                            }
                            // Render set to true sends this frame to outputSurface.
                            codec.releaseOutputBuffer(outputIndex, true);
                        }
                    }
                } while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
            }
        } catch (Exception e) {
            // A failure while feeding or draining drops the rest of this call. The codec is kept,
            // so the next call continues with it.
            e.printStackTrace();
            if (null != listener && null != listener.get()) {
                listener.get().sendStatusMessage();
            }
        }
    }

    /**
     * Returns the first index i in [offset, end - tag.length) where tag occurs, or -1 if there is
     * none.
     */
    public static int indexOfBytes(byte[] src, int end, int offset, byte[] tag) {
        int j;
        // The bound leaves at least one byte after a full match: with end 10 and a four-byte tag,
        // i stops at 5.
        for (int i = offset; i < end - tag.length; i++) {
            if (src[i] == tag[0]) {
                for (j = 1; j < tag.length; j++) {
                    if (src[i + j] != tag[j]) break;
                }
                if (j == tag.length) return i;
            }
        }
        return -1;
    }

    /**
     * Image planes can be padded (row stride) or interleaved (pixel stride 2 for NV12-style
     * chroma). Both strides of every plane and the crop rectangle are passed on, so the native
     * call can write a tightly packed I420 frame of the cropped size.
     */
    public static void convertImageToI420(Image image, byte[] i420) {
        final Rect cropRect = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int yRowStride = planes[0].getRowStride();
        final int uRowStride = planes[1].getRowStride();
        final int vRowStride = planes[2].getRowStride();
        final int yPixelStride = planes[0].getPixelStride();
        final int uPixelStride = planes[1].getPixelStride();
        final int vPixelStride = planes[2].getPixelStride();
        Decoder.nativeImageToI420(i420, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                yRowStride, uRowStride, vRowStride,
                yPixelStride, uPixelStride, vPixelStride,
                cropRect.top, cropRect.left, cropRect.width(), cropRect.height());
    }

    /**
     * Linear scan of the decoder's advertised color formats; an empty list yields false.
     */
    public static boolean supportsColorFormat(MediaCodecInfo.CodecCapabilities capabilities, int colorFormat) {
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            if (colorFormat == capabilities.colorFormats[i]) return true;
        }
        return false;
    }

    /**
     * Takes the same monitor as decodeLocked, so it cannot run in the middle of a decode made
     * through that method.
     */
    public final synchronized void releaseCodec() {
        if (null != codec) {
            codec.stop();
            codec.release();
            codec = null;
        }
        i420Buffer = null;
        spsBuffer = null;
        ppsBuffer = null;
        configured = false;
        // With started false, decode returns at once until the owner sets it again.
        started = false;
    }

    /**
     * Runs releaseCodec when the garbage collector finalizes this object, which also stops and
     * releases any codec still held.
     */
    @Override
    public final void finalize() {
        releaseCodec();
    }

    /**
     * Serializes decode calls against each other and against releaseCodec on this object's
     * monitor.
     */
    public final synchronized void decodeLocked(byte[] data, int offset, int len) {
        decode(data, offset, len);
    }

    /**
     * When non-null, frames are rendered here instead of being copied into i420Buffer.
     */
    public Surface outputSurface;
    public MediaCodec codec;
    public MediaFormat format;
    /**
     * Set from the output color format; it picks the NV12 or I420 byte-buffer conversion.
     */
    public boolean outputNv12;
    /**
     * Set after a successful start and cleared by releaseCodec.
     */
    public boolean configured;
    public boolean started;
    /**
     * Before configuration this is the owner's request. Without a surface, it is replaced by
     * whether the decoder supports flexible YUV.
     */
    public boolean useFlexibleYuv;
    /**
     * Zero means no frame has been timed yet since the last configuration.
     */
    public long startTimeNs;
    public ByteBuffer spsBuffer;
    public ByteBuffer ppsBuffer;
    /**
     * Reused across frames for the most recent decoded I420 picture, and reallocated only when the
     * frame size changes.
     */
    public byte[] i420Buffer;
    public int width;
    public int height;
    /**
     * Row and plane heights of the decoder's output buffers, which can exceed the cropped width
     * and height.
     */
    public int stride;
    public int sliceHeight;
    /**
     * Weakly held, so every call through it first checks that the callback is still present.
     */
    public WeakReference<DecoderCallback> listener;
}
