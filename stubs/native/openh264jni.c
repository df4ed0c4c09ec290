/*
 * Stand-in for libopenh264jni (the OpenH264 software encoder). The encoder's state (size, bit
 * rate, key frame requests) is kept per handle; frames are accepted and dropped, so encoding
 * yields no frame (null) and there is no SPS/PPS.
 */
#include "common.h"

typedef struct {
    int width, height, bitrate, forceIntra;
    jlong frames;
} H264;

#define E(h) ((H264 *) (intptr_t) (h))
#define ENC(name) Java_com_gallalio_android_OpenH264_Encoder_##name

JNIEXPORT jlong JNICALL ENC(createEncoder)(JNIEnv *env, jobject self, jint w, jint ht, jint bps, jint maxbps) {
    if (w <= 0 || ht <= 0) return 0;
    H264 *e = calloc(1, sizeof(H264));
    e->width = w; e->height = ht; e->bitrate = bps;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL ENC(destroyEncoder)(JNIEnv *env, jobject self, jlong h) { if (h) free(E(h)); }

JNIEXPORT jobject JNICALL ENC(encodeFrameI420)(JNIEnv *env, jobject self, jlong h, jobject data, jint size, jint w, jint ht) {
    if (h) { E(h)->frames++; E(h)->forceIntra = 0; }
    return NULL;
}

JNIEXPORT jobject JNICALL ENC(getSpsPpsData)(JNIEnv *env, jobject self, jlong h) { return NULL; }
JNIEXPORT jboolean JNICALL ENC(lastFrameIsKeyFrame)(JNIEnv *env, jobject self, jlong h) { return JNI_FALSE; }
JNIEXPORT void JNICALL ENC(forceIntraFrame)(JNIEnv *env, jobject self, jlong h) { if (h) E(h)->forceIntra = 1; }
JNIEXPORT void JNICALL ENC(setBitrate)(JNIEnv *env, jobject self, jlong h, jint bps) { if (h && bps > 0) E(h)->bitrate = bps; }
