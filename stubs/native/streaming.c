/*
 * Stand-in for libstreaming (the RTSP server). No network: the session keeps its state per
 * handle, tells the status callback it is prepared (onPrepared, onSessionCount(0)) when started,
 * and accepts and drops the media it is given.
 */
#include "common.h"

typedef struct {
    int running;
    jlong bytes;
    jobject statusCallback;
} Rtsp;

#define R(h) ((Rtsp *) (intptr_t) (h))
#define RTSP(name) Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_##name

static void drop(jlong h, jint length) { if (h && R(h)->running && length > 0) R(h)->bytes += length; }

JNIEXPORT jlong JNICALL RTSP(nativeCreate)(JNIEnv *env, jclass c) { return (jlong) (intptr_t) calloc(1, sizeof(Rtsp)); }

JNIEXPORT void JNICALL RTSP(nativeDestroy)(JNIEnv *env, jclass c, jlong h) {
    if (!h) return;
    stub_set_ref(env, &R(h)->statusCallback, NULL);
    free(R(h));
}

JNIEXPORT jboolean JNICALL RTSP(nativeStartPublish)(JNIEnv *env, jclass c, jlong h, jstring path, jstring name, jstring user,
                                                    jstring pass, jint port, jint w, jint ht, jint sr, jint ch, jboolean hevc) {
    if (!h || port <= 0) return JNI_FALSE;
    R(h)->running = 1;
    jobject cb = R(h)->statusCallback;
    if (cb) {
        stub_call_void(env, cb, "onPrepared");
        stub_call_int(env, cb, "onSessionCount", 0);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL RTSP(nativeSendH264Packet)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jlong dts, jboolean key) { drop(h, len); }
JNIEXPORT void JNICALL RTSP(nativeSendH264AVCCPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jlong dts, jboolean key) { drop(h, len); }
JNIEXPORT void JNICALL RTSP(nativeSendHEVCPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jlong dts, jboolean key) { drop(h, len); }
JNIEXPORT void JNICALL RTSP(nativeSendHEVCHVCCPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jlong dts, jboolean key) { drop(h, len); }
JNIEXPORT jboolean JNICALL RTSP(nativeIsRunning)(JNIEnv *env, jclass c, jlong h) { return h && R(h)->running; }
JNIEXPORT void JNICALL RTSP(nativeSendAdtsPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jlong dts) { drop(h, len); }
JNIEXPORT void JNICALL RTSP(nativeStopPublish)(JNIEnv *env, jclass c, jlong h) { if (h) R(h)->running = 0; }
JNIEXPORT void JNICALL RTSP(nativeSetStatusCallback)(JNIEnv *env, jclass c, jlong h, jobject cb) { if (h) stub_set_ref(env, &R(h)->statusCallback, cb); }
