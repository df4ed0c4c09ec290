/*
 * Plays an Ogg Opus audio stream on its own thread. Fixed 1024-byte reads are decoded with the
 * owner's codec and written to an AudioTrack created on the first decoded block. Each block is
 * also copied into the activity's recorder while it records. Status goes to the owner's handler:
 * what 1 arg1 0 when playback starts, what 0 arg1 2 when a read or decode fails while still
 * running, and what 1 arg1 1 whenever the thread ends. stopPlayback ends the loop and waits for
 * the thread.
 */
package app.webcam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.WebCam.Activities.VideoActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.nio.ByteBuffer;

public final class OggAudioPlayerThread extends Thread {
    public AudioTrack audioTrack;
    public final AudioStreamHolder owner;
    public DataInputStream input;
    /**
     * Volatile, so that a false written by stopPlayback on another thread is seen by the loop. It
     * also tells run whether a failure was expected.
     */
    public volatile boolean running = true;

    public OggAudioPlayerThread(AudioStreamHolder audioStreamHolder, DataInputStream dataInputStream) {
        super();
        this.owner = audioStreamHolder;
        this.input = dataInputStream;
    }

    /**
     * Clearing running alone would not end a thread blocked in readFully. Closing the input makes
     * that read throw, and since running is already false, no error message is sent. join then
     * blocks the caller until run has cleaned up.
     */
    public final void stopPlayback() {
        this.running = false;
        InputStream inputStream = this.input;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException unused) {
            }
            this.input = null;
        }
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void finalize() {
        stopPlayback();
    }

    @Override
    public final void run() {
        Handler handler = this.owner.handler;
        try {
            try {
                playLoop();
            } catch (Exception unused) {
                // A failure after stopPlayback is expected and goes unreported. Only an unexpected
                // failure sends the error message.
                if (this.running) {
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                }
                this.running = false;
            }
        } catch (Throwable th) {
            AudioTrack audioTrack4 = this.audioTrack;
            if (audioTrack4 != null) {
                audioTrack4.stop();
                audioTrack4.release();
                this.audioTrack = null;
            }
            InputStream inputStream3 = this.input;
            if (inputStream3 != null) {
                try {
                    inputStream3.close();
                } catch (IOException unused4) {
                }
                this.input = null;
            }
            Message message2 = new Message();
            message2.what = 1;
            message2.arg1 = 1;
            handler.sendMessage(message2);
            throw th;
        }
        // This is the normal end path, reached after playLoop exits or fails. It stops and
        // releases the track, closes the input and sends the end message.
        AudioTrack audioTrack2 = this.audioTrack;
        if (audioTrack2 != null) {
            audioTrack2.stop();
            audioTrack2.release();
            this.audioTrack = null;
        }
        InputStream inputStream = this.input;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException unused) {
            }
            this.input = null;
        }
        Message message3 = new Message();
        message3.what = 1;
        message3.arg1 = 1;
        handler.sendMessage(message3);
    }

    public final void playLoop() throws IOException {
        Reference weakReference = this.owner.activityRef;
        Codec codec = this.owner.codec;
        byte[] packet = new byte[1024];
        while (this.running) {
            // readFully blocks until all 1024 bytes arrive. End of stream throws EOFException,
            // which ends playback through run's catch, so a trailing partial packet is dropped.
            this.input.readFully(packet);
            ByteBuffer pcm = codec.decode(packet);
            if (pcm != null && pcm.remaining() > 0) {
                // The track is built from the codec's sample rate and channel count as read after
                // the first non-empty decode. Its buffer is four times that first block: a
                // 3,840-byte block gives a 15,360-byte buffer.
                if (this.audioTrack == null) {
                    int sampleRate = codec.getSampleRate();
                    int channelConfig = codec.getChannelCount() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
                    this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, pcm.remaining() * 4, AudioTrack.MODE_STREAM);
                    this.audioTrack.play();
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = 0;
                    this.owner.handler.sendMessage(message);
                }
                // The blocking write paces the loop to playback speed. It also advances pcm's
                // position, which is why the buffer is rewound before recording.
                this.audioTrack.write(pcm, pcm.remaining(), AudioTrack.WRITE_BLOCKING);
                if (weakReference.get() != null) {
                    pcm.position(0);
                    VideoActivity videoActivity = (VideoActivity) weakReference.get();
                    videoActivity.getClass();
                    // Recording errors are swallowed, so they never stop playback.
                    try {
                        if (videoActivity.recorder.muxer != null && videoActivity.recorder.recording) {
                            pcm.position(0);
                            videoActivity.recorder.writeAudio(pcm, pcm.remaining());
                        }
                    } catch (Exception unused) {
                    }
                }
            }
        }
    }
}
