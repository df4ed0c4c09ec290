/*
 * Stand-in for libmotiondetection (the OpenCV motion detector). Each frame is a luma plane; it is
 * compared with the previous one: a pixel has changed when its luma moved by more than
 * PIXEL_DELTA, and there is motion when more than CHANGED_PER_MILLE of the pixels changed.
 */
#include "common.h"

#define PIXEL_DELTA 25
#define CHANGED_PER_MILLE 5

typedef struct {
    uint8_t *previous;
    jint width, height;
} Detector;

#define D(h) ((Detector *) (intptr_t) (h))
#define MD(name) Java_com_gallalio_android_OpenCV_MotionDetection_##name

JNIEXPORT jlong JNICALL MD(createMotionDetector)(JNIEnv *env, jobject self) { return (jlong) (intptr_t) calloc(1, sizeof(Detector)); }

JNIEXPORT void JNICALL MD(destroyMotionDetector)(JNIEnv *env, jobject self, jlong h) {
    if (!h) return;
    free(D(h)->previous);
    free(D(h));
}

JNIEXPORT jboolean JNICALL MD(detectFrameNV21)(JNIEnv *env, jobject self, jlong h, jobject luma, jint w, jint ht) {
    const uint8_t *frame = luma ? (*env)->GetDirectBufferAddress(env, luma) : NULL;
    if (!h || !frame || w <= 0 || ht <= 0 || (*env)->GetDirectBufferCapacity(env, luma) < (jlong) w * ht) return JNI_FALSE;
    Detector *d = D(h);
    size_t n = (size_t) w * ht;
    jboolean motion = JNI_FALSE;
    if (d->previous && d->width == w && d->height == ht) {
        size_t changed = 0;
        for (size_t i = 0; i < n; i++) {
            int diff = (int) frame[i] - (int) d->previous[i];
            if (diff > PIXEL_DELTA || diff < -PIXEL_DELTA) changed++;
        }
        motion = changed * 1000 > n * CHANGED_PER_MILLE;
    } else {
        free(d->previous);
        d->previous = malloc(n);
        d->width = w; d->height = ht;
    }
    memcpy(d->previous, frame, n);
    return motion;
}
