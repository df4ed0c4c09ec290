/*
 * Receives connection, readiness and session-count events from the native streaming object.
 */
package com.gallalio.android.RTSPStreaming;

public interface IStatusCallback {
    void onConnection(int code, String method, String uri, boolean is_publish);
    void onPrepared();
    void onSessionCount(int count);
}
