/*
 * Stand-in for libRTMPPublisher (RTMP, SRT and FLV publishers). No network: a session keeps its
 * state per handle (created, started, stopped), reports "connected" (code 0) through the error
 * callback when started, and accepts and drops the media it is given. nativeAnnexToAVCC and
 * nativeMicroTime do their real work, and the FLV session muxes H.264 and AAC into FLV tags that
 * it hands to its send callback (HEVC and AV1 are accepted and dropped).
 */
#include "common.h"

typedef struct {
    int running;
    jlong bytes;
    jobject errorCallback;
    jobject sendCallback;
    /* FLV: sequence header tags (video, audio), the tag being sent, timestamp origin (us). */
    uint8_t *videoHeader, *audioHeader, *tag;
    int videoHeaderLen, audioHeaderLen, tagCap, hasVideo;
    jlong originUs;
} Session;

#define S(h) ((Session *) (intptr_t) (h))

static jlong create(void) { return (jlong) (intptr_t) calloc(1, sizeof(Session)); }

static void destroy(JNIEnv *env, jlong h) {
    if (!h) return;
    stub_set_ref(env, &S(h)->errorCallback, NULL);
    stub_set_ref(env, &S(h)->sendCallback, NULL);
    free(S(h)->videoHeader);
    free(S(h)->audioHeader);
    free(S(h)->tag);
    free(S(h));
}

static jboolean start(JNIEnv *env, jlong h) {
    if (!h) return JNI_FALSE;
    S(h)->running = 1;
    stub_call_int(env, S(h)->errorCallback, "onError", 0);
    return JNI_TRUE;
}

static void stop(jlong h) { if (h) S(h)->running = 0; }

static void drop(jlong h, jint length) { if (h && S(h)->running && length > 0) S(h)->bytes += length; }

/* ---- RTMPPublisher ---- */
#define RTMP(name) Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_##name

JNIEXPORT jlong JNICALL RTMP(nativeCreate)(JNIEnv *env, jclass c) { return create(); }
JNIEXPORT void JNICALL RTMP(nativeDestroy)(JNIEnv *env, jclass c, jlong h) { destroy(env, h); }
JNIEXPORT void JNICALL RTMP(nativeSendMetaPacket)(JNIEnv *env, jclass c, jlong h, jint w, jint ht, jint sr, jint ch, jint codec) {}
JNIEXPORT void JNICALL RTMP(nativeSetErrorCallback)(JNIEnv *env, jclass c, jlong h, jobject cb) { if (h) stub_set_ref(env, &S(h)->errorCallback, cb); }
JNIEXPORT jboolean JNICALL RTMP(nativeIsRunning)(JNIEnv *env, jclass c, jlong h) { return h && S(h)->running; }

/* Annex-B (start codes) to AVCC (4-byte big-endian lengths); returns the output length. */
JNIEXPORT jint JNICALL RTMP(nativeAnnexToAVCC)(JNIEnv *env, jclass c, jobject data, jint length, jobject out) {
    const uint8_t *in = (*env)->GetDirectBufferAddress(env, data);
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, out);
    jlong cap = (*env)->GetDirectBufferCapacity(env, out);
    if (!in || !dst || length <= 0) return 0;
    jint pos = 0, written = 0;
    while (pos < length) {
        jint sc = -1, scLen = 0;
        for (jint i = pos; i + 2 < length; i++) {
            if (in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1) { sc = i; scLen = 3; break; }
            if (i + 3 < length && in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 0 && in[i + 3] == 1) { sc = i; scLen = 4; break; }
        }
        if (sc < 0) { if (pos == 0) { sc = 0; scLen = 0; } else break; }
        jint nal = sc + scLen, next = length;
        for (jint i = nal; i + 2 < length; i++) {
            if (in[i] == 0 && in[i + 1] == 0 && (in[i + 2] == 1 || (i + 3 < length && in[i + 2] == 0 && in[i + 3] == 1))) { next = i; break; }
        }
        jint size = next - nal;
        if (size > 0 && written + 4 + size <= cap) {
            dst[written] = (uint8_t) (size >> 24); dst[written + 1] = (uint8_t) (size >> 16);
            dst[written + 2] = (uint8_t) (size >> 8); dst[written + 3] = (uint8_t) size;
            memcpy(dst + written + 4, in + nal, size);
            written += 4 + size;
        }
        pos = next;
    }
    return written;
}

JNIEXPORT void JNICALL RTMP(nativeSendAV1Packet)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jboolean key, jlong ts) { drop(h, len); }
JNIEXPORT void JNICALL RTMP(nativeSendH264AVCCPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jboolean key, jlong ts) { drop(h, len); }
JNIEXPORT void JNICALL RTMP(nativeSendHEVCHVCCPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jboolean key, jlong ts) { drop(h, len); }
JNIEXPORT void JNICALL RTMP(nativeSendAdtsPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jlong ts) { drop(h, len); }
JNIEXPORT void JNICALL RTMP(nativeSendH264Header)(JNIEnv *env, jclass c, jlong h, jobject d, jint len) { drop(h, len); }
JNIEXPORT void JNICALL RTMP(nativeSendHEVCHeader)(JNIEnv *env, jclass c, jlong h, jobject d, jint len) { drop(h, len); }
JNIEXPORT void JNICALL RTMP(nativeSendAV1Header)(JNIEnv *env, jclass c, jlong h, jobject d, jint len) { drop(h, len); }
JNIEXPORT void JNICALL RTMP(nativeSendAACHeader)(JNIEnv *env, jclass c, jlong h, jint sr, jint ch) {}
JNIEXPORT jboolean JNICALL RTMP(nativeStartPublish)(JNIEnv *env, jclass c, jlong h, jstring url, jint retry) { return url ? start(env, h) : JNI_FALSE; }
JNIEXPORT void JNICALL RTMP(nativeStopPublish)(JNIEnv *env, jclass c, jlong h) { stop(h); }
JNIEXPORT jlong JNICALL RTMP(nativeMicroTime)(JNIEnv *env, jclass c) { return stub_micro_time(); }

/* ---- SRTPublisher ---- */
#define SRT(name) Java_com_gallalio_android_RTMPPublisher_SRTPublisher_##name

JNIEXPORT jlong JNICALL SRT(nativeCreate)(JNIEnv *env, jclass c) { return create(); }
JNIEXPORT void JNICALL SRT(nativeDestroy)(JNIEnv *env, jclass c, jlong h) { destroy(env, h); }
JNIEXPORT jboolean JNICALL SRT(nativeStartPublish)(JNIEnv *env, jclass c, jlong h, jstring url, jint w, jint ht, jint fr, jint sr, jint ch) { return url ? start(env, h) : JNI_FALSE; }
JNIEXPORT void JNICALL SRT(nativeSendH26XPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jboolean key, jlong dts) { drop(h, len); }
JNIEXPORT void JNICALL SRT(nativeSendH26XAVCCPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jboolean key, jlong dts) { drop(h, len); }
JNIEXPORT jboolean JNICALL SRT(nativeIsRunning)(JNIEnv *env, jclass c, jlong h) { return h && S(h)->running; }
JNIEXPORT void JNICALL SRT(nativeSendAdtsPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jlong dts) { drop(h, len); }
JNIEXPORT void JNICALL SRT(nativeStopPublish)(JNIEnv *env, jclass c, jlong h) { stop(h); }
JNIEXPORT void JNICALL SRT(nativeSetErrorCallback)(JNIEnv *env, jclass c, jlong h, jobject cb) { if (h) stub_set_ref(env, &S(h)->errorCallback, cb); }

/* ---- FLV muxing ---- */

/* Writes one FLV tag (type, payload, timestamp in ms) with its trailing previous-tag size. */
static int flv_tag(uint8_t *out, int type, const uint8_t *head, int headLen, const uint8_t *data, int len, uint32_t ms) {
    int size = headLen + len;
    out[0] = (uint8_t) type;
    out[1] = (uint8_t) (size >> 16); out[2] = (uint8_t) (size >> 8); out[3] = (uint8_t) size;
    out[4] = (uint8_t) (ms >> 16); out[5] = (uint8_t) (ms >> 8); out[6] = (uint8_t) ms; out[7] = (uint8_t) (ms >> 24);
    out[8] = out[9] = out[10] = 0;
    memcpy(out + 11, head, headLen);
    if (len > 0) memcpy(out + 11 + headLen, data, len);
    int total = 11 + size;
    out[total] = (uint8_t) (total >> 24); out[total + 1] = (uint8_t) (total >> 16);
    out[total + 2] = (uint8_t) (total >> 8); out[total + 3] = (uint8_t) total;
    return total + 4;
}

static uint8_t *tag_buffer(Session *s, int need) {
    if (s->tagCap < need) {
        free(s->tag);
        s->tag = malloc(need);
        s->tagCap = s->tag ? need : 0;
    }
    return s->tag;
}

static uint32_t flv_ms(Session *s, jlong us) {
    if (s->originUs == 0 || us < s->originUs) s->originUs = us;
    return (uint32_t) ((us - s->originUs) / 1000);
}

/* Hands a tag (and, for a new listener, the sequence headers) to ISendCallback.onSend. */
static void flv_send(JNIEnv *env, Session *s, int tagLen, jboolean withHeader) {
    if (!s->sendCallback || !s->running) return;
    uint8_t *first = s->videoHeader ? s->videoHeader : s->audioHeader;
    if (!first) return;
    int firstLen = s->videoHeader ? s->videoHeaderLen : s->audioHeaderLen;
    jobject h1 = (*env)->NewDirectByteBuffer(env, first, firstLen);
    jobject h2 = s->videoHeader && s->audioHeader ? (*env)->NewDirectByteBuffer(env, s->audioHeader, s->audioHeaderLen) : NULL;
    jobject frame = (*env)->NewDirectByteBuffer(env, s->tag, tagLen);
    jclass cls = (*env)->GetObjectClass(env, s->sendCallback);
    jmethodID m = (*env)->GetMethodID(env, cls, "onSend",
        "(Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Z)V");
    if (m) (*env)->CallVoidMethod(env, s->sendCallback, m, h1, h2, NULL, frame, withHeader);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Finds the next NAL unit of an Annex-B buffer from *pos; returns its start or NULL. */
static const uint8_t *next_nal(const uint8_t *b, int len, int *pos, int *nalLen) {
    int i = *pos, start = -1;
    for (; i + 2 < len; i++) {
        if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) { start = i + 3; break; }
    }
    if (start < 0) return NULL;
    int end = len;
    for (i = start; i + 2 < len; i++) {
        if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || (b[i + 2] == 0 && i + 3 < len && b[i + 3] == 1))) { end = i; break; }
    }
    *pos = end;
    *nalLen = end - start;
    return b + start;
}

/* ---- FlvPublisher ---- */
#define FLV(name) Java_com_gallalio_android_RTMPPublisher_FlvPublisher_##name

JNIEXPORT jlong JNICALL FLV(nativeCreate)(JNIEnv *env, jclass c) { return create(); }
JNIEXPORT void JNICALL FLV(nativeDestroy)(JNIEnv *env, jclass c, jlong h) { destroy(env, h); }
JNIEXPORT void JNICALL FLV(nativeSetMetaPacket)(JNIEnv *env, jclass c, jlong h, jint w, jint ht, jint sr, jint ch, jint codec) {}
JNIEXPORT jboolean JNICALL FLV(nativeIsRunning)(JNIEnv *env, jclass c, jlong h) { return h && S(h)->running; }
JNIEXPORT void JNICALL FLV(nativeSendAV1Packet)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jboolean key, jlong ts) { drop(h, len); }
JNIEXPORT void JNICALL FLV(nativeSendH264AVCCPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jboolean key, jlong ts) {
    const uint8_t *data = d ? (*env)->GetDirectBufferAddress(env, d) : NULL;
    if (!h || !S(h)->running || !data || len <= 0 || !S(h)->videoHeader) return;
    uint8_t *tag = tag_buffer(S(h), len + 5 + 15);
    if (!tag) return;
    const uint8_t head[5] = {(uint8_t) (key ? 0x17 : 0x27), 1, 0, 0, 0};
    flv_send(env, S(h), flv_tag(tag, 9, head, 5, data, len, flv_ms(S(h), ts)), key);
}
JNIEXPORT void JNICALL FLV(nativeSendHEVCHVCCPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jboolean key, jlong ts) { drop(h, len); }
JNIEXPORT void JNICALL FLV(nativeSendAdtsPacket)(JNIEnv *env, jclass c, jlong h, jobject d, jint len, jlong ts) {
    const uint8_t *data = d ? (*env)->GetDirectBufferAddress(env, d) : NULL;
    if (!h || !S(h)->running || !data || len <= 7 || !S(h)->audioHeader) return;
    /* The ADTS header (7 bytes, 9 with CRC) is replaced by the FLV audio tag header. */
    int skip = (data[1] & 1) ? 7 : 9;
    if (len <= skip) return;
    uint8_t *tag = tag_buffer(S(h), len + 15);
    if (!tag) return;
    const uint8_t head[2] = {0xAF, 1};
    flv_send(env, S(h), flv_tag(tag, 8, head, 2, data + skip, len - skip, flv_ms(S(h), ts)), !S(h)->hasVideo);
}
JNIEXPORT void JNICALL FLV(nativeSetH264Header)(JNIEnv *env, jclass c, jlong h, jobject d, jint len) {
    const uint8_t *b = d ? (*env)->GetDirectBufferAddress(env, d) : NULL;
    if (!h || !b || len <= 0) return;
    const uint8_t *sps = NULL, *pps = NULL, *nal;
    int spsLen = 0, ppsLen = 0, nalLen = 0, pos = 0;
    while ((nal = next_nal(b, len, &pos, &nalLen)) != NULL) {
        if ((nal[0] & 0x1f) == 7 && !sps) { sps = nal; spsLen = nalLen; }
        else if ((nal[0] & 0x1f) == 8 && !pps) { pps = nal; ppsLen = nalLen; }
    }
    if (!sps || !pps || spsLen < 4) return;
    /* AVCDecoderConfigurationRecord after the AVC sequence-header tag header. */
    int recLen = 11 + spsLen + ppsLen;
    uint8_t *rec = malloc(5 + recLen);
    uint8_t *r = rec;
    *r++ = 0x17; *r++ = 0; *r++ = 0; *r++ = 0; *r++ = 0;
    *r++ = 1; *r++ = sps[1]; *r++ = sps[2]; *r++ = sps[3]; *r++ = 0xFF; *r++ = 0xE1;
    *r++ = (uint8_t) (spsLen >> 8); *r++ = (uint8_t) spsLen; memcpy(r, sps, spsLen); r += spsLen;
    *r++ = 1; *r++ = (uint8_t) (ppsLen >> 8); *r++ = (uint8_t) ppsLen; memcpy(r, pps, ppsLen);
    free(S(h)->videoHeader);
    S(h)->videoHeader = malloc(5 + recLen + 15);
    S(h)->videoHeaderLen = flv_tag(S(h)->videoHeader, 9, rec, 5, rec + 5, recLen, 0);
    S(h)->hasVideo = 1;
    free(rec);
}
JNIEXPORT void JNICALL FLV(nativeSetHEVCHeader)(JNIEnv *env, jclass c, jlong h, jobject d, jint len) {}
JNIEXPORT void JNICALL FLV(nativeSetAV1Header)(JNIEnv *env, jclass c, jlong h, jobject d, jint len) {}
JNIEXPORT void JNICALL FLV(nativeSetAACHeader)(JNIEnv *env, jclass c, jlong h, jint sr, jint ch) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    if (!h || sr <= 0 || ch <= 0) return;
    int fi = 4;
    for (int i = 0; i < 13; i++) if (rates[i] == sr) fi = i;
    /* AAC sequence header: AudioSpecificConfig of AAC LC. */
    const uint8_t head[4] = {0xAF, 0, (uint8_t) ((2 << 3) | (fi >> 1)), (uint8_t) (((fi & 1) << 7) | (ch << 3))};
    free(S(h)->audioHeader);
    S(h)->audioHeader = malloc(4 + 15);
    S(h)->audioHeaderLen = flv_tag(S(h)->audioHeader, 8, head, 4, NULL, 0, 0);
}
JNIEXPORT jboolean JNICALL FLV(nativeStartPublish)(JNIEnv *env, jclass c, jlong h) {
    if (!h) return JNI_FALSE;
    S(h)->running = 1;
    S(h)->originUs = 0;
    S(h)->hasVideo = 0;
    free(S(h)->videoHeader); S(h)->videoHeader = NULL;
    free(S(h)->audioHeader); S(h)->audioHeader = NULL;
    return JNI_TRUE;
}
JNIEXPORT void JNICALL FLV(nativeStopPublish)(JNIEnv *env, jclass c, jlong h) { stop(h); }
JNIEXPORT void JNICALL FLV(nativeSetSendCallback)(JNIEnv *env, jclass c, jlong h, jobject cb) { if (h) stub_set_ref(env, &S(h)->sendCallback, cb); }
JNIEXPORT void JNICALL FLV(nativeSetErrorCallback)(JNIEnv *env, jclass c, jlong h, jobject cb) { if (h) stub_set_ref(env, &S(h)->errorCallback, cb); }
