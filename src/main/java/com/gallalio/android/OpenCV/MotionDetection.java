/*
 * Runs motion detection on NV21 camera frames through a native detector. startDetector creates the
 * native handle, detectAndNotify hands a frame to it and posts a DETECTED_WHAT message carrying
 * Boolean.TRUE through handler when motion is reported, and stopDetector destroys the handle and
 * removes pending messages. A nativeHandle of 0 means stopped. detectAndNotify and stopDetector
 * both lock on the instance, so a frame is not analysed while the handle is being destroyed.
 */
package com.gallalio.android.OpenCV;

import android.os.Message;

import androidx.appcompat.app.h_2;

import dalvik.annotation.optimization.FastNative;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MotionDetection {

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("motiondetection");
    }

    public long nativeHandle = 0;
    public static final int DETECTED_WHAT = 0;

    public final h_2 handler = new h_2(this);

    public ByteBuffer buffer;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile boolean ready = false;
    public int threshold = 15;
    public WeakReference owner;

    private native long createMotionDetector();
    private native void destroyMotionDetector(long handle);
    @FastNative
    private native boolean detectFrameNV21(long handle, ByteBuffer nv21, int width, int height);

    public static void detectAndNotify(final MotionDetection self, final ByteBuffer imageNV21, final int width, final int height){
        synchronized (self) {
            // Frames that arrive before startDetector or after stopDetector are ignored.
            if (self.nativeHandle == 0)
                return;
            try {
                // An exception from the native call is swallowed, so that frame simply produces no
                // message.
                if(self.detectFrameNV21(self.nativeHandle, imageNV21, width, height))
                {
                    final Message msg = self.handler.obtainMessage(DETECTED_WHAT, Boolean.TRUE);
                    self.handler.sendMessage(msg);
                }
            } catch (final Exception e) {
            }
        }
    }

    public final void startDetector() {
        // A second call keeps the running detector instead of creating another.
        if (nativeHandle != 0)
            return;
        nativeHandle = createMotionDetector();
        // stopDetector shuts the executor down, and a shut-down executor rejects new tasks, so a
        // fresh one is made on restart.
        if(executor.isShutdown())
            executor = Executors.newSingleThreadExecutor();
        ready = false;
    }

    public final synchronized void stopDetector() {
        destroyMotionDetector(nativeHandle);
        nativeHandle = 0;
        // Pending detection messages are dropped, so none is delivered after stopping.
        handler.removeMessages(DETECTED_WHAT);
        executor.shutdown();
    }

    public final boolean isRunning() {
        return nativeHandle != 0;
    }

    @Override
    public final void finalize() {
        stopDetector();
    }
}
