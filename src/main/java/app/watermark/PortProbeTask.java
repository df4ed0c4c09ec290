/*
 * Background job that asks the discovered port mappers to forward a port, then records the outcome
 * in the shared UpnpManager. It does nothing when the port already has a positive code for the
 * same tunnelId as state.lastHost. After a confirmed mapping it stores the code, lastHost and
 * mappers. If no external address is known yet, it also takes the gateway-reported address and
 * compares it with the body of a web lookup. Whenever it does try, it finally tells the server, if
 * that still exists, whether the mapping succeeded.
 */
package app.watermark;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;

import gateway.GatewayException;
import portmap.PortMapper;
import app.webcam.AppUtils;
import app.webcam.IpCameraServer;

import java.io.BufferedInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PortProbeTask implements Runnable {
    public final UpnpManager state;
    public final int portScanStart;
    public final String pageLabel;
    public final String tunnelId;

    public PortProbeTask(UpnpManager state, int port, String tunnelId, String pageLabel) {
        this.state = state;
        this.portScanStart = port;
        this.tunnelId = tunnelId;
        this.pageLabel = pageLabel;
    }

    @Override
    public final void run() {
        final WeakReference serverRef = state.serverRef;
        final SparseIntArray portStates = state.portStates;
        final int port = this.portScanStart;
        final int existingCode = portStates.get(port);
        // SparseIntArray.get returns 0 for an absent key. So the work is redone when no positive
        // code is stored, or when the stored one belongs to another tunnelId.
        if (existingCode <= 0 || !tunnelId.equals(state.lastHost)) {
            boolean mapped = false;
            BufferedInputStream inputStream = null;
            try {
                // Mappers are discovered on the first pass only. They stay in delegate and are
                // reused as the external port is stepped.
                final PrefDelegateHost prefDelegateHost = new PrefDelegateHost();
                int newPort = port;
                boolean notifyOpen;
                // Step the external port by 10 until a mapping is confirmed or the port range runs out
                do {
                    if (prefDelegateHost.delegate == null) {
                        prefDelegateHost.delegate = PortMapper.discover(5000);
                    }
                    try {
                        final PortMapper[] mappers = (PortMapper[]) prefDelegateHost.delegate;
                        if (mappers != null) {
                            for (PortMapper mapper : mappers) {
                                // The original port is passed together with the current candidate
                                // port. Example: starting at 8080, the tries use 8080, then 8090,
                                // 8100 and so on.
                                mapper.addMapping(port, newPort, pageLabel, tunnelId);
                            }
                            notifyOpen = true;
                        } else {
                            notifyOpen = false;
                        }
                    } catch (GatewayException unused) {
                        notifyOpen = false;
                    }
                    // The loop ends at once when discovery found no mappers or a gateway threw. In
                    // that case mapped stays false.
                    if (!notifyOpen) {
                        break;
                    }
                    newPort += 10;
                    // A positive code counts as a confirmed mapping for the original port and
                    // tunnelId. Anything else moves on to the next candidate.
                    int portCode = prefDelegateHost.getMappedPort(port, tunnelId);
                    if (portCode > 0) {
                        // The address is looked up only while globalIp is empty, so one successful
                        // run caches it for later runs.
                        if (TextUtils.isEmpty(state.globalIp)) {
                            state.globalIp = prefDelegateHost.getExternalIpAddress();
                            // The lookup service can be changed through the wan_ip_check_url
                            // setting.
                            final IpCameraServer server = (IpCameraServer) AppUtils.getWeakReferent(serverRef);
                            // The built-in lookup URL is used when the setting is missing or the
                            // server has been collected.
                            final String checkUrl = server != null
                                    ? server.prefs.getString("wan_ip_check_url", "https://myexternalip.com/raw")
                                    : "https://myexternalip.com/raw";
                            final HttpURLConnection urlConnection =
                                    (HttpURLConnection) new URL(checkUrl)
                                            .openConnection();
                            try {
                                try {
                                    urlConnection.setConnectTimeout(5000);
                                    // Only a 200 response is read. Any other code leaves
                                    // globalIpMatches as it was.
                                    if (urlConnection.getResponseCode() == 200) {
                                        inputStream =
                                                new BufferedInputStream(urlConnection.getInputStream());
                                        final String s =
                                                AppUtils.readStreamToString(inputStream).trim();
                                        Log.i("Global IP", s);
                                        // The trimmed response body is compared with the
                                        // gateway-reported address, ignoring case.
                                        state.globalIpMatches =
                                                state.globalIp.equalsIgnoreCase(s);
                                    }
                                } finally {
                                    urlConnection.disconnect();
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // The mapping code is stored under the original port. That positive value
                        // lets later runs skip the work while lastHost matches.
                        portStates.append(port, portCode);
                        state.lastHost = tunnelId;
                        state.mappers = (PortMapper[]) prefDelegateHost.delegate;
                        mapped = true;
                        break;
                    }
                } while (newPort <= 65500);
            } catch (Exception e) {
                // Any other failure, including discovery errors, is logged. Control then reaches
                // the final notification with mapped still false.
                e.printStackTrace();
            } finally {
                // The server is held weakly and may already be gone, in which case nobody is
                // notified.
                final IpCameraServer server = (IpCameraServer) AppUtils.getWeakReferent(serverRef);
                if (server != null) {
                    server.scheduleDialogUpdate(mapped);
                }
            }
        }
    }
}
