package app.webcam.listeners;

import com.gallalio.android.WebCam.Activities.OnvifScannerActivity;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ONVIF network scan: sends a WS-Discovery Probe for NetworkVideoTransmitter devices to
 * 239.255.255.250:3702 (or the address onvif.discovery.address names) every few seconds and lists each answering device's name and service
 * address, until cancelled.
 */
public final class ScanThread extends Thread {
    public static final String GROUP = "239.255.255.250";
    public static final int PORT = 3702;
    public static final Pattern XADDRS = Pattern.compile("<(?:\\w+:)?XAddrs>([^<]*)</", Pattern.DOTALL);
    public static final Pattern SCOPES = Pattern.compile("<(?:\\w+:)?Scopes[^>]*>([^<]*)</", Pattern.DOTALL);
    public static final Pattern NAME = Pattern.compile("onvif://www\\.onvif\\.org/name/(\\S+)");

    public final OnvifScannerActivity activity;
    public volatile boolean cancelled;

    public ScanThread(OnvifScannerActivity activity) {
        super("OnvifScan");
        this.activity = activity;
    }

    public static String probe() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header>"
                + "<w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID>"
                + "<w:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
                + "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>"
                + "</e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";
    }

    @Override
    public final void run() {
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setSoTimeout(1000);
            // The setting onvif.discovery.address replaces the multicast group as the Probe's
            // target; runs and tests on this machine point it at 127.0.0.1.
            InetAddress group = InetAddress.getByName(System.getProperty("onvif.discovery.address", GROUP));
            byte[] buffer = new byte[65536];
            long lastProbe = 0;
            while (!cancelled) {
                long now = System.currentTimeMillis();
                if (now - lastProbe > 5000) {
                    byte[] data = probe().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, group, PORT));
                    lastProbe = now;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Matcher xaddrs = XADDRS.matcher(reply);
                if (!xaddrs.find()) continue;
                // Several addresses may be given, separated by spaces; the first is used.
                String address = xaddrs.group(1).trim().split("\\s+")[0];
                String name = packet.getAddress().getHostAddress();
                Matcher scopes = SCOPES.matcher(reply);
                if (scopes.find()) {
                    Matcher n = NAME.matcher(scopes.group(1));
                    if (n.find()) name = java.net.URLDecoder.decode(n.group(1), "UTF-8");
                }
                final StringPair device = new StringPair();
                device.first = name;
                device.second = address;
                activity.runOnUiThread(() -> {
                    if (!activity.devices.contains(device)) {
                        activity.devices.add(device);
                        activity.adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
