/*
 * Runs on click, and only while the server is active. It gathers the device's IPv4 and IPv6
 * addresses, or in hotspot mode just the local IPv4 address, and builds one URL per address and
 * protocol. URLs and their display labels are built as two parallel lists, and the dialog hands
 * the URL list to a DialogClickListener in mode 0.
 */
package app.webcam.listeners;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import app.webcam.AppUtils;
import app.webcam.IpCameraServer;
import app.watermark.UpnpManager;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCamPro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Builds the list of reachable URLs for the currently-running server
 * (LAN / WAN / IPv6, RTSP first when available) and shows them in a
 * picker dialog.
 */
public final class QrCodeClickListener implements View.OnClickListener {

    public final BaseServerActivity activity;
    public final Button button;

    public QrCodeClickListener(BaseServerActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        final IpCameraServer server = activity.server;
        if (server == null || !server.active) return;

        final boolean inHotspot = AppUtils.isWifiApEnabled(activity);
        // Addresses cached on the server take precedence; the local lookup is used only when none
        // are stored.
        final SparseArray<List<String>> addrs =
                server.addresses != null
                        ? server.addresses
                        : AppUtils.getLocalAddresses(activity);
        final List<String> ipv4 = inHotspot
                ? Collections.singletonList(BaseServerActivity.localIpAddress())
                : addrs.get(4);
        // Keys 4 and 6 of the address map hold the IPv4 and IPv6 lists; in hotspot mode no IPv6
        // entries are listed.
        final List<String> ipv6 = inHotspot ? new ArrayList<>() : addrs.get(6);

        // urls and labels are appended in lockstep, so the label at dialog index i describes
        // urls.get(i).
        final ArrayList<String> urls = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        final int port = server.getHttpPort();
        if (server.rtspStreamer.isRunning()) {
            final int rtspPort = server.getRtspPort();
            for (String ip : ipv4) {
                final String url = String.format(Locale.US, "rtsp://%s:%d/live", ip, rtspPort);
                urls.add(url);
                labels.add("RTSP: " + url);
            }
            final UpnpManager upnpManager = server.upnpManager;
            final String wanIp = upnpManager.globalIp;
            String rtspWanUrl = "";
            if (!TextUtils.isEmpty(wanIp)) {
                // The WAN RTSP URL is listed only when a global IP is known and the port map holds
                // a positive external port for the RTSP port.
                final int wanPort = upnpManager.portStates.get(server.getRtspPort());
                if (wanPort > 0) {
                    rtspWanUrl = "rtsp://" + wanIp + ":" + wanPort + "/live";
                }
            }
            if (!TextUtils.isEmpty(rtspWanUrl)) {
                urls.add(rtspWanUrl);
                labels.add("RTSP " + activity.getString(R.string.wan_url) + ": " + rtspWanUrl);
            }
            for (String ip : ipv6) {
                final String url = String.format(Locale.US, "rtsp://[%s]:%d/live", ip, rtspPort);
                urls.add(url);
                labels.add("RTSP IPv6: " + url);
            }
        }
        for (String ip : ipv4) {
            final String url = String.format(Locale.US, "http://%s:%d", ip, port);
            urls.add(url);
            labels.add(activity.getString(R.string.lan_url) + ": " + url);
        }
        // The HTTP WAN entry is whatever getExternalUrl returns, and is skipped when that is
        // empty.
        final String wanUrl = server.getExternalUrl();
        if (!TextUtils.isEmpty(wanUrl)) {
            urls.add(wanUrl);
            labels.add(activity.getString(R.string.wan_url) + ": " + wanUrl);
        }
        for (String ip : ipv6) {
            final String url = String.format(Locale.US, "http://[%s]:%d", ip, port);
            urls.add(url);
            labels.add("IPv6: " + url);
        }

        final String[] items = new String[labels.size()];
        labels.toArray(items);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.qrcode)
                .setPositiveButton(android.R.string.ok, null)
                .setItems(items, new DialogClickListener(activity, urls, button, 0))
                .create()
                .show();
    }
}
