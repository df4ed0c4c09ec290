// Stand-in for an ONVIF camera (a network device that can't be had here): a SOAP responder on
// 127.0.0.1 answering GetServices, GetProfiles, GetStreamUri, GetSnapshotUri and the video encoder
// configuration calls from its own settings, checking the WS-Security UsernameToken digest, and a
// WS-Discovery responder that answers Probes on the loopback interface.
package onvif.device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnvifCamera {
    public String name = "StandInCamera";
    public String user = "admin";
    public String password = "admin";
    /** Without a media service the camera answers GetServices with the device service only. */
    public boolean mediaService = true;
    public String streamUri = "rtsp://127.0.0.1:8554/live";
    public String encoding = "H264";
    public int width = 1280;
    public int height = 720;
    public int frameRate = 25;
    public int bitrate = 2048;
    public String h264Profile = "Main";

    private ServerSocket server;
    private MulticastSocket discovery;
    private volatile boolean running;

    public int getPort() {
        return server.getLocalPort();
    }

    public String getDeviceServiceUrl() {
        return "http://127.0.0.1:" + getPort() + "/onvif/device_service";
    }

    /** Starts the SOAP responder on 127.0.0.1 (port 0 picks a free one). */
    public synchronized void start(int port) throws Exception {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        running = true;
        Thread t = new Thread(() -> {
            while (running) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception e) {
                    if (!running) break;
                }
            }
        }, "OnvifCamera-http");
        t.setDaemon(true);
        t.start();
    }

    /** Starts answering WS-Discovery Probes sent to 239.255.255.250:3702 on the loopback interface. */
    public synchronized void startDiscovery() throws Exception {
        discovery = new MulticastSocket(3702);
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        discovery.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 3702), lo);
        discovery.setSoTimeout(500);
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[65536];
            while (running && discovery != null) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(packet);
                    String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (!probe.contains("Probe>") || probe.contains("ProbeMatches")) continue;
                    String relates = first(probe, "MessageID");
                    byte[] reply = probeMatch(relates).getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (SocketTimeoutException ignored) {
                } catch (Exception e) {
                    if (!running) break;
                }
            }
        }, "OnvifCamera-discovery");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (Exception ignored) {
        }
        if (discovery != null) discovery.close();
        discovery = null;
    }

    private String probeMatch(String relatesTo) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><s:Header>"
                + "<a:MessageID>uuid:" + UUID.randomUUID() + "</a:MessageID>"
                + "<a:RelatesTo>" + (relatesTo != null ? relatesTo : "") + "</a:RelatesTo>"
                + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header>"
                + "<s:Body><d:ProbeMatches><d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types>"
                + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/" + name + "</d:Scopes>"
                + "<d:XAddrs>" + getDeviceServiceUrl() + "</d:XAddrs></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, last4 = 0;
        while ((c = in.read()) >= 0) {
            head.write(c);
            last4 = (last4 << 8) | c;
            if (last4 == 0x0d0a0d0a) break;
        }
        String headers = head.toString("ISO-8859-1");
        Matcher len = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(headers);
        int length = len.find() ? Integer.parseInt(len.group(1)) : 0;
        byte[] body = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(body, off, length - off);
            if (n < 0) break;
            off += n;
        }
        String request = new String(body, 0, off, StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        if (!authorized(request)) {
            status = 400;
            reply = fault("ter:NotAuthorized", "Sender not authorized");
        } else {
            reply = answer(request);
            if (reply == null) {
                status = 400;
                reply = fault("ter:ActionNotSupported", "Optional Action Not Implemented");
            }
        }
        byte[] out = envelope(reply).getBytes(StandardCharsets.UTF_8);
        OutputStream os = socket.getOutputStream();
        os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request") + "\r\n"
                + "Content-Type: application/soap+xml; charset=utf-8\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        os.write(out);
        os.flush();
    }

    /** The UsernameToken must name this camera's user and carry the digest of its password. */
    private boolean authorized(String request) throws Exception {
        String username = first(request, "Username");
        String digest = first(request, "Password");
        String nonce = first(request, "Nonce");
        String created = first(request, "Created");
        if (username == null || digest == null || nonce == null || created == null) return false;
        if (!username.equals(user)) return false;
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(nonce));
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sha1.digest()).equals(digest);
    }

    private String answer(String request) {
        String base = "http://127.0.0.1:" + getPort();
        if (request.contains("GetServices")) {
            String services = service("http://www.onvif.org/ver10/device/wsdl", base + "/onvif/device_service");
            if (mediaService) services += service("http://www.onvif.org/ver10/media/wsdl", base + "/onvif/media_service");
            return "<tds:GetServicesResponse xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">" + services + "</tds:GetServicesResponse>";
        }
        if (!mediaService) return null;
        if (request.contains("GetProfiles")) {
            return "<trt:GetProfilesResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">"
                    + "<trt:Profiles token=\"profile_1\" fixed=\"true\"><tt:Name>MainStream</tt:Name>"
                    + configuration("tt:VideoEncoderConfiguration") + "</trt:Profiles></trt:GetProfilesResponse>";
        }
        if (request.contains("GetStreamUri")) {
            return "<trt:GetStreamUriResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">"
                    + "<trt:MediaUri><tt:Uri>" + streamUri + "</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>";
        }
        if (request.contains("GetSnapshotUri")) {
            return "<trt:GetSnapshotUriResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">"
                    + "<trt:MediaUri><tt:Uri>" + base + "/snapshot.jpg</tt:Uri></trt:MediaUri></trt:GetSnapshotUriResponse>";
        }
        if (request.contains("GetVideoEncoderConfigurationOptions")) {
            String resolutions = "<tt:ResolutionsAvailable><tt:Width>640</tt:Width><tt:Height>480</tt:Height></tt:ResolutionsAvailable>"
                    + "<tt:ResolutionsAvailable><tt:Width>1280</tt:Width><tt:Height>720</tt:Height></tt:ResolutionsAvailable>"
                    + "<tt:ResolutionsAvailable><tt:Width>1920</tt:Width><tt:Height>1080</tt:Height></tt:ResolutionsAvailable>";
            String rates = "<tt:FrameRateRange><tt:Min>1</tt:Min><tt:Max>30</tt:Max></tt:FrameRateRange>";
            return "<trt:GetVideoEncoderConfigurationOptionsResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">"
                    + "<trt:Options><tt:JPEG>" + resolutions + rates + "</tt:JPEG>"
                    + "<tt:H264>" + resolutions + rates + "<tt:H264ProfilesSupported>Baseline</tt:H264ProfilesSupported>"
                    + "<tt:H264ProfilesSupported>Main</tt:H264ProfilesSupported><tt:H264ProfilesSupported>High</tt:H264ProfilesSupported></tt:H264>"
                    + "</trt:Options></trt:GetVideoEncoderConfigurationOptionsResponse>";
        }
        if (request.contains("SetVideoEncoderConfiguration")) {
            String config = first(request, "Configuration");
            if (config == null) return null;
            synchronized (this) {
                String v;
                if ((v = first(config, "Encoding")) != null) encoding = v;
                if ((v = first(config, "Width")) != null) width = Integer.parseInt(v);
                if ((v = first(config, "Height")) != null) height = Integer.parseInt(v);
                if ((v = first(config, "FrameRateLimit")) != null) frameRate = Integer.parseInt(v);
                if ((v = first(config, "BitrateLimit")) != null) bitrate = Integer.parseInt(v);
                if ((v = first(config, "H264Profile")) != null) h264Profile = v;
            }
            return "<trt:SetVideoEncoderConfigurationResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"/>";
        }
        if (request.contains("GetVideoEncoderConfiguration")) {
            return "<trt:GetVideoEncoderConfigurationResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">"
                    + configuration("trt:Configuration") + "</trt:GetVideoEncoderConfigurationResponse>";
        }
        return null;
    }

    private synchronized String configuration(String element) {
        return "<" + element + " token=\"venc_1\"><tt:Name>VideoEncoder</tt:Name><tt:UseCount>1</tt:UseCount>"
                + "<tt:Encoding>" + encoding + "</tt:Encoding>"
                + "<tt:Resolution><tt:Width>" + width + "</tt:Width><tt:Height>" + height + "</tt:Height></tt:Resolution>"
                + "<tt:Quality>5</tt:Quality>"
                + "<tt:RateControl><tt:FrameRateLimit>" + frameRate + "</tt:FrameRateLimit><tt:EncodingInterval>1</tt:EncodingInterval>"
                + "<tt:BitrateLimit>" + bitrate + "</tt:BitrateLimit></tt:RateControl>"
                + "<tt:H264><tt:GovLength>50</tt:GovLength><tt:H264Profile>" + h264Profile + "</tt:H264Profile></tt:H264>"
                + "<tt:SessionTimeout>PT60S</tt:SessionTimeout></" + element + ">";
    }

    private static String service(String namespace, String xaddr) {
        return "<tds:Service><tds:Namespace>" + namespace + "</tds:Namespace><tds:XAddr>" + xaddr
                + "</tds:XAddr><tds:Version><tt:Major xmlns:tt=\"http://www.onvif.org/ver10/schema\">2</tt:Major>"
                + "<tt:Minor xmlns:tt=\"http://www.onvif.org/ver10/schema\">0</tt:Minor></tds:Version></tds:Service>";
    }

    private static String fault(String subcode, String text) {
        return "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode
                + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + text + "</s:Text></s:Reason></s:Fault>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String first(String xml, String tag) {
        Matcher m = Pattern.compile("<(\\w+:)?" + tag + "(\\s[^>]*)?>(.*?)</(\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(3).trim() : null;
    }
}
