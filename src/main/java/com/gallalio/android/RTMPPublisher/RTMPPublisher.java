/*
 * Publishes H.264, HEVC or AV1 video and AAC audio to an RTMP URL through a native publisher,
 * using the inherited fields active, connected, handler, url and errorCallback. startPublish opens
 * the connection and stores the URL for republish. Once the native side runs, one start*Stream
 * call sends metadata and codec headers, records startMicroTime and sets running; send*Packet
 * calls then pass frames with timestamps relative to that start. stopPublish ends the session and
 * clears pending handler work, while disconnect stops only the native side. nativeMicroTime also
 * serves as the audio clock for FlvPublisher.
 */
package com.gallalio.android.RTMPPublisher;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;



public final class RTMPPublisher extends BasePublisher {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    /**
     * Created in the constructor, which registers errorCallback on it at once; finalize destroys
     * it.
     */
    public final long nativeHandle;
    public boolean headerSent = false;
    public boolean running = false;
    /**
     * The nativeMicroTime value taken when the stream header is sent; every packet timestamp is an
     * offset from it.
     */
    public long startMicroTime = 0;
    /**
     * Microseconds per 1024-sample AAC frame; it stays 0 if no audio header was sent.
     */
    public long audioFrameDurationUs = 0;
    public long lastAudioTimestamp = 0;

    private static native long nativeCreate();
    private static native void nativeDestroy(long handle);
    @FastNative
    private static native void nativeSendMetaPacket(long handle, int videoWidth, int videoHeight, int audioSampleRate, int audioChannelCount, int videoCodecId);

    private static native void nativeSetErrorCallback(long handle, IErrorCallback callback);

    @FastNative
    private static native boolean nativeIsRunning(long handle);

    @FastNative
    public static native int nativeAnnexToAVCC(ByteBuffer data, int length, ByteBuffer out);

    @FastNative
    private static native void nativeSendAV1Packet(long handle, ByteBuffer data, int length, boolean isKeyFrame, long timestamp);
    @FastNative
    private static native void nativeSendH264AVCCPacket(long handle, ByteBuffer data, int length, boolean isKeyFrame, long presentationTimeUs);
    @FastNative
    private static native void nativeSendHEVCHVCCPacket(long handle, ByteBuffer data, int length, boolean isKeyFrame, long presentationTimeUs);
    @FastNative
    private static native void nativeSendAdtsPacket(long handle, ByteBuffer data, int length, long timestamp);

    @FastNative
    private static native void nativeSendH264Header(long handle, ByteBuffer header, int headerLen);
    @FastNative
    private static native void nativeSendHEVCHeader(long handle, ByteBuffer header, int headerLen);
    @FastNative
    private static native void nativeSendAV1Header(long handle, ByteBuffer header, int bufSize);
    @FastNative
    private static native void nativeSendAACHeader(long handle, int sampleRate, int channelCount);

    private static native boolean nativeStartPublish(long handle, String rtmpUrl, int retryPublish);
    private static native void nativeStopPublish(long handle);

    @FastNative
    public static native long nativeMicroTime();

    public RTMPPublisher() {
        nativeHandle = nativeCreate();

        nativeSetErrorCallback(nativeHandle, errorCallback);
    }

    public final boolean isRunning(){
        return nativeIsRunning(nativeHandle);
    }

    public final void startH264Stream(ByteBuffer sps, int spslen, int width, int height, int samplerate, int channelCount) {
        // Headers go out once per startPublish and only while the native connection runs; a call
        // made earlier returns without setting headerSent, so it can be retried.
        if (!isRunning() || headerSent)
            return;
        headerSent = true;

        // Codec id 0 marks H.264; the HEVC and AV1 variants pass 1 and 2.
        nativeSendMetaPacket(nativeHandle, width, height, samplerate, channelCount, 0);
        if (width > 0 && height > 0)
            nativeSendH264Header(nativeHandle, sps, spslen);
        if(samplerate > 0 && channelCount > 0) {
            nativeSendAACHeader(nativeHandle, samplerate, channelCount);
            // 48000 Hz gives 1024000000 / 48000 = 21333 µs per frame, using integer division.
            audioFrameDurationUs = 1000000L * 1024 / samplerate;
        }

        // Taken after the headers are sent, so the first frames map to timestamps near 0.
        startMicroTime = nativeMicroTime();
        lastAudioTimestamp = 0;
        running = true;
    }

    public final void sendH264Packet(ByteBuffer data, int length, long presentationTime, boolean isKeyframe) {
        if (!isRunning() || !running)
            return;
        // presentationTime must be on the nativeMicroTime clock for this to be an offset. A start
        // of 5000000 and a pts of 5040000 give 40000; frames from before the start clamp to 0.
        final long timestamp = Math.max(presentationTime - startMicroTime, 0);
        nativeSendH264AVCCPacket(nativeHandle, data, length, isKeyframe, timestamp);
    }

    public final void startHevcStream(ByteBuffer sps, int spslen, int width, int height, int samplerate, int channelCount) {
        if (!isRunning() || headerSent)
            return;
        headerSent = true;

        nativeSendMetaPacket(nativeHandle, width, height, samplerate, channelCount, 1);
        if (width > 0 && height > 0)
            nativeSendHEVCHeader(nativeHandle, sps, spslen);
        if(samplerate > 0 && channelCount > 0) {
            nativeSendAACHeader(nativeHandle, samplerate, channelCount);
            audioFrameDurationUs = 1000000L * 1024 / samplerate;
        }

        startMicroTime = nativeMicroTime();
        lastAudioTimestamp = 0;
        running = true;
    }

    public final void sendHevcPacket(ByteBuffer data, int length, long presentationTime, boolean isKeyframe) {
        if (!isRunning() || !running)
            return;
        final long timestamp = Math.max(presentationTime - startMicroTime, 0);
        nativeSendHEVCHVCCPacket(nativeHandle, data, length, isKeyframe, timestamp);
    }

    public final void startAv1Stream(ByteBuffer configOBUs, int bufSize, int width, int height, int samplerate, int channelCount) {
        if (!isRunning() || headerSent)
            return;
        headerSent = true;

        // Codec id 2; the header buffer carries the AV1 config OBUs.
        nativeSendMetaPacket(nativeHandle, width, height, samplerate, channelCount, 2);
        if (width > 0 && height > 0)
            nativeSendAV1Header(nativeHandle, configOBUs, bufSize);
        if(samplerate > 0 && channelCount > 0) {
            nativeSendAACHeader(nativeHandle, samplerate, channelCount);
            audioFrameDurationUs = 1000000L * 1024 / samplerate;
        }

        startMicroTime = nativeMicroTime();
        lastAudioTimestamp = 0;
        running = true;
    }

    public final void sendAv1Packet(ByteBuffer data, int length, long presentationTime, boolean isKeyframe) {
        if (!isRunning() || !running)
            return;
        final long timestamp = Math.max(presentationTime - startMicroTime, 0);
        nativeSendAV1Packet(nativeHandle, data, length, isKeyframe, timestamp);
    }

    public final void sendAdtsPacket(ByteBuffer data, int length) {
        if (!isRunning() || !running)
            return;
        // Audio uses the session clock rather than a time supplied by the caller.
        long currentMicroTime = nativeMicroTime() - startMicroTime;
        // Each audio timestamp lands at least one frame after the last. With a 21333 µs frame, a
        // last timestamp of 100000 and a clock of 110000, the packet gets 121333. With a 0
        // duration, timestamps only avoid going backwards.
        if(lastAudioTimestamp > 0 && currentMicroTime - lastAudioTimestamp <= audioFrameDurationUs)
            currentMicroTime = lastAudioTimestamp + audioFrameDurationUs;
        lastAudioTimestamp = currentMicroTime;
        nativeSendAdtsPacket(nativeHandle, data, length, currentMicroTime);
    }

    public final void stopPublish() {
        // The flags are cleared and every pending handler callback and message removed, since a
        // null token matches all, before the native stop.
        active = false;
        connected = false;
        handler.removeCallbacksAndMessages(null);
        nativeStopPublish(nativeHandle);
    }

    public final void startPublish(String rtmpUrl) {
        // A session that is already running keeps its URL and header state.
        if(isRunning()) return;

        // Kept so republish can reconnect to the same address.
        url = rtmpUrl;
        headerSent = false;
        running = false;
        active = true;
        nativeStartPublish(nativeHandle, rtmpUrl, 10);
    }

    @Override
    public final void finalize() {
        // stopPublish runs first, then the error callback is detached before the handle is
        // destroyed.
        stopPublish();
        final long handle = nativeHandle;
        nativeSetErrorCallback(handle, null);
        nativeDestroy(handle);
    }

    @Override
    public final void republish() {
        // Reuses the URL stored by the last startPublish, and does nothing while the native side
        // still runs.
        startPublish(url);
    }

    @Override
    public final void disconnect() {
        // Unlike stopPublish, this leaves active, connected and the handler's queue untouched.
        nativeStopPublish(nativeHandle);
    }
}
