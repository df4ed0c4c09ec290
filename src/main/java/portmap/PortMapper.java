package portmap;

import android.util.Log;

import gateway.GatewayException;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.PortMappingEntry;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * One Internet gateway device (UPnP IGD), found by an SSDP search and driven through weupnp's
 * GatewayDevice (AddPortMapping, GetGenericPortMappingEntry, DeletePortMapping,
 * GetExternalIPAddress).
 */
public final class PortMapper {
    // SSDP goes to the standard multicast group; the system property upnp.ssdp.host points the
    // search at one host instead (for example a gateway stand-in on 127.0.0.1).
    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final String[] SEARCH_TYPES = {
            "urn:schemas-upnp-org:device:InternetGatewayDevice:1",
            "urn:schemas-upnp-org:service:WANIPConnection:1",
            "urn:schemas-upnp-org:service:WANPPPConnection:1"};

    public final GatewayDevice device;

    public PortMapper(GatewayDevice device) {
        this.device = device;
    }

    /**
     * Searches for gateways for timeoutMs; null when none answered.
     */
    public static PortMapper[] discover(int timeoutMs) {
        final ArrayList<PortMapper> found = new ArrayList<>();
        final Set<String> locations = new LinkedHashSet<>();
        final String host = System.getProperty("upnp.ssdp.host", SSDP_ADDRESS);
        try (DatagramSocket socket = new DatagramSocket()) {
            final InetAddress target = InetAddress.getByName(host);
            for (String st : SEARCH_TYPES) {
                final String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":" + SSDP_PORT
                        + "\r\nST: " + st + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n\r\n";
                final byte[] data = search.getBytes("US-ASCII");
                socket.send(new DatagramPacket(data, data.length, target, SSDP_PORT));
            }
            final long end = System.currentTimeMillis() + timeoutMs;
            final byte[] buffer = new byte[1536];
            while (true) {
                final long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                socket.setSoTimeout((int) left);
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                final String reply = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
                final String location = header(reply, "location");
                if (location == null || !locations.add(location)) continue;
                try {
                    final GatewayDevice device = new GatewayDevice();
                    device.setSt(header(reply, "st"));
                    device.setLocation(location);
                    device.setLocalAddress(localAddressFor(packet.getAddress()));
                    device.loadDescription();
                    found.add(new PortMapper(device));
                    Log.i("PortMapper", "gateway " + device.getFriendlyName() + " at " + location);
                    // One host searched directly is one gateway: no need to wait for more answers.
                    if (!SSDP_ADDRESS.equals(host)) break;
                } catch (Exception e) {
                    Log.w("PortMapper", "bad gateway description " + location, e);
                }
            }
        } catch (Exception e) {
            Log.w("PortMapper", "discovery failed", e);
        }
        return found.isEmpty() ? null : found.toArray(new PortMapper[0]);
    }

    /** The local address from which the gateway is reached. */
    private static InetAddress localAddressFor(InetAddress gateway) throws Exception {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(gateway, SSDP_PORT);
            return probe.getLocalAddress();
        }
    }

    private static String header(String reply, String name) {
        for (String line : reply.split("\r\n")) {
            final int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.US).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Asks for externalPort to be forwarded to internalIp:internalPort (TCP). A refusal by the
     * gateway leaves no mapping (see getMappedPort); only a failed exchange throws.
     */
    public final void addMapping(int internalPort, int externalPort, String description, String internalIp) throws GatewayException {
        try {
            if (!device.addPortMapping(externalPort, internalPort, internalIp, "TCP", description)) {
                Log.w("PortMapper", "gateway refused " + externalPort + " -> " + internalIp + ":" + internalPort);
            }
        } catch (Exception e) {
            throw new GatewayException("AddPortMapping failed", e);
        }
    }

    /**
     * The external port forwarded to internalIp:internalPort, or 0 when there is none.
     */
    public final int getMappedPort(int internalPort, String internalIp) {
        try {
            final PortMappingEntry entry = new PortMappingEntry();
            for (int i = 0; i < 1024; i++) {
                if (!device.getGenericPortMappingEntry(i, entry)) break;
                if (entry.getInternalPort() == internalPort && "TCP".equalsIgnoreCase(entry.getProtocol())
                        && internalIp.equals(entry.getInternalClient())) {
                    return entry.getExternalPort();
                }
            }
        } catch (Exception e) {
            Log.w("PortMapper", "GetGenericPortMappingEntry failed", e);
        }
        return 0;
    }

    public final String getExternalIp() {
        try {
            return device.getExternalIPAddress();
        } catch (Exception e) {
            Log.w("PortMapper", "GetExternalIPAddress failed", e);
            return null;
        }
    }

    public final boolean removeMapping(int externalPort) {
        try {
            return device.deletePortMapping(externalPort, "TCP");
        } catch (Exception e) {
            Log.w("PortMapper", "DeletePortMapping failed", e);
            return false;
        }
    }
}
