/*
 * Owns the MediaMuxer shared by the audio and video encoders of one recording, writing MPEG-4 to a
 * file descriptor, through MuxerFactory on API 26 and above and MuxerCompat below. Encoders
 * register with addEncoder, add their tracks and then each call start. The muxer starts only when
 * the start count reaches the number of registered encoders, and it is stopped and released once
 * stop calls bring that count to zero. Every method is synchronized on the instance, and start
 * wakes waiting threads with notifyAll.
 */
package app.video.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import compat.MuxerCompat;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class EncoderConfig {
    public final WeakReference contextRef;
    public final MediaMuxer muxer;
    public boolean started;
    public int startedCount;
    public int trackCount;
    public AudioEncoder audioEncoder;
    public VideoEncoder pendingVideo;

    public EncoderConfig(Context context, ParcelFileDescriptor pfd) {
        MediaMuxer muxerInstance = null;
        this.contextRef = new WeakReference(context);
        try {
            FileDescriptor fd = pfd.getFileDescriptor();
            if (Build.VERSION.SDK_INT >= 26) {
                muxerInstance = MuxerFactory.createMuxer(fd);
            } else {
                muxerInstance = MuxerCompat.createMuxer(context, fd);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        this.muxer = muxerInstance;
        this.startedCount = 0;
        this.trackCount = 0;
        this.started = false;
    }

    /**
     * Each encoder of the recording counts as one track; start() waits for all of them.
     */
    public final synchronized void addEncoder(BaseEncoder encoder) {
        if (encoder instanceof VideoEncoder) {
            this.pendingVideo = (VideoEncoder) encoder;
        } else if (encoder instanceof AudioEncoder) {
            this.audioEncoder = (AudioEncoder) encoder;
        }
        this.trackCount++;
    }

    /**
     * Tracks must be added before start. trackCount is counted by addEncoder; start() never starts
     * the muxer while it is 0.
     */
    public final synchronized int addTrack(MediaFormat format) {
        if (this.started) {
            throw new IllegalStateException("muxer already started");
        }
        int trackIx = this.muxer.addTrack(format);
        Log.i("MediaMuxerWrapper", "addTrack:trackNum=" + this.trackCount + ",trackIx=" + trackIx + ",format=" + format);
        return trackIx;
    }

    public final synchronized boolean isStarted() {
        return this.started;
    }

    public final synchronized boolean start() {
        Log.v("MediaMuxerWrapper", "start:");
        this.startedCount++;
        // With two registered encoders, the first start returns false and the second starts the
        // muxer and returns true.
        if (this.trackCount > 0 && this.startedCount == this.trackCount) {
            this.muxer.start();
            this.started = true;
            notifyAll();
            Log.v("MediaMuxerWrapper", "MediaMuxer started:");
        }
        return this.started;
    }

    public final synchronized void stop() {
        Log.v("MediaMuxerWrapper", "stop:mStatredCount=" + this.startedCount);
        // The muxer is stopped only after as many stop calls as start calls. A failing muxer.stop
        // is printed, and release still runs.
        this.startedCount--;
        if (this.trackCount > 0 && this.startedCount <= 0 && this.started) {
            try {
                this.muxer.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.muxer.release();
            this.started = false;
            Log.v("MediaMuxerWrapper", "MediaMuxer stopped:");
        }
    }

    public final synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Samples are dropped once startedCount is zero or below.
        if (this.startedCount > 0) {
            this.muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }
}
