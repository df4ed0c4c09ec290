/*
 * Sets up and starts an AAC-LC audio encoder through MediaCodec, and keeps a 64 KiB PCM staging
 * buffer with its fill level and the timestamp of the next input. startEncoder clears the
 * inherited and local state before it creates the codec, so a restarted encoder begins at time
 * zero. signalEndOfStream passes the running nextPtsUs to the inherited queueEndOfStream.
 */
package app.video.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

public final class AudioEncoder extends BaseEncoder {
    public final int channelCount;
    public final byte[] buffer = new byte[65536];
    public int bufferFill = 0;
    public long nextPtsUs = 0;
    public final int sampleRate;

    public AudioEncoder(EncoderConfig config, EncoderCallback callback, int sampleRateHz, int channelCount) {
        super(config, callback);
        this.sampleRate = sampleRateHz;
        this.channelCount = channelCount;
    }

    @Override
    public final void signalEndOfStream() {
        queueEndOfStream(nextPtsUs);
    }

    public final long samplesToUs(int samples) {
        // Divides by bytes per second for 16-bit PCM, so the argument is used as a byte count; for
        // example 4096 at 44100 Hz stereo gives 4096000000 / 176400 = 23219 µs, with integer
        // division dropping the fraction.
        return (samples * 1000000L) / ((this.channelCount * 2L) * this.sampleRate);
    }

    public final void startEncoder() throws IOException {
        // Resetting these before the codec exists means a second start does not carry the old
        // track index or timestamps into the new session.
        presentationTimeUs = 0L;
        trackIndex = -1;
        muxerStarted = false;
        bufferFill = 0;
        nextPtsUs = 0;
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        // max-input-size matches the 65536-byte buffer.
        format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Any channel count other than 1 gets the stereo mask.
        format.setInteger("channel-mask", channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger("bitrate", 128000);
        format.setInteger("channel-count", channelCount);
        format.setInteger("max-input-size", 65536);
        mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        // A failing onPrepared is only printed; the codec stays started.
        if (callback != null) {
            try {
                callback.onPrepared();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
