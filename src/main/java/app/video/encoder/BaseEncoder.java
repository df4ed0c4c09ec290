package app.video.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * One MediaCodec track of a recording. Its own thread drains the codec into the shared
 * EncoderConfig muxer each time frameAvailable() is called, and on stop signals end of stream,
 * drains the rest, stops its share of the muxer and releases the codec.
 */
public abstract class BaseEncoder implements Runnable {
    public final EncoderConfig config;
    public final EncoderCallback callback;
    public MediaCodec mediaCodec;
    public long presentationTimeUs;
    public long startPts;
    public int trackIndex = -1;
    public boolean muxerStarted;
    public final Object lock = new Object();
    public int drainRequests;
    public volatile boolean stopRequested;
    public boolean endOfStream;
    public Thread thread;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public BaseEncoder(EncoderConfig config, EncoderCallback callback) {
        this.config = config;
        this.callback = callback;
        config.addEncoder(this);
    }

    /**
     * Tells the codec that no more input follows.
     */
    public abstract void signalEndOfStream();

    /**
     * Starts the drain thread; the codec must have been started.
     */
    public final void startThread() {
        synchronized (lock) {
            stopRequested = false;
            drainRequests = 0;
            endOfStream = false;
        }
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
    }

    /**
     * Wakes the drain thread for one more drain round.
     */
    public final void frameAvailable() {
        synchronized (lock) {
            if (stopRequested) return;
            drainRequests++;
            lock.notifyAll();
        }
    }

    public final void requestStop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public final void run() {
        while (true) {
            boolean stop;
            boolean drainNow;
            synchronized (lock) {
                stop = stopRequested;
                drainNow = drainRequests > 0;
                if (drainNow) drainRequests--;
                if (!stop && !drainNow) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        stopRequested = true;
                    }
                    continue;
                }
            }
            if (stop) {
                try {
                    drain();
                    signalEndOfStream();
                    endOfStream = true;
                    drain();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            try {
                drain();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (muxerStarted) {
            config.stop();
            muxerStarted = false;
        }
        release();
    }

    /**
     * Queues an empty input buffer flagged end of stream.
     */
    public final void queueEndOfStream(long ptsUs) {
        MediaCodec codec = mediaCodec;
        if (codec == null) return;
        for (int tries = 0; tries < 100; tries++) {
            int index = codec.dequeueInputBuffer(10000L);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
        }
    }

    /**
     * Copies one chunk of raw input into the codec; false when no input buffer was free.
     */
    public final boolean queueInput(byte[] data, int length, long ptsUs) {
        MediaCodec codec = mediaCodec;
        if (codec == null) return false;
        int index = codec.dequeueInputBuffer(10000L);
        if (index < 0) return false;
        ByteBuffer input = codec.getInputBuffer(index);
        int size = Math.min(length, input.capacity());
        input.clear();
        input.put(data, 0, size);
        codec.queueInputBuffer(index, 0, size, ptsUs, 0);
        return true;
    }

    /**
     * Writes what the codec has produced. The first output format adds this track and starts the
     * muxer once every track has done so; until then samples are held back by waiting on the
     * muxer. With end of stream requested it keeps going until the codec reports it.
     */
    public final void drain() {
        MediaCodec codec = mediaCodec;
        if (codec == null) return;
        MediaCodec.BufferInfo info = bufferInfo;
        int idle = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 10000L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idle > 50) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) throw new IllegalStateException("format changed twice");
                trackIndex = config.addTrack(codec.getOutputFormat());
                muxerStarted = true;
                if (!config.start()) {
                    synchronized (config) {
                        while (!config.isStarted() && !stopRequested) {
                            try {
                                config.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The configuration already went to the muxer with the output format.
                    info.size = 0;
                }
                if (info.size != 0 && output != null && muxerStarted && config.isStarted()) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    config.writeSampleData(trackIndex, output, info);
                    presentationTimeUs = info.presentationTimeUs;
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.v("BaseEncoder", "end of stream");
                    return;
                }
            }
        }
    }

    public void release() {
        MediaCodec codec = mediaCodec;
        mediaCodec = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
