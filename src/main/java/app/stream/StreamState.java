/*
 * Shared state of one stream session: the reader, the worker thread reading it, the handler
 * receiving its messages, and the size and frame-rate counters that the reader updates.
 */
package app.stream;

import androidx.appcompat.app.h_2;

public final class StreamState {
    public final h_2 handler = new h_2(this);

    public synchronized void stop() {
        // active is cleared and the reader detached first, so the worker posts no error caused by
        // the close and onSizeChanged sends nothing more.
        active = false;
        MjpegStreamReader reader = this.reader;
        if (reader != null) {
            try {
                reader.stateRef = null;
                reader.close();
            } catch (Exception ignored) {
            }
        }
        WorkerThread worker = this.worker;
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException ignored) {
            }
            this.worker = null;
        }
        this.reader = null;
    }

    public long lastFpsTime;

    public int frameCount;

    public int height;

    public MjpegStreamReader reader = null;

    public com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost settings;

    public volatile boolean active = false;

    public WorkerThread worker;

    public int width;
}
