// Stand-in for the Java half of the app's AAC/ADTS JNI encoder (native library not available):
// AAC-LC through the platform's MediaCodec, each frame handed out with its 7-byte ADTS header.
package com.gallalio.android.Adts;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class Encoder {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private MediaCodec codec;
    private int sampleRate;
    private int channelCount;
    private long samples;
    private ByteBuffer frame;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * Levels of 16-bit PCM for a VU meter, 0..100 (100 + dBFS of the RMS): left in the high 32
     * bits, right in the low 16 (mono gives both the same).
     */
    public static long nativePcmCalculateDB(ByteBuffer pcm, int length, int channelCount) {
        final int channels = channelCount == 2 ? 2 : 1;
        final double[] sum = new double[2];
        final int[] count = new int[2];
        final int base = pcm.position();
        for (int i = 0; i + 1 < length && base + i + 1 < pcm.limit(); i += 2) {
            final int c = (i / 2) % channels;
            final short s = (short) ((pcm.get(base + i) & 0xff) | (pcm.get(base + i + 1) << 8));
            sum[c] += (double) s * s;
            count[c]++;
        }
        final long left = level(sum[0], count[0]);
        final long right = channels == 2 ? level(sum[1], count[1]) : left;
        return (left << 32) | (right & 0xFFFF);
    }

    private static long level(double sum, int count) {
        if (count == 0 || sum <= 0) return 0;
        final double db = 20 * Math.log10(Math.sqrt(sum / count) / 32768.0);
        return Math.max(0, Math.min(100, Math.round(100 + db)));
    }

    public final synchronized boolean isInitialized() {
        return codec != null;
    }

    public final synchronized void init(int sampleRate, int channelCount) {
        if (codec != null) return;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.samples = 0;
        try {
            final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channelCount);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    /** Queues length bytes of 16-bit PCM from pcm's position. */
    public final synchronized void encode(ByteBuffer pcm, int length) {
        if (codec == null || length <= 0) return;
        try {
            final int index = codec.dequeueInputBuffer(10000L);
            if (index < 0) return;
            final ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            final ByteBuffer src = pcm.duplicate();
            final int size = Math.min(Math.min(length, src.remaining()), input.remaining());
            src.limit(src.position() + size);
            input.put(src);
            final long ptsUs = samples * 1000000L / Math.max(1, sampleRate);
            samples += size / (2L * Math.max(1, channelCount));
            codec.queueInputBuffer(index, 0, size, ptsUs, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The next encoded frame with its ADTS header, or null when none is ready. */
    public final synchronized ByteBuffer poll() {
        if (codec == null) return null;
        try {
            while (true) {
                final int index = codec.dequeueOutputBuffer(info, 0);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
                if (index < 0) return null;
                final ByteBuffer output = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size <= 0 || output == null) {
                    codec.releaseOutputBuffer(index, false);
                    continue;
                }
                final int total = info.size + 7;
                if (frame == null || frame.capacity() < total) frame = ByteBuffer.allocateDirect(total * 2);
                frame.clear();
                writeAdtsHeader(frame, total);
                output.position(info.offset);
                output.limit(info.offset + info.size);
                frame.put(output);
                frame.flip();
                codec.releaseOutputBuffer(index, false);
                return frame;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void writeAdtsHeader(ByteBuffer out, int frameLength) {
        int freqIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) freqIndex = i;
        }
        final int profile = 2; // AAC LC
        out.put((byte) 0xFF);
        out.put((byte) 0xF1);
        out.put((byte) (((profile - 1) << 6) | (freqIndex << 2) | (channelCount >> 2)));
        out.put((byte) (((channelCount & 3) << 6) | (frameLength >> 11)));
        out.put((byte) ((frameLength >> 3) & 0xFF));
        out.put((byte) (((frameLength & 7) << 5) | 0x1F));
        out.put((byte) 0xFC);
    }

    public final synchronized void stop() {
        release();
    }

    public final synchronized void release() {
        final MediaCodec c = codec;
        codec = null;
        if (c != null) {
            try {
                c.stop();
            } catch (Exception ignored) {
            }
            c.release();
        }
    }
}
