/*
 * Hands H.264, HEVC or AV1 video and AAC audio to a native FLV publisher; the ISendCallback given
 * to setSendCallback is registered with it. The call order is fixed: start launches the native
 * side, then one start*Stream call sets metadata and codec headers and sets running, and only
 * after that do send*Packet calls pass frames on. Unlike RTMPPublisher, video timestamps are
 * passed as given, and audio timestamps come from RTMPPublisher.nativeMicroTime with no start
 * offset. The instance owns one native handle for its whole life, and finalize destroys it.
 */
package com.gallalio.android.RTMPPublisher;

import android.util.Log;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

public final class FlvPublisher {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    /**
     * Created once in the constructor and never replaced.
     */
    public final long nativeHandle;
    /**
     * headerSent allows only one start*Stream call per start; running blocks every send*Packet
     * call until that header call finishes.
     */
    public boolean headerSent = false;
    public boolean running = false;
    /**
     * Microseconds per 1024-sample AAC frame. It stays 0 if no audio header was set, which leaves
     * sendAdtsPacket only keeping timestamps from going backwards.
     */
    public long audioFrameDurationUs = 0;
    public long lastAudioTimestamp = 0;

    private static native long nativeCreate();
    private static native void nativeDestroy(long handle);
    private static native void nativeSetMetaPacket(long handle, int videoWidth, int videoHeight, int audioSampleRate, int audioChannelCount, int videoCodecId);
    @FastNative
    private static native boolean nativeIsRunning(long handle);
    @FastNative
    private static native void nativeSendAV1Packet(long handle, ByteBuffer data, int length, boolean isKeyFrame, long timestamp);
    @FastNative
    private static native void nativeSendH264AVCCPacket(long handle, ByteBuffer data, int length, boolean isKeyFrame, long presentationTimeUs);
    @FastNative
    private static native void nativeSendHEVCHVCCPacket(long handle, ByteBuffer data, int length, boolean isKeyFrame, long presentationTimeUs);
    @FastNative
    private static native void nativeSendAdtsPacket(long handle, ByteBuffer data, int length, long timestamp);

    private static native void nativeSetH264Header(long handle, ByteBuffer header, int headerLen);
    private static native void nativeSetHEVCHeader(long handle, ByteBuffer header, int headerLen);
    private static native void nativeSetAV1Header(long handle, ByteBuffer header, int bufSize);
    private static native void nativeSetAACHeader(long handle, int sampleRate, int channelCount);
    private static native boolean nativeStartPublish(long handle);
    private static native void nativeStopPublish(long handle);
    private static native void nativeSetSendCallback(long handle, ISendCallback callback);
    private static native void nativeSetErrorCallback(long handle, IErrorCallback callback);

    public FlvPublisher() {
        nativeHandle = nativeCreate();
    }

    // FLV file header; flag byte: 0x01 = video present, 0x04 = audio present
    public static byte[] buildFlvHeader(boolean hasAudio) {
        // hasAudio true gives flag byte 0x05, false gives 0x01.
        return new byte[]{
                (byte) 0x46, (byte) 0x4C, (byte) 0x56, (byte) 0x01, (byte) (0x01 | (hasAudio ? 0x04 : 0x00)), (byte) 0, (byte) 0, (byte) 0, (byte) 9, (byte) 0, (byte) 0, (byte) 0, (byte) 0
        };
    }

    /**
     * Clears only the Java-side flags; the native publisher keeps running, so a start*Stream call
     * can set the headers again.
     */
    public final void reset() {
        headerSent = false;
        running = false;
    }

    public final void start(){
        if (nativeIsRunning(nativeHandle))
            return;
        headerSent = false;
        running = false;
        nativeStartPublish(nativeHandle);
    }

    /**
     * Only stops the native side; the flags are cleared by the next start or reset call.
     */
    public final void stop() {
        nativeStopPublish(nativeHandle);
    }

    public final void setSendCallback(ISendCallback callback){
        nativeSetSendCallback(nativeHandle, callback);
    }

    public final void startH264Stream(ByteBuffer sps, int spslen, int width, int height, int samplerate, int channelCount) {
        // The header step runs once per start and only while the native publisher runs; a call
        // made earlier returns without setting headerSent, so it can be repeated.
        if (!nativeIsRunning(nativeHandle) || headerSent)
            return;
        headerSent = true;

        // Codec id 0 marks H.264 here; the HEVC and AV1 variants pass 1 and 2.
        nativeSetMetaPacket(nativeHandle, width, height, samplerate, channelCount, 0);
        // Without a positive width and height, the video header is skipped.
        if (width > 0 && height > 0)
            nativeSetH264Header(nativeHandle, sps, spslen);
        if(samplerate > 0 && channelCount > 0) {
            nativeSetAACHeader(nativeHandle, samplerate, channelCount);
            // Integer microseconds per frame: 44100 Hz gives 1024000000 / 44100 = 23219, and 48000
            // Hz gives 21333.
            audioFrameDurationUs = 1000000L * 1024 / samplerate;
        }

        // Zero marks the next ADTS packet as the first, so it takes the clock time unadjusted.
        lastAudioTimestamp = 0;
        running = true;
    }

    public final void sendH264Packet(ByteBuffer data, int length, long presentationTime, boolean isKeyframe) {
        if (!nativeIsRunning(nativeHandle) || !running)
            return;
        // Negative presentation times are clamped to 0; otherwise the value is passed as given.
        final long timestamp = Math.max(presentationTime, 0);
        nativeSendH264AVCCPacket(nativeHandle, data, length, isKeyframe, timestamp);
    }

    public final void startHevcStream(ByteBuffer sps, int spslen, int width, int height, int samplerate, int channelCount) {
        if (!nativeIsRunning(nativeHandle) || headerSent)
            return;
        headerSent = true;

        // Same sequence as startH264Stream, with codec id 1 and an HEVC header.
        nativeSetMetaPacket(nativeHandle, width, height, samplerate, channelCount, 1);
        if (width > 0 && height > 0)
            nativeSetHEVCHeader(nativeHandle, sps, spslen);
        if(samplerate > 0 && channelCount > 0) {
            nativeSetAACHeader(nativeHandle, samplerate, channelCount);
            audioFrameDurationUs = 1000000L * 1024 / samplerate;
        }

        lastAudioTimestamp = 0;
        running = true;
    }

    public final void sendHevcPacket(ByteBuffer data, int length, long presentationTime, boolean isKeyframe) {
        if (!nativeIsRunning(nativeHandle) || !running)
            return;
        final long timestamp = Math.max(presentationTime, 0);
        nativeSendHEVCHVCCPacket(nativeHandle, data, length, isKeyframe, timestamp);
    }

    public final void startAv1Stream(ByteBuffer configOBUs, int bufSize, int width, int height, int samplerate, int channelCount) {
        if (!nativeIsRunning(nativeHandle) || headerSent)
            return;
        headerSent = true;

        // Same sequence with codec id 2; the header buffer holds the AV1 config OBUs.
        nativeSetMetaPacket(nativeHandle, width, height, samplerate, channelCount, 2);
        if (width > 0 && height > 0)
            nativeSetAV1Header(nativeHandle, configOBUs, bufSize);
        if(samplerate > 0 && channelCount > 0) {
            nativeSetAACHeader(nativeHandle, samplerate, channelCount);
            audioFrameDurationUs = 1000000L * 1024 / samplerate;
        }
        lastAudioTimestamp = 0;
        running = true;
    }

    public final void sendAv1Packet(ByteBuffer data, int length, long presentationTime, boolean isKeyframe) {
        if (!nativeIsRunning(nativeHandle) || !running)
            return;
        final long timestamp = Math.max(presentationTime, 0);
        nativeSendAV1Packet(nativeHandle, data, length, isKeyframe, timestamp);
    }

    public final void sendAdtsPacket(ByteBuffer data, int length) {
        if (!nativeIsRunning(nativeHandle) || !running)
            return;
        long currentTime = RTMPPublisher.nativeMicroTime();
        // Each audio timestamp falls at least one frame after the previous one. With a 23219 µs
        // frame, a last timestamp of 1000000 and a clock of 1010000, the packet gets 1023219; a
        // clock of 1030000 is used as it is.
        if(lastAudioTimestamp > 0 && currentTime - lastAudioTimestamp <= audioFrameDurationUs)
            currentTime = lastAudioTimestamp + audioFrameDurationUs;
        lastAudioTimestamp = currentTime;
        nativeSendAdtsPacket(nativeHandle, data, length, currentTime);
    }

    @Override
    public final void finalize() {
        final long handle = nativeHandle;
        // Both callbacks are detached before the handle is destroyed.
        nativeSetSendCallback(handle, null);
        nativeSetErrorCallback(handle, null);
        nativeDestroy(handle);
        Log.w("FlvPublisher", "close FlvPublisher");
    }
}
