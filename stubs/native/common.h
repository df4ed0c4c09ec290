/* Shared helpers of the native stand-ins (see the README's stand-ins list). */
#ifndef STUB_COMMON_H
#define STUB_COMMON_H
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <time.h>

static inline jlong stub_micro_time(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

/* Replaces a global reference held in *slot by one to obj (or none). */
static inline void stub_set_ref(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* Calls void method name(sig) on obj, if any; an exception it throws is cleared. */
static inline void stub_call_int(JNIEnv *env, jobject obj, const char *name, jint value) {
    if (!obj) return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(I)V");
    if (m) (*env)->CallVoidMethod(env, obj, m, value);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static inline void stub_call_void(JNIEnv *env, jobject obj, const char *name) {
    if (!obj) return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()V");
    if (m) (*env)->CallVoidMethod(env, obj, m);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}
#endif
