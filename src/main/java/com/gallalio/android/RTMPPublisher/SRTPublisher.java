/*
 * Wraps a native publishing object held in nativeHandle, sending encoded video and ADTS audio
 * buffers with timestamps measured from the start of publishing. The constructor creates the
 * native object and registers errorCallback with it. startPublish stores the stream settings,
 * starts the native session and resets the clock. After that, the send methods forward data only
 * while the native side reports it is running. Video is dropped until the first I-frame and audio
 * until video has started, so the stream opens on a key frame. finalize stops publishing,
 * unregisters the callback and destroys the native object, after which the handle must not be
 * used.
 */
package com.gallalio.android.RTMPPublisher;

import dalvik.annotation.optimization.FastNative;



import java.nio.ByteBuffer;

public final class SRTPublisher extends BasePublisher {
    static {
        // The shared C++ runtime is loaded first so the publisher library's dependency on it
        // resolves.
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");

    }

    /**
     * Microsecond clock reading taken at startPublish; every sent timestamp is an offset from it.
     */
    public long baseTimeMicros = 0;
    public long frameDurationMicros = 0;
    /**
     * Last audio timestamp sent, as an offset from baseTimeMicros; 0 means none since the last
     * start.
     */
    public long lastTimestamp = 0;
    /**
     * Set by the first I-frame after a start; gates both video and audio sending.
     */
    public boolean videoStarted = false;
    public int videoWidth, videoHeight, frameRate, sampleRate, channelCount;

    public final long nativeHandle;
    public SRTPublisher() {
        nativeHandle = nativeCreate();
        nativeSetErrorCallback(nativeHandle, errorCallback);
    }
    public final boolean isRunning() {
        return nativeIsRunning(nativeHandle);
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long ptr);

    private static native boolean nativeStartPublish(long ptr, String url, int width, int height, int frameRate, int sampleRate, int channelCount);

    @FastNative
    private static native void nativeSendH26XPacket(long ptr, ByteBuffer data, int length, boolean isIFrame, long dts);

    @FastNative
    private static native void nativeSendH26XAVCCPacket(long ptr, ByteBuffer data, int length, boolean isIFrame, long dts);

    @FastNative
    private static native boolean nativeIsRunning(long ptr);

    @FastNative
    private static native void nativeSendAdtsPacket(long ptr, ByteBuffer data, int length, long dts);

    private static native void nativeStopPublish(long ptr);

    private static native void nativeSetErrorCallback(long ptr, IErrorCallback errorCallback);

    @Override
    public final void finalize() {
        stopPublishing();
        nativeSetErrorCallback(nativeHandle, null);
        nativeDestroy(nativeHandle);
    }

    public final void startPublish(String url, int videoWidth, int videoHeight, int frameRate, int sampleRate, int channelCount) {
        // A second call while the native side runs leaves the settings and the clock untouched.
        if (isRunning()) {
            return;
        }

        this.url = url;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frameRate = frameRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;

        publishing = true;
        nativeStartPublish(nativeHandle, url, videoWidth, videoHeight, frameRate, sampleRate, channelCount);
        // Only with audio (a positive sample rate and channel count): one AAC frame of 1024
        // samples at 44100 Hz lasts 1024000000 / 44100 = 23219 microseconds.
        if (sampleRate > 0 && channelCount > 0) {
            frameDurationMicros = 1024000000L / sampleRate;
        }
        // Resetting the clock and flags makes each start, restarts included, begin a new timeline
        // and wait for a fresh I-frame.
        baseTimeMicros = RTMPPublisher.nativeMicroTime();
        lastTimestamp = 0;
        videoStarted = false;
    }

    @Override
    public final void restartPublish() {
        // Reuses the settings stored by the last startPublish call.
        startPublish(url, videoWidth, videoHeight, frameRate, sampleRate, channelCount);
    }

    @Override
    public final void stopNativePublish() {
        nativeStopPublish(nativeHandle);
    }

    public final void stopPublishing() {
        publishing = false;
        stopping = false;
        // Pending messages are dropped before the native stop, so nothing posted earlier to the
        // handler runs after it.
        handler.removeCallbacksAndMessages(null);
        nativeStopPublish(nativeHandle);
    }

    public final void sendAudioPacket(ByteBuffer data, int length) {
        if (isRunning()) {
            if (videoStarted) {
                long timeMicros = RTMPPublisher.nativeMicroTime() - baseTimeMicros;
                // Keep consecutive audio timestamps at least one frame duration apart
                if (lastTimestamp > 0 && timeMicros - lastTimestamp <= frameDurationMicros) {
                    // For example, with 23219 µs frames, a last stamp of 100000 and a reading of
                    // 110000, the packet is stamped 123219.
                    timeMicros = lastTimestamp + frameDurationMicros;
                }
                lastTimestamp = timeMicros;
                nativeSendAdtsPacket(nativeHandle, data, length, timeMicros);
            }
        }
    }

    public final void sendVideoPacket(ByteBuffer data, int length, long currentTimeMicros, boolean isIFrame) {
        if (isRunning()) {
            if (videoStarted || isIFrame) {
                videoStarted = true;
                // currentTimeMicros must come from the same clock as nativeMicroTime; earlier
                // readings are clamped, e.g. base − 5000 µs is sent as 0.
                currentTimeMicros = Math.max(currentTimeMicros - baseTimeMicros, 0);
                nativeSendH26XPacket(nativeHandle, data, length, isIFrame, currentTimeMicros);
            }
        }
    }
}
