package app.webcam.listeners;

import android.util.Log;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Finds the mDNS service whose name contains the host of the activity's URL and gives its address
 * to the activity.
 */
public final class ServiceDiscoveryListener implements p5.e {
    public final BaseVideoActivity activity;

    public ServiceDiscoveryListener(BaseVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(q5.m0_2 event) {
        BaseVideoActivity va = activity;
        if ((p5.a_2) event.getSource() instanceof q5.h0_2) {
            q5.a_2 cache = ((q5.h0_2) event.getSource()).h;
            try {
                String host = new URI(va.url).getHost().toLowerCase();
                // Only local (mDNS) or single-label host names are resolved here
                if (!host.endsWith(".local") && host.contains(".")) return;
                ArrayList<q5.b_2> entries = cache.b();
                // IPv4 records are searched first, so an IPv4 address is used whenever one
                // matches; IPv6 is tried only after.
                for (q5.b_2 descendant : entries
                ) {
                    if (descendant instanceof q5.n_2) {
                        q5.n_2 serviceInfo = (q5.n_2) descendant;
                        if (serviceInfo.c().toLowerCase().contains(host)) {
                            Inet4Address[] addresses = (Inet4Address[]) serviceInfo.r(true).m.toArray(new Inet4Address[0]);
                            BaseVideoActivity.onHostResolved(va, (addresses.length > 0 ? addresses[0] : null).getHostAddress());
                            return;
                        }
                    }
                }
                for (q5.b_2 descendant : entries
                ) {
                    if (descendant instanceof q5.o_2) {
                        q5.o_2 serviceInfo = (q5.o_2) descendant;
                        if (serviceInfo.c().toLowerCase().contains(host)) {
                            Inet6Address[] addresses = (Inet6Address[]) serviceInfo.r(true).n.toArray(new Inet6Address[0]);
                            // The IPv6 address is put in brackets so it can be used as a URL host.
                            BaseVideoActivity.onHostResolved(va, "[" + (addresses.length > 0 ? addresses[0] : null).getHostAddress() + "]");
                            return;
                        }
                    }
                }
            } catch (URISyntaxException ignored) {
            }
        }
    }

    @Override
    public final void b(q5.m0_2 event) {
        Log.w("Service", "added: " + event.c);
    }

    @Override
    public final void c(q5.m0_2 event) {
        Log.w("Service", "removed: " + event.c);
    }
}
