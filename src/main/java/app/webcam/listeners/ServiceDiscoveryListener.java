package app.webcam.listeners;

import android.util.Log;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.URI;
import java.net.URISyntaxException;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds the mDNS service whose name contains the host of the activity's URL and gives its address
 * to the activity.
 */
public final class ServiceDiscoveryListener implements ServiceListener {
    public final BaseVideoActivity activity;

    public ServiceDiscoveryListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void serviceResolved(ServiceEvent event) {
        BaseVideoActivity va = activity;
        ServiceInfo serviceInfo = event.getInfo();
        if (serviceInfo != null) {
            try {
                String host = new URI(va.url).getHost().toLowerCase();
                // Only local (mDNS) or single-label host names are resolved here
                if (!host.endsWith(".local") && host.contains(".")) return;
                // The service's host record name (e.g. "camera.local.") must contain the host.
                String server = serviceInfo.getServer();
                if (server == null || !server.toLowerCase().contains(host)) return;
                // An IPv4 address is used whenever there is one; IPv6 is tried only after.
                Inet4Address[] addresses = serviceInfo.getInet4Addresses();
                if (addresses.length > 0) {
                    BaseVideoActivity.onHostResolved(va, addresses[0].getHostAddress());
                    return;
                }
                Inet6Address[] addresses6 = serviceInfo.getInet6Addresses();
                if (addresses6.length > 0) {
                    // The IPv6 address is put in brackets so it can be used as a URL host.
                    BaseVideoActivity.onHostResolved(va, "[" + addresses6[0].getHostAddress() + "]");
                }
            } catch (URISyntaxException ignored) {
            }
        }
    }

    @Override
    public final void serviceAdded(ServiceEvent event) {
        Log.w("Service", "added: " + event.getName());
        // Asks for the service's records, so serviceResolved follows with its addresses.
        event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
    }

    @Override
    public final void serviceRemoved(ServiceEvent event) {
        Log.w("Service", "removed: " + event.getName());
    }
}
