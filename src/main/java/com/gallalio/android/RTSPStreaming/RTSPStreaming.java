/*
 * Wraps a native streaming object held in nativeHandle and forwards encoded media buffers to it.
 * The constructor only creates the native object. setStatusCallback attaches a listener for its
 * events. startPublish starts it with the given server name, credentials, port, video size, audio
 * format and codec flag. The send methods pass buffers straight through, with no running check and
 * no timestamp rewriting: video keeps the caller's timestamp, while audio is always sent with 0.
 * finalize clears the listener and then destroys the native object, so the handle is unusable
 * afterwards.
 */
package com.gallalio.android.RTSPStreaming;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

public final class RTSPStreaming {
    static {
        System.loadLibrary("c++_shared");
        // Loaded after the shared C++ runtime so the streaming library's dependency on it
        // resolves.
        System.loadLibrary("streaming");
    }

    public final long nativeHandle;
    public RTSPStreaming() {
        // No status listener is attached until setStatusCallback is called.
        nativeHandle = nativeCreate();
    }
    public final boolean isRunning() {
        return nativeIsRunning(nativeHandle);
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long ptr);

    private static native boolean nativeStartPublish(long ptr, String path, String serverName, String username, String password, int port, int videoWidth, int videoHeight, int sampleRate, int channelCount, boolean hevc);

    @FastNative
    private static native void nativeSendH264Packet(long ptr,ByteBuffer data, int length, long dts, boolean isIFrame);

    @FastNative
    private static native void nativeSendH264AVCCPacket(long ptr,ByteBuffer data, int length, long dts, boolean isIFrame);

    @FastNative
    private static native void nativeSendHEVCPacket(long ptr,ByteBuffer data, int length, long dts, boolean isIFrame);

    @FastNative
    private static native void nativeSendHEVCHVCCPacket(long ptr,ByteBuffer data, int length, long dts, boolean isIFrame);

    @FastNative
    private static native boolean nativeIsRunning(long ptr);

    @FastNative
    private static native void nativeSendAdtsPacket(long ptr,ByteBuffer data, int length, long dts);

    private static native void nativeStopPublish(long ptr);

    private static native void nativeSetStatusCallback(long ptr, IStatusCallback statusCallback);

    @Override
    public final void finalize() {
        // The listener is cleared first so the native side holds no reference to it while being
        // destroyed.
        nativeSetStatusCallback(nativeHandle, null);
        nativeDestroy(nativeHandle);
    }

    public final void setStatusCallback(IStatusCallback statusCallback) {
        nativeSetStatusCallback(nativeHandle, statusCallback);
    }

    /**
     * Returns the native start result, so callers can detect a failed start.
     */
    public final boolean startPublish(String serverName, String username, String password, int port, int videoWidth, int videoHeight, int sampleRate, int channelCount, boolean hevc) {
        // The stream is always served at the path "live" (rtsp://host:port/live).
        return nativeStartPublish(nativeHandle, "live", serverName, username, password, port, videoWidth, videoHeight, sampleRate, channelCount, hevc);
    }

    public final void stopPublish() {
        nativeStopPublish(nativeHandle);
    }

    public final void sendAudioPacket(ByteBuffer data, int length) {
        // Audio carries no caller timestamp: 0 is always passed as dts.
        nativeSendAdtsPacket(nativeHandle, data, length, 0);
    }

    /**
     * Expects H.264 in AVCC layout, where NAL units carry length prefixes; the timestamp is passed
     * through unchanged.
     */
    public final void sendH264AvccPacket(ByteBuffer data, int length, long currentTimeMicros, boolean isIFrame) {
        nativeSendH264AVCCPacket(nativeHandle, data, length, currentTimeMicros, isIFrame);
    }

    public final void sendH264Packet(ByteBuffer data, int length, long currentTimeMicros, boolean isIFrame) {
        nativeSendH264Packet(nativeHandle, data, length, currentTimeMicros, isIFrame);
    }

    public final void sendHevcPacket(ByteBuffer data, int length, long currentTimeMicros, boolean isIFrame) {
        nativeSendHEVCPacket(nativeHandle, data, length, currentTimeMicros, isIFrame);
    }

    /**
     * HVCC is the HEVC counterpart of the length-prefixed AVCC layout.
     */
    public final void sendHevcHvccPacket(ByteBuffer data, int length, long currentTimeMicros, boolean isIFrame) {
        nativeSendHEVCHVCCPacket(nativeHandle, data, length, currentTimeMicros, isIFrame);
    }
}
