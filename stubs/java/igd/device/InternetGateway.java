// Stand-in for a router (an Internet gateway device, which can't be had here): answers SSDP
// searches on 127.0.0.1:1900 with its description URL, serves the UPnP IGD description and the
// WANIPConnection SOAP actions AddPortMapping, GetGenericPortMappingEntry, DeletePortMapping and
// GetExternalIPAddress on 127.0.0.1, and as the public address lookup service answers GET /ip with
// the external address. External ports listed in refused are answered with error 718.
package igd.device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InternetGateway {
    public static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";

    public String externalIp = "203.0.113.7";
    public final Set<Integer> refused = new HashSet<>();
    /** External port to {internal client, internal port, description}. */
    public final Map<Integer, String[]> mappings = new LinkedHashMap<>();

    private ServerSocket server;
    private DatagramSocket ssdp;
    private volatile boolean running;

    public int getPort() {
        return server.getLocalPort();
    }

    public String getIpCheckUrl() {
        return "http://127.0.0.1:" + getPort() + "/ip";
    }

    public synchronized void start() throws Exception {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900));
        running = true;
        Thread http = new Thread(() -> {
            while (running) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception ignored) {
                }
            }
        }, "igd-http");
        http.setDaemon(true);
        http.start();
        Thread search = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    ssdp.receive(packet);
                    String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                    Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
                    if (!request.startsWith("M-SEARCH") || !st.find()) continue;
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: " + st.group(1)
                            + "\r\nUSN: uuid:stand-in-igd::" + st.group(1) + "\r\nEXT:\r\nSERVER: StandIn/1.0 UPnP/1.0\r\n"
                            + "LOCATION: http://127.0.0.1:" + getPort() + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
        }, "igd-ssdp");
        search.setDaemon(true);
        search.start();
    }

    public synchronized void stop() {
        running = false;
        try {
            server.close();
        } catch (Exception ignored) {
        }
        ssdp.close();
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) return;
            head.write(b);
        }
        String header = head.toString("US-ASCII");
        Matcher length = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)").matcher(header);
        byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
        for (int n = 0; n < body.length; ) {
            int r = in.read(body, n, body.length - n);
            if (r < 0) break;
            n += r;
        }
        String path = header.split(" ")[1];
        int status = 200;
        String type = "text/xml";
        String reply;
        if (path.equals("/ip")) {
            type = "text/plain";
            reply = externalIp + "\n";
        } else if (path.equals("/desc.xml")) {
            reply = description();
        } else {
            Matcher action = Pattern.compile("(?im)^SOAPAction:\\s*\"?[^#]*#(\\w+)").matcher(header);
            Map<String, String> args = new HashMap<>();
            Matcher arg = Pattern.compile("<(New\\w+)>([^<]*)</\\1>").matcher(new String(body, StandardCharsets.UTF_8));
            while (arg.find()) args.put(arg.group(1), arg.group(2));
            String values = action.find() ? soap(action.group(1), args) : null;
            if (values == null || values.startsWith("7")) {
                status = 500;
                reply = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + (values == null ? "401" : values)
                        + "</errorCode><errorDescription>refused</errorDescription></UPnPError></detail></s:Fault>");
            } else {
                reply = envelope("<u:" + action.group(1) + "Response xmlns:u=\"" + WAN_IP + "\">" + values + "</u:"
                        + action.group(1) + "Response>");
            }
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Internal Server Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    /** The response values of one action, an error code (7xx) or null for an unknown action. */
    private synchronized String soap(String action, Map<String, String> args) {
        switch (action) {
            case "GetExternalIPAddress":
                return "<NewExternalIPAddress>" + externalIp + "</NewExternalIPAddress>";
            case "AddPortMapping": {
                int external = Integer.parseInt(args.get("NewExternalPort"));
                String[] old = mappings.get(external);
                if (refused.contains(external) || (old != null && !old[0].equals(args.get("NewInternalClient")))) {
                    return "718";
                }
                mappings.put(external, new String[] {args.get("NewInternalClient"), args.get("NewInternalPort"),
                        args.get("NewPortMappingDescription")});
                return "";
            }
            case "DeletePortMapping":
                return mappings.remove(Integer.parseInt(args.get("NewExternalPort"))) == null ? "714" : "";
            case "GetGenericPortMappingEntry": {
                List<Map.Entry<Integer, String[]>> entries = new ArrayList<>(mappings.entrySet());
                int index = Integer.parseInt(args.get("NewPortMappingIndex"));
                if (index >= entries.size()) return "713";
                Map.Entry<Integer, String[]> e = entries.get(index);
                return "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + e.getKey() + "</NewExternalPort>"
                        + "<NewProtocol>TCP</NewProtocol><NewInternalPort>" + e.getValue()[1] + "</NewInternalPort>"
                        + "<NewInternalClient>" + e.getValue()[0] + "</NewInternalClient><NewEnabled>1</NewEnabled>"
                        + "<NewPortMappingDescription>" + e.getValue()[2] + "</NewPortMappingDescription>"
                        + "<NewLeaseDuration>0</NewLeaseDuration>";
            }
            default:
                return null;
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    // weupnp takes the first service of the service list as WANCommonInterfaceConfig and the next
    // one as the connection service, so they are listed in that order.
    private String description() {
        String base = "http://127.0.0.1:" + getPort();
        return "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                + "<friendlyName>Stand-in router</friendlyName><manufacturer>stand-in</manufacturer>"
                + "<modelName>IGD</modelName><modelNumber>1</modelNumber><modelDescription>IGD stand-in</modelDescription>"
                + "<UDN>uuid:stand-in-igd</UDN><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId><controlURL>" + base + "/ctl/cif</controlURL>"
                + "<eventSubURL>" + base + "/evt/cif</eventSubURL><SCPDURL>" + base + "/cif.xml</SCPDURL></service>"
                + "<service><serviceType>" + WAN_IP + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>" + base + "/ctl/ipconn</controlURL>"
                + "<eventSubURL>" + base + "/evt/ipconn</eventSubURL><SCPDURL>" + base + "/ipconn.xml</SCPDURL></service>"
                + "</serviceList></device></root>";
    }
}
