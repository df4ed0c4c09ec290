/*
 * Runs a capture loop on its own thread that reads 20 ms PCM frames from the activity's
 * AudioRecord and hands each frame, in turn, to the recorder when it has an encoder and is
 * recording, to the server when it is active and has any audio client or stream, and to the level
 * meter. The loop runs until running is set false from another thread or an exception ends it. A
 * stop takes effect only after the current read returns.
 */
package app.webcam.listeners;

import android.view.View;

import com.gallalio.android.Adts.Encoder;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;

import java.nio.ByteBuffer;

public final class AudioCaptureThread extends Thread {
    public final BaseServerActivity activity;
    /**
     * Checked once per frame. It is volatile so that a write from another thread is seen by this
     * loop.
     */
    public volatile boolean running = true;

    public AudioCaptureThread(BaseServerActivity act) {
        activity = act;
    }

    @Override
    public final void run() {
        final BaseServerActivity act = activity;
        setName("AudioThread");

        try {
            // 20 ms of 16-bit PCM
            int frameSizeInBytes = act.audioRecord.getSampleRate() * act.audioRecord.getChannelCount() * 2 / 50;
            // Integer math: 48000 Hz stereo gives 48000*2*2/50 = 3840 bytes, and mono gives 1920.
            // The one direct buffer is reused for every frame.
            ByteBuffer audioBuf = ByteBuffer.allocateDirect(frameSizeInBytes);
            while (running) {
                audioBuf.position(0);

                int bytesRead = act.audioRecord.read(audioBuf, frameSizeInBytes);
                // An empty or failed read waits 20 ms, about one frame, and tries again rather
                // than spinning.
                if (bytesRead <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                if (act.recorder.audioEncoder != null && act.recorder.recording) {
                    act.recorder.writeAudio(audioBuf, bytesRead);
                }
                if (act.server.active) {
                    if (!act.server.opusClients.isEmpty() || act.server.isRtmpActive() || act.server.isSrtActive() || !act.server.flvClients.isEmpty() || act.server.isRtspActive()) {
                        // Only the bytes this read filled are passed on, so a short read sends no
                        // stale bytes of the previous frame.
                        act.server.onAudioFrame(audioBuf, bytesRead);
                    }
                }
                // Frames are already delivered by here, so a hidden meter or the 30 ms throttle
                // below skips only the level calculation.
                if (act.voiceView.getVisibility() != View.VISIBLE)
                    continue;
                long now = System.currentTimeMillis();
                if (now - act.voiceView.lastUpdateTime < 30)
                    continue;
                act.voiceView.lastUpdateTime = now;

                // left level in the high 32 bits, right level in the low 16 bits
                long dBs = Encoder.nativePcmCalculateDB(audioBuf, bytesRead, act.audioChannelCount);
                int left = (int) (dBs >> 32), right = (int) (dBs & 0xFFFF);
                act.voiceView.setLevels(left, right);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
