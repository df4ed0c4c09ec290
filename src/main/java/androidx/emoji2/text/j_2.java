package androidx.emoji2.text;

import app.watermark.UpnpManager;

/**
 * Runnable shared by several owners; kind 3 removes the UPnP port mapping of one local port
 * (the RTSP port when the RTSP server is turned off). Runs on the UPnP executor.
 */
public final class j_2 implements Runnable {
    public final int port;
    public final int kind;
    public final Object owner;

    public j_2(int port, int kind, Object owner) {
        this.port = port;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (kind == 3) {
            ((UpnpManager) owner).removeMapping(port);
        }
    }
}
