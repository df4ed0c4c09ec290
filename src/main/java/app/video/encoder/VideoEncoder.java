/*
 * Drives an Android MediaCodec video encoder. The constructor picks the MIME type and bitrate from
 * the default shared preferences. startEncoder creates and configures the codec for one of two
 * kinds of input. With surface input, frames arrive through a raw Surface or an EglInputSurface.
 * With buffer input, queueFrame copies I420 frames into the codec's input Images.
 * signalEndOfStream and release check which of the two surfaces exists, so they must run after
 * startEncoder. The static helpers scan the device codec list to choose an encoder that accepts
 * the requested size.
 */
package app.video.encoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.gallalio.android.OpenH264.Decoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class VideoEncoder extends BaseEncoder {
    /**
     * Set only by configureSurface when useSurfaceInput is false. A non-null value makes
     * signalEndOfStream end the stream on the codec side instead of queueing an end-of-stream
     * buffer.
     */
    public EglInputSurface eglSurface;
    public final EGLContext eglContext;
    public final int width;
    public final int height;
    /**
     * True means callers draw straight into inputSurface. False means buffer input, or an
     * EGL-wrapped surface when useHardwareApi lets the surface path succeed.
     */
    public final boolean useSurfaceInput;
    public final boolean useHardwareApi;
    public final String mimeType;
    /**
     * Only a positive value is used, as megabits per second. Both 0 (unparsable or no context) and
     * -1 (custom bitrate off) fall through to the size-based formula in computeBitrate.
     */
    public final float customBitrate;
    /**
     * Records whether configureColorFormat picked a planar or semi-planar layout. It keeps its
     * previous value when none of the listed formats is supported.
     */
    public boolean planarFormat = true;
    public Surface inputSurface;
    /**
     * Built once when the class loads and shared by supportsSize and findEncoderName.
     * getSupportedSizes builds its own REGULAR_CODECS list instead.
     */
    public static final MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();

    /**
     * For example, "OMX.google.h264.encoder" and "c2.android.avc.encoder" give false. Any other
     * name starting with "omx." or "c2." gives true, and a name with neither prefix gives false.
     */
    public static boolean isVendorCodec(String codecName) {
        String name = codecName.toLowerCase();
        if (name.startsWith("omx.google.") || name.startsWith("c2.android."))
            return false;

        return name.startsWith("omx.") || name.startsWith("c2.");
    }

    /**
     * Width and height are checked separately against the encoder's width and height ranges, so
     * this returns true when one encoder's two ranges contain them.
     */
    public static boolean supportsSize(int width, int height, String mimeType) {
        for (MediaCodecInfo mci : codecInfos) {
            if (!mci.isEncoder())
                continue;

            for (String type : mci.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.VideoCapabilities vCaps = mci.getCapabilitiesForType(mimeType).getVideoCapabilities();
                    if (vCaps == null)
                        continue;

                    Range<Integer> wRange = vCaps.getSupportedWidths();
                    Range<Integer> hRange = vCaps.getSupportedHeights();
                    if (wRange.contains(width) && hRange.contains(height))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Makes two passes over codecInfos. The first accepts only hardware or vendor encoders; the
     * second accepts any encoder, so a software encoder is returned only when no preferred one
     * fits the size.
     */
    public static String findEncoderName(int width, int height, String mimeType) {
        for (MediaCodecInfo mci : codecInfos) {
            if (!mci.isEncoder())
                continue;

            // From API 29 the platform reports hardware acceleration directly; older versions fall
            // back to the name-prefix test in isVendorCodec.
            if (Build.VERSION.SDK_INT >= 29) {
                if (!mci.isHardwareAccelerated())
                    continue;

                for (String type : mci.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        MediaCodecInfo.VideoCapabilities vCaps = mci.getCapabilitiesForType(mimeType).getVideoCapabilities();
                        if (vCaps == null)
                            continue;

                        Range<Integer> wRange = vCaps.getSupportedWidths();
                        Range<Integer> hRange = vCaps.getSupportedHeights();
                        if (wRange.contains(width) && hRange.contains(height))
                            return mci.getName();
                    }
                }
            } else {
                String codecName = mci.getName();
                if (!isVendorCodec(codecName))
                    continue;

                for (String type : mci.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        MediaCodecInfo.VideoCapabilities vCaps = mci.getCapabilitiesForType(mimeType).getVideoCapabilities();
                        if (vCaps == null)
                            continue;

                        Range<Integer> wRange = vCaps.getSupportedWidths();
                        Range<Integer> hRange = vCaps.getSupportedHeights();
                        if (wRange.contains(width) && hRange.contains(height))
                            return codecName;
                    }
                }
            }
        }

        // Fallback pass with no hardware or vendor filter: the first encoder whose ranges contain
        // the size wins.
        for (MediaCodecInfo mci : codecInfos) {
            if (!mci.isEncoder())
                continue;

            for (String type : mci.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.VideoCapabilities vCaps = mci.getCapabilitiesForType(mimeType).getVideoCapabilities();
                    if (vCaps == null)
                        continue;

                    Range<Integer> wRange = vCaps.getSupportedWidths();
                    Range<Integer> hRange = vCaps.getSupportedHeights();
                    if (wRange.contains(width) && hRange.contains(height))
                        return mci.getName();
                }
            }
        }

        // Null makes createCodec let MediaCodec pick an encoder by MIME type alone.
        return null;
    }

    /**
     * Linear scan of the codec's advertised color formats for an exact match.
     */
    public static boolean supportsColorFormat(MediaCodecInfo.CodecCapabilities capabilities, int colorFormat) {
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int format = capabilities.colorFormats[i];
            if (colorFormat == format) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks each candidate size against every AVC encoder. A size accepted by several encoders is
     * added once per encoder, so the list can hold repeats.
     */
    public static ArrayList getSupportedSizes(Size sizes[]) {
        ArrayList<Size> supportSizes = new ArrayList<>();
        MediaCodecList sMCL = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mcis = sMCL.getCodecInfos();

        for (MediaCodecInfo mci : mcis) {
            if (!mci.isEncoder())
                continue;

            for (String type : mci.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    MediaCodecInfo.VideoCapabilities vCaps = mci.getCapabilitiesForType("video/avc").getVideoCapabilities();
                    if (vCaps == null)
                        continue;

                    Range<Integer> wRange = vCaps.getSupportedWidths();
                    Range<Integer> hRange = vCaps.getSupportedHeights();
                    for (Size sz : sizes)
                        if (wRange.contains(sz.getWidth()) && hRange.contains(sz.getHeight())) {
                            supportSizes.add(sz);
                        }
                }
            }
        }

        return supportSizes;
    }

    public static Boolean hwAvcSupported = null;
    public static Boolean swAvcSupported = null;

    /**
     * Resolves useHardwareApi, mimeType and customBitrate once, because those fields are final.
     * The context is read from config.contextRef, and a null context gives fixed defaults.
     */
    public VideoEncoder(EncoderConfig config, EncoderCallback callback, int width, int height,
                 boolean useSurfaceInput, EGLContext eglContext) {
        super(config, callback);

        this.width = width;
        this.height = height;
        this.useSurfaceInput = useSurfaceInput;
        this.eglContext = eglContext;

        Context context = (Context) config.contextRef.get();
        if (context != null) {
            SharedPreferences settingsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference is inverted: leaving "hw_use_legacy_api" off keeps useHardwareApi
            // true, which makes startEncoder try the surface path first for buffer input.
            useHardwareApi = !settingsSharedPreferences.getBoolean("hw_use_legacy_api", false);
            String mp4Format = PreferenceManager.getDefaultSharedPreferences(context).getString("mp4_format", "0");
            // HEVC ("1") or AV1 ("2") is chosen only if some encoder accepts the size; otherwise
            // AVC is used, as it is for any other value.
            if ("1".equals(mp4Format)) {
                mimeType = supportsSize(width, height, MediaFormat.MIMETYPE_VIDEO_HEVC) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
            } else if ("2".equals(mp4Format)) {
                mimeType = supportsSize(width, height, "video/av01") ? "video/av01" : MediaFormat.MIMETYPE_VIDEO_AVC;
            } else {
                mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            }

            float customBitrate;
            try {
                // For example, "10" parses to 10.0f; a non-numeric string becomes 0, which
                // computeBitrate treats as unset.
                customBitrate = Float.parseFloat(settingsSharedPreferences.getString("bitrate", "10"));
            } catch (NumberFormatException e) {
                customBitrate = 0;
            }
            this.customBitrate = settingsSharedPreferences.getBoolean("custom_bitrate", false)
                    ? customBitrate : -1.0f;
        } else {
            // Without a context, the defaults are AVC with the computed bitrate (0 is not
            // positive) and the hardware surface attempt enabled.
            useHardwareApi = true;
            customBitrate = 0;
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        }
    }

    @Override
    public final void release() {
        super.release();

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
    }

    @Override
    public final void signalEndOfStream() {
        // No surface exists, so the codec takes buffer input and the end of stream is queued as a
        // buffer with a timestamp in microseconds relative to startPts.
        if (eglSurface == null && inputSurface == null) {
            long pts = System.nanoTime() / 1000;
            if (startPts == 0)
                startPts = pts;

            // If no frame set startPts, it is set to now here, so pts - startPts is 0 and the
            // end-of-stream timestamp is 0.
            queueEndOfStream(startPts == 0 ? 0 : pts - startPts);
        } else {
            // With surface input, the codec must be told directly, because no input buffers are
            // dequeued in that mode.
            mediaCodec.signalEndOfInputStream();
        }
    }

    public final int computeBitrate() {
        if (customBitrate > 0) {
            // For example, 10 gives (int)(10 * 1024 * 1024) = 10,485,760 bits per second.
            return (int) (customBitrate * 1024 * 1024);
        } else {
            // Codecs other than AVC get 60% of the AVC bitrate
            int bitrate = (int) (7.5f * width * height
                    * (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? 1.0 : 0.6));
            // For example, 1920x1080 AVC gives 7.5 * 2,073,600 = 15,552,000; HEVC or AV1 at the
            // same size gives 9,331,200.
            return bitrate;
        }
    }

    /**
     * Tries the encoder named by findEncoderName. If there is no name, or the named codec cannot
     * be created, it falls back to MediaCodec's default encoder for mimeType.
     */
    public final void createCodec(int width, int height) throws IOException {
        String encoderName = findEncoderName(width, height, mimeType);
        if (TextUtils.isEmpty(encoderName)) {
            mediaCodec = MediaCodec.createEncoderByType(mimeType);
        } else {
            try {
                mediaCodec = MediaCodec.createByCodecName(encoderName);
            } catch (Exception e) {
                mediaCodec = MediaCodec.createEncoderByType(mimeType);
            }
        }
    }

    /**
     * Copies one I420 frame into the codec's next input Image. The native call uses each plane's
     * row and pixel stride and the crop rectangle, so it works for planar and semi-planar layouts
     * alike.
     */
    public final void queueFrame(long pts, ByteBuffer data, int width, int height) {
        // Waits at most 1001 microseconds. If no input buffer is free, the frame is dropped and
        // nothing is queued.
        int index = mediaCodec.dequeueInputBuffer(1001L);
        if (index >= 0) {
            Image image = mediaCodec.getInputImage(index);
            if (image != null)
                Decoder.nativeI420toImage(image.getPlanes()[0].getBuffer(),
                        image.getPlanes()[1].getBuffer(),
                        image.getPlanes()[2].getBuffer(),
                        image.getPlanes()[0].getRowStride(),
                        image.getPlanes()[1].getRowStride(),
                        image.getPlanes()[2].getRowStride(),
                        image.getPlanes()[1].getPixelStride(),
                        image.getPlanes()[2].getPixelStride(),
                        image.getCropRect().top, image.getCropRect().left,
                        image.getCropRect().width(), image.getCropRect().height(),
                        data, width, height);

            // The declared size is the I420 size: for example, 1280x720 gives 1280 * 720 * 3 / 2 =
            // 1,382,400 bytes.
            mediaCodec.queueInputBuffer(index, 0, width * height * 3 / 2,
                    pts, 0);
        }
    }

    /**
     * Chooses the input path in order: caller surface, then EGL surface on a vendor codec, then
     * flexible YUV buffers (API 22+), then a probed color format.
     */
    public final void startEncoder() throws IOException {
        EncoderCallback encoderCallback = callback;
        // Resets the timing and muxer state kept in the base class so a restart begins a fresh
        // timeline and track.
        startPts = 0;

        trackIndex = -1;
        muxerStarted = false;

        try {
            if (useSurfaceInput) {
                configureSurface(width, height);
            } else {
                if (useHardwareApi) {
                    try {
                        // When useSurfaceInput is false, configureSurface throws IOException for a
                        // non-vendor codec. That throw is what sends non-vendor encoders to the
                        // buffer path below.
                        configureSurface(width, height);
                        return;
                    } catch (Exception ignored) {
                        // fall back to buffer input below
                        // What the surface setup left is released first, as the fallback makes a
                        // new codec and feeds it buffers.
                        release();
                    }
                }

                // From API 22, flexible YUV lets queueFrame write through getInputImage plane
                // strides; older versions probe concrete color formats instead.
                if (Build.VERSION.SDK_INT >= 22) {
                    configureVendorFormat(width, height);
                } else {
                    configureColorFormat(width, height);
                }
            }
        } finally {
            // onPrepared runs whether configuration succeeded, threw or returned early from the
            // surface path. Exceptions from the callback are printed and not propagated.
            if (encoderCallback != null) {
                try {
                    encoderCallback.onPrepared();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The semi-planar format set first is a default that the capability probe below overwrites.
     * The codec must exist before that probe, so createCodec comes after the common keys are set.
     */
    public final void configureColorFormat(int width, int height) throws IOException {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // The I-frame interval is in seconds, so with 30 fps a key frame comes about every 300
        // frames.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        createCodec(width, height);

        MediaCodecInfo.CodecCapabilities capabilities =
                mediaCodec.getCodecInfo().getCapabilitiesForType(mimeType);

        // The first supported format in this order wins: planar, semi-planar, packed planar,
        // packed semi-planar, then two vendor semi-planar variants. planarFormat records the
        // layout of the winner.
        if (supportsColorFormat(capabilities,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            planarFormat = true;
        } else if (supportsColorFormat(capabilities,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            planarFormat = false;
        } else if (supportsColorFormat(capabilities,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
            planarFormat = true;
        } else if (supportsColorFormat(capabilities,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
            planarFormat = false;
        } else if (supportsColorFormat(capabilities,
                MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
            planarFormat = false;
        } else if (supportsColorFormat(capabilities,
                MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
            planarFormat = false;
        }

        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
    }

    /**
     * Requests COLOR_FormatYUV420Flexible without probing, since queueFrame adapts to whatever
     * plane layout the codec's input Image reports.
     */
    public final void configureVendorFormat(int width, int height) throws IOException {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        createCodec(width, height);

        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
    }

    /**
     * Configures the codec to take frames from a Surface. The codec must be configured before
     * createInputSurface and started only after the surface exists.
     */
    public final void configureSurface(int width, int height) throws IOException {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        createCodec(width, height);

        // Only for EGL-fed buffer input: a non-vendor codec is released and the IOException makes
        // startEncoder fall back to buffer input.
        if (!useSurfaceInput && !isVendorCodec(mediaCodec.getName())) {
            mediaCodec.release();
            mediaCodec = null;
            throw new IOException();
        }

        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        Surface surface = mediaCodec.createInputSurface();
        // Callers that asked for surface input get the raw Surface. Otherwise it is wrapped in an
        // EglInputSurface that shares eglContext, so frames can be rendered into it.
        if (useSurfaceInput)
            inputSurface = surface;
        else
            eglSurface = new EglInputSurface(surface, eglContext, 0, 0);
        mediaCodec.start();
    }
}
