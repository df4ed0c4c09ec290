/*
 * Encodes I420 frames with a native OpenH264 encoder and schedules forced key frames. initEncoder
 * must run first to create the handle and set the interval. encodeFrame then forces a key frame at
 * most once a second while keyFrameCount is positive, otherwise once per keyFrameIntervalMs, and
 * passes the whole buffer to native code. Every method that uses the handle except initEncoder
 * locks on the instance, so release cannot run during an encode.
 */
package com.gallalio.android.OpenH264;

import dalvik.annotation.optimization.FastNative;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Encoder {
    static {
        System.loadLibrary("openh264");
        System.loadLibrary("openh264jni");
    }

    public int keyFrameCount;
    public int keyFrameIntervalMs;
    public long lastKeyFrameTime;
    public long nativeHandle;
    private native long createEncoder(int width, int height, int bps, int maxbps);
    private native void destroyEncoder(long handle);
    @FastNative
    private native ByteBuffer encodeFrameI420(long handle, ByteBuffer data, int size, int width, int height);

    private native ByteBuffer getSpsPpsData(long handle);
    @FastNative
    private native boolean lastFrameIsKeyFrame(long handle);
    private native void forceIntraFrame(long handle);
    private native void setBitrate(long handle, int bps);

    public final void initEncoder(int width, int height, int bps, int keyframeInterval) {
        nativeHandle = createEncoder(width, height, bps, 0);
        // Seconds become milliseconds, so 2 gives 2000; with lastKeyFrameTime at 0, the first
        // encodeFrame forces a key frame.
        keyFrameIntervalMs = keyframeInterval * 1000;
        lastKeyFrameTime = 0;
        // createEncoder receives 0 as maxbps, and the bitrate is then applied through setBitrate.
        this.setBitrate(nativeHandle, bps);
    }

    public final synchronized void release() {
        destroyEncoder(nativeHandle);
        nativeHandle = 0;
    }

    public final synchronized ByteBuffer encodeFrame(ByteBuffer data, int width, int height) {
        long now = System.currentTimeMillis();
        // Each forced key frame uses up one of keyFrameCount, so a count of 3 yields three key
        // frames at least a second apart before the regular interval resumes.
        if(keyFrameCount > 0){
            if(now - lastKeyFrameTime > 1000){
                keyFrameCount--;
                lastKeyFrameTime = now;
                requestKeyFrame();
            }
        } else if(now - lastKeyFrameTime > keyFrameIntervalMs){
            lastKeyFrameTime = now;
            requestKeyFrame();
        }
        ((Buffer) data).position(0);
        return encodeFrameI420(nativeHandle, data, data.remaining(), width, height);
    }

    public final synchronized ByteBuffer getSpsPps() {
        return getSpsPpsData(nativeHandle);
    }

    public final synchronized boolean isLastFrameKeyFrame() {
        return lastFrameIsKeyFrame(nativeHandle);
    }

    public final synchronized void requestKeyFrame() {
        forceIntraFrame(nativeHandle);
    }

    @Override
    public final void finalize() {
        release();
    }
}
