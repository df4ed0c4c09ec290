package app.watermark;

import android.util.SparseIntArray;

import app.webcam.IpCameraServer;

import portmap.PortMapper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UPnP state of one server: the gateways found, local port to external port mappings, the
 * gateway's external address and whether it matches the address seen from outside. All work
 * runs on its single-thread executor.
 */
public final class UpnpManager {
    public final WeakReference<IpCameraServer> serverRef;
    public final SparseIntArray portStates = new SparseIntArray();
    public volatile String globalIp;
    public volatile String lastHost;
    public volatile boolean globalIpMatches;
    public volatile PortMapper[] mappers;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UpnpManager(IpCameraServer server) {
        this.serverRef = new WeakReference<>(server);
    }

    /**
     * Removes the mapping of one local port from every gateway that was used.
     */
    public final void removeMapping(int port) {
        final int externalPort = portStates.get(port);
        if (externalPort <= 0) return;
        final PortMapper[] gateways = mappers;
        if (gateways != null) {
            for (PortMapper mapper : gateways) {
                mapper.removeMapping(externalPort);
            }
        }
        portStates.delete(port);
    }

    public final void removeAllMappings() {
        while (portStates.size() > 0) {
            final int port = portStates.keyAt(0);
            if (portStates.valueAt(0) > 0) {
                removeMapping(port);
            } else {
                portStates.removeAt(0);
            }
        }
        lastHost = null;
    }
}
