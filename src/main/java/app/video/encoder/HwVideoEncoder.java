package app.video.encoder;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Bundle;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;

import app.webcam.FrameDispatcher;

import java.nio.ByteBuffer;

/**
 * Hardware stream encoder (H.264, HEVC or AV1) for the live outputs. Frames come in through
 * encode (drawn through EGL when a shared context was given, otherwise copied as I420); an
 * OutputTask thread drains the codec after each frame and hands every frame with the codec
 * configuration to the FrameDispatcher.
 */
public final class HwVideoEncoder {
    public final String mimeType;
    public final Object lock = new Object();
    public volatile boolean running;
    public int keyFrameCount;
    public int keyFrameIntervalMs;
    public long lastKeyFrameTime;
    public MediaCodec codec;
    public EglInputSurface inputSurface;
    public FrameDispatcher callback;
    public int width;
    public int height;
    public ByteBuffer configBuffer;
    public int configSize;
    public ByteBuffer frameBuffer;
    public Thread outputThread;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public HwVideoEncoder(String mimeType) {
        this.mimeType = mimeType;
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * bitRate -1 takes the size-based default; profile 1..3 is AVC baseline, main, high (0 leaves
     * the codec's default). On any failure the encoder is left not running.
     */
    public final void prepare(EGLContext sharedContext, int width, int height, boolean useLegacy,
                              int bitRate, int keyframeInterval, int profile, FrameDispatcher callback) {
        if (running) return;
        // A stopped encoder's output thread releases its codec first, so it cannot release the
        // new one.
        final Thread previous = outputThread;
        if (previous != null && previous != Thread.currentThread()) {
            try {
                previous.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            prepareLocked(sharedContext, width, height, useLegacy, bitRate, keyframeInterval, profile, callback);
        }
    }

    public final void prepareLocked(EGLContext sharedContext, int width, int height, boolean useLegacy,
                                    int bitRate, int keyframeInterval, int profile, FrameDispatcher callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.configSize = 0;
        this.keyFrameIntervalMs = keyframeInterval * 1000;
        this.lastKeyFrameTime = 0;
        final boolean surfaceInput = !useLegacy && sharedContext != null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, surfaceInput
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            int rate = bitRate > 0 ? bitRate
                    : (int) (7.5f * width * height * (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType) ? 1.0 : 0.6));
            format.setInteger(MediaFormat.KEY_BIT_RATE, rate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, keyframeInterval));
            if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType) && profile > 0) {
                int avcProfile = profile == 1 ? MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                        : profile == 2 ? MediaCodecInfo.CodecProfileLevel.AVCProfileMain
                        : MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                format.setInteger(MediaFormat.KEY_PROFILE, avcProfile);
                format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
            }
            String name = VideoEncoder.findEncoderName(width, height, mimeType);
            codec = name != null ? MediaCodec.createByCodecName(name) : MediaCodec.createEncoderByType(mimeType);
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                // Some codecs refuse the profile; retried with their default.
                format.removeKey(MediaFormat.KEY_PROFILE);
                format.removeKey(MediaFormat.KEY_LEVEL);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            if (surfaceInput) {
                inputSurface = new EglInputSurface(codec.createInputSurface(), sharedContext, 0, 0);
            }
            codec.start();
            running = true;
            outputThread = new Thread(new OutputTask(this, "video/av01".equals(mimeType) ? 1 : 0), "HwVideoEncoder");
            outputThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            running = false;
            releaseEncoder(this);
        }
    }

    /**
     * One I420 frame. srcSurface is the frame already drawn on the shared EGL context, blitted
     * when this encoder has an EGL input surface that shares it.
     */
    public final void encode(ByteBuffer yuv, EGLSurface srcSurface, int width, int height) {
        synchronized (this) {
            final MediaCodec mediaCodec = codec;
            if (!running || mediaCodec == null) return;
            final long now = System.currentTimeMillis();
            // While keyFrameCount is positive a key frame is asked for at most once per second.
            if (keyFrameCount > 0) {
                if (now - lastKeyFrameTime > 1000) {
                    keyFrameCount--;
                    lastKeyFrameTime = now;
                    requestKeyFrame();
                }
            } else if (keyFrameIntervalMs > 0 && now - lastKeyFrameTime > keyFrameIntervalMs) {
                lastKeyFrameTime = now;
                requestKeyFrame();
            }
            final long ptsUs = RTMPPublisher.nativeMicroTime();
            try {
                final EglInputSurface surface = inputSurface;
                if (surface != null) {
                    if (srcSurface != null && surface.sharedContext) {
                        surface.renderFromSurface(srcSurface, width, height, ptsUs);
                    } else {
                        yuv.position(0);
                        surface.renderI420(ptsUs, yuv, width, height);
                    }
                } else {
                    int index = mediaCodec.dequeueInputBuffer(1001L);
                    if (index >= 0) {
                        Image image = mediaCodec.getInputImage(index);
                        if (image != null) {
                            Image.Plane[] planes = image.getPlanes();
                            Decoder.nativeI420toImage(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                                    planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride(),
                                    planes[1].getPixelStride(), planes[2].getPixelStride(),
                                    image.getCropRect().top, image.getCropRect().left,
                                    image.getCropRect().width(), image.getCropRect().height(),
                                    yuv, width, height);
                        }
                        mediaCodec.queueInputBuffer(index, 0, width * height * 3 / 2, ptsUs, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    public final void requestKeyFrame() {
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The output thread releases the codec once it sees running cleared.
     */
    public final void stop() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void release() {
        stop();
        final Thread thread = outputThread;
        if (thread == null || !thread.isAlive()) {
            releaseEncoder(this);
        }
    }

    public static void releaseEncoder(HwVideoEncoder encoder) {
        synchronized (encoder) {
            final MediaCodec mediaCodec = encoder.codec;
            encoder.codec = null;
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    mediaCodec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final EglInputSurface surface = encoder.inputSurface;
            encoder.inputSurface = null;
            if (surface != null) {
                try {
                    surface.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            encoder.configSize = 0;
            encoder.outputThread = null;
        }
    }

    /**
     * H.264/HEVC: the codec's output is Annex B; the configuration (SPS/PPS, with VPS for HEVC)
     * is kept and handed on with every key frame.
     */
    public static void drainAnnexB(HwVideoEncoder encoder) {
        drain(encoder);
    }

    /**
     * AV1: OBUs as the codec gives them; the configuration is the codec's csd-0
     * (AV1CodecConfigurationRecord) or its codec-config buffer.
     */
    public static void drainAv1Output(HwVideoEncoder encoder) {
        drain(encoder);
    }

    public static void drain(HwVideoEncoder encoder) {
        final MediaCodec mediaCodec = encoder.codec;
        if (mediaCodec == null) return;
        final MediaCodec.BufferInfo info = encoder.bufferInfo;
        while (encoder.running) {
            int index = mediaCodec.dequeueOutputBuffer(info, 1000L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mediaCodec.getOutputFormat();
                ByteBuffer csd0 = format.getByteBuffer("csd-0");
                ByteBuffer csd1 = format.getByteBuffer("csd-1");
                ByteBuffer csd2 = format.getByteBuffer("csd-2");
                int size = remaining(csd0) + remaining(csd1) + remaining(csd2);
                if (size > 0) {
                    ByteBuffer config = ensure(encoder.configBuffer, size);
                    config.clear();
                    if (csd0 != null) config.put(csd0.duplicate());
                    if (csd1 != null) config.put(csd1.duplicate());
                    if (csd2 != null) config.put(csd2.duplicate());
                    config.flip();
                    encoder.configBuffer = config;
                    encoder.configSize = size;
                }
            } else if (index >= 0) {
                ByteBuffer output = mediaCodec.getOutputBuffer(index);
                if (output != null && info.size > 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        ByteBuffer config = ensure(encoder.configBuffer, info.size);
                        config.clear();
                        config.put(output);
                        config.flip();
                        encoder.configBuffer = config;
                        encoder.configSize = info.size;
                    } else {
                        // The dispatch gets a direct copy: the codec's buffer goes back below.
                        ByteBuffer frame = ensure(encoder.frameBuffer, info.size);
                        frame.clear();
                        frame.put(output);
                        frame.flip();
                        encoder.frameBuffer = frame;
                        final boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        final FrameDispatcher dispatcher = encoder.callback;
                        if (dispatcher != null) {
                            ByteBuffer config = encoder.configBuffer;
                            if (config != null) config.position(0);
                            dispatcher.dispatchFrame(frame, info.size, config, encoder.configSize, key,
                                    encoder.width, encoder.height, info.presentationTimeUs);
                        }
                    }
                }
                mediaCodec.releaseOutputBuffer(index, false);
            }
        }
    }

    private static int remaining(ByteBuffer buffer) {
        return buffer == null ? 0 : buffer.remaining();
    }

    private static ByteBuffer ensure(ByteBuffer buffer, int size) {
        if (buffer == null || buffer.capacity() < size) {
            return ByteBuffer.allocateDirect(size);
        }
        return buffer;
    }
}
