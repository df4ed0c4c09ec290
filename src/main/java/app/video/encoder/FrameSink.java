package app.video.encoder;

import android.content.Context;
import android.location.Location;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * The MP4 recorder: one EncoderConfig muxer with a VideoEncoder and, when there is audio, an
 * AudioEncoder. The server feeds it frames through writeFrame; the viewers draw into the video
 * encoder's input surface and call frameAvailable. PCM comes through writeAudio.
 */
public final class FrameSink {
    public final WeakReference<Context> contextRef;
    public EncoderConfig muxer;
    public VideoEncoder encoder;
    public AudioEncoder audioEncoder;
    public volatile boolean recording;
    public String filePath;
    public DocumentFile documentFile;
    public Location location;
    public ParcelFileDescriptor fileDescriptor;
    public long startTimeUs;
    // Origin of the timestamps: the start of the recording for frames given through writeFrame,
    // 0 (the system's monotonic clock) when a renderer draws into the encoder's input surface.
    public long ptsOriginUs;

    public FrameSink(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * A recording falls back to AVC when the chosen format cannot take the size, so the size must
     * fit an AVC encoder.
     */
    public static boolean isSupported(Context context, int width, int height) {
        return VideoEncoder.supportsSize(width, height, MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    public final boolean isRecording() {
        return recording;
    }

    /**
     * Records into filePath, which the caller sets first.
     */
    public final synchronized boolean start(int width, int height, int sampleRate, int channelCount,
                                            boolean useSurfaceInput, EGLContext eglContext) {
        try {
            File file = new File(filePath);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            if (documentFile == null) documentFile = DocumentFile.fromFile(file);
            return begin(pfd, width, height, sampleRate, channelCount, useSurfaceInput, eglContext);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records into a document (MediaStore entry or a file of the SAF tree).
     */
    public final synchronized boolean startRecording(DocumentFile document, int width, int height, int sampleRate,
                                                     int channelCount, boolean useSurfaceInput, EGLContext eglContext) {
        Context context = contextRef.get();
        if (context == null || document == null) return false;
        documentFile = document;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(document.getUri(), "rw");
            if (pfd == null) return false;
            return begin(pfd, width, height, sampleRate, channelCount, useSurfaceInput, eglContext);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A sample rate or channel count of 0 or less records video only.
     */
    public final boolean begin(ParcelFileDescriptor pfd, int width, int height, int sampleRate, int channelCount,
                               boolean useSurfaceInput, EGLContext eglContext) {
        if (recording) return true;
        Context context = contextRef.get();
        if (context == null) {
            closeQuietly(pfd);
            return false;
        }
        fileDescriptor = pfd;
        EncoderConfig config = new EncoderConfig(context, pfd);
        if (config.muxer == null) {
            closeQuietly(pfd);
            fileDescriptor = null;
            return false;
        }
        muxer = config;
        if (location != null) {
            config.muxer.setLocation((float) location.getLatitude(), (float) location.getLongitude());
        }
        VideoEncoder video = new VideoEncoder(config, null, width, height, useSurfaceInput, eglContext);
        AudioEncoder audio = sampleRate > 0 && channelCount > 0
                ? new AudioEncoder(config, null, sampleRate, channelCount) : null;
        try {
            video.startEncoder();
            if (video.mediaCodec == null) throw new IllegalStateException("no video codec");
            if (audio != null) audio.startEncoder();
        } catch (Exception e) {
            e.printStackTrace();
            video.release();
            if (audio != null) audio.release();
            config.muxer.release();
            closeQuietly(pfd);
            muxer = null;
            fileDescriptor = null;
            return false;
        }
        startTimeUs = System.nanoTime() / 1000;
        video.startPts = startTimeUs;
        ptsOriginUs = video.inputSurface != null ? 0 : startTimeUs;
        video.startThread();
        if (audio != null) audio.startThread();
        encoder = video;
        audioEncoder = audio;
        recording = true;
        Log.i("FrameSink", "recording " + width + "x" + height + " " + video.mimeType + (audio != null ? " + AAC" : ""));
        return true;
    }

    /**
     * One camera frame (I420). Drawn through EGL when the encoder has an EGL surface (from the
     * shared read surface when there is one), otherwise copied into an input buffer.
     */
    public final void writeFrame(ByteBuffer yuvBuffer, EGLSurface srcSurface, int width, int height) {
        final VideoEncoder video = encoder;
        if (!recording || video == null || video.mediaCodec == null) return;
        final long now = System.nanoTime() / 1000;
        if (video.startPts == 0) video.startPts = now;
        final long pts = now - video.startPts;
        try {
            final EglInputSurface surface = video.eglSurface;
            if (surface != null) {
                if (srcSurface != null && surface.sharedContext) {
                    surface.renderFromSurface(srcSurface, width, height, pts);
                } else {
                    yuvBuffer.position(0);
                    surface.renderI420(pts, yuvBuffer, width, height);
                }
            } else if (video.inputSurface == null) {
                yuvBuffer.position(0);
                video.queueFrame(pts, yuvBuffer, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        video.frameAvailable();
    }

    /**
     * 16-bit PCM. Bytes the codec cannot take yet stay in the encoder's buffer for the next call.
     */
    public final void writeAudio(ByteBuffer data, int length) {
        final AudioEncoder audio = audioEncoder;
        if (!recording || audio == null || audio.mediaCodec == null || length <= 0) return;
        synchronized (audio) {
            if (audio.startPts == 0) {
                audio.startPts = System.nanoTime() / 1000;
                audio.nextPtsUs = audio.startPts - ptsOriginUs;
            }
            final ByteBuffer src = data.duplicate();
            final int n = Math.min(length, Math.min(src.remaining(), audio.buffer.length - audio.bufferFill));
            src.get(audio.buffer, audio.bufferFill, n);
            audio.bufferFill += n;
            try {
                if (audio.queueInput(audio.buffer, audio.bufferFill, audio.nextPtsUs)) {
                    audio.nextPtsUs += audio.samplesToUs(audio.bufferFill);
                    audio.bufferFill = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        audio.frameAvailable();
    }

    /**
     * Ends the recording; the encoders finish on their threads, then the file is closed and the
     * callback runs on this recorder's stop thread.
     */
    public final synchronized void stopRecording(final EncoderCallback callback) {
        if (!recording) return;
        recording = false;
        final VideoEncoder video = encoder;
        final AudioEncoder audio = audioEncoder;
        final EncoderConfig config = muxer;
        final ParcelFileDescriptor pfd = fileDescriptor;
        new Thread(new Runnable() {
            @Override
            public void run() {
                join(video);
                join(audio);
                try {
                    // Released here too when the muxer never started (no output reached it).
                    config.muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeQuietly(pfd);
                if (callback != null) {
                    try {
                        callback.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "FrameSink-stop").start();
    }

    public static void join(BaseEncoder encoder) {
        if (encoder == null) return;
        encoder.requestStop();
        Thread thread = encoder.thread;
        if (thread != null) {
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd == null) return;
        try {
            pfd.close();
        } catch (Exception ignored) {
        }
    }
}
