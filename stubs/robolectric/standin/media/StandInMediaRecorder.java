// Stand-in for the phone's microphone and AAC recorder behind android.media.MediaRecorder (audio
// only, on Robolectric's MediaRecorder shadow): from start() to stop() the output file grows as an
// MPEG-4 audio clip of silence, an ftyp box and an mdat box that gains a zeroed AAC frame of 1024
// samples for each 128 ms recorded (8 kHz at 12.2 kbit/s, the recorder's defaults); stop() writes
// the mdat box's length. The microphone hears nothing, so the amplitude stays 0.
package standin.media;

import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class StandInMediaRecorder extends ShadowMediaRecorder {
    static final int BIT_RATE = 12200;
    private static final int FRAME_MS = 128;
    private static final byte[] FRAME = new byte[BIT_RATE / 8 * FRAME_MS / 1000];
    private static final byte[] HEADER = "\0\0\0\030ftypM4A \0\0\0\0M4A isom\0\0\0\010mdat".getBytes(StandardCharsets.ISO_8859_1);
    private RandomAccessFile file;
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        try {
            file = new RandomAccessFile(getOutputPath(), "rw");
            file.setLength(0);
            file.write(HEADER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        started = System.nanoTime();
        Thread microphone = new Thread(() -> {
            try {
                while (record()) {
                    Thread.sleep(FRAME_MS);
                }
            } catch (InterruptedException e) {
                // recording ends
            }
        }, "StandInMicrophone");
        microphone.setDaemon(true);
        microphone.start();
    }

    private synchronized boolean record() {
        if (file == null) {
            return false;
        }
        try {
            long frames = (System.nanoTime() - started) / 1000000 / FRAME_MS;
            for (long n = (file.length() - HEADER.length) / FRAME.length; n < frames; n++) {
                file.write(FRAME);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void finish() {
        if (file != null) {
            try {
                if (record()) {
                    file.seek(HEADER.length - 8);
                    file.writeInt((int) file.length() - HEADER.length + 8);
                }
                file.close();
            } catch (IOException e) {
                // the clip stays as far as it was written
            }
            file = null;
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        finish();
    }

    @Implementation
    @Override
    protected void release() {
        finish();
        super.release();
    }
}
