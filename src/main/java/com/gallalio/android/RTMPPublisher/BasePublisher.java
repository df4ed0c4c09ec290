package com.gallalio.android.RTMPPublisher;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Connection state shared by the RTMP and SRT publishers. The native session reports its state
 * through errorCallback (STATUS_* codes, from a native thread); the state is updated and the
 * status callback told on the main thread. A session that fails or drops while the publisher is
 * still wanted is reconnected after RECONNECT_DELAY_MS, up to MAX_RECONNECTS times in a row.
 */
public abstract class BasePublisher {
    public static final int STATUS_CONNECTED = 0;
    public static final int STATUS_CONNECT_FAILED = 1;
    public static final int STATUS_DISCONNECTED = 2;
    public static final long RECONNECT_DELAY_MS = 3000;
    public static final int MAX_RECONNECTS = 10;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public WeakReference<IStatusCallback> callback;
    public String url;
    // RTMP: wanted / session up. SRT: wanted / being restarted.
    public boolean active;
    public boolean connected;
    public boolean publishing;
    public boolean stopping;
    public boolean connecting;
    public boolean reconnecting;
    public boolean videoHeaderSent;
    public boolean audioHeaderSent;
    public int reconnectCount;

    public final IErrorCallback errorCallback = new IErrorCallback() {
        @Override
        public void onError(final int error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onStatus(error);
                }
            });
        }
    };

    public final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (!isActive()) return;
            final IStatusCallback cb = getCallback();
            if (cb != null) cb.onLiveWillReconnecting(BasePublisher.this);
            stopping = true;
            disconnect();
            stopping = false;
            connecting = true;
            republish();
        }
    };

    public final IStatusCallback getCallback() {
        return callback != null ? callback.get() : null;
    }

    public final void onStatus(int status) {
        final IStatusCallback cb = getCallback();
        connecting = false;
        if (status == STATUS_CONNECTED) {
            connected = true;
            reconnecting = false;
            reconnectCount = 0;
            if (cb != null) cb.onLiveConnected(this);
            return;
        }
        final boolean wasConnected = connected;
        connected = false;
        videoHeaderSent = false;
        audioHeaderSent = false;
        if (isActive() && reconnectCount < MAX_RECONNECTS) {
            reconnectCount++;
            reconnecting = true;
            if (cb != null) cb.onLivePrepareReconnect(this);
            handler.removeCallbacks(reconnectTask);
            handler.postDelayed(reconnectTask, RECONNECT_DELAY_MS);
            return;
        }
        reconnecting = false;
        if (cb == null) return;
        if (status == STATUS_DISCONNECTED && wasConnected) {
            cb.onLiveDisconnect(this);
        } else {
            cb.onLiveConnectFailed(this);
        }
    }

    public final boolean isActive() {
        return active || publishing;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isOpen() {
        return isActive() && (connected || connecting || reconnecting);
    }

    /** Starts the native session again with the last settings. */
    public void republish() {
        restartPublish();
    }

    /** Stops the native session only, keeping the settings for republish. */
    public void disconnect() {
        stopNativePublish();
    }

    public void restartPublish() {
    }

    public void stopNativePublish() {
    }
}
