package app.onvif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.gallalio.android.WebCam.OnvifOptionsView;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;

import app.webcam.AppUtils;
import app.webcam.listeners.WebCamDialogListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SOAP requests to an ONVIF camera, signed with a WS-Security UsernameToken digest. Every mode
 * starts with GetServices to find the media service. Mode 0 (login) then reads the first profile's
 * stream URI and hands it to the listener as a new camera entry; mode 1 reads the video encoder
 * options and configuration and shows them in OnvifOptionsView; mode 2 sends the changed
 * configuration back.
 */
public final class OnvifRequestTask extends AsyncTask<XmlCommand, Void, PendingRequest> implements DialogInterface.OnClickListener {

    public static final String GET_SERVICES = "<GetServices xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><IncludeCapability>false</IncludeCapability></GetServices>";
    public static final String MEDIA_NS = "http://www.onvif.org/ver10/media/wsdl";

    public final int mode;
    public final OnvifDevice device;
    public String mediaUrl;
    public String profileName;
    public OnvifProfile profile;
    public EncoderOptions options;
    public OnvifSettings settings;
    public OnvifOptionsView optionsView;

    public OnvifRequestTask(int mode, OnvifDevice device) {
        this.mode = mode;
        this.device = device;
    }

    /**
     * Posts one SOAP body to url; the reply text, or the error, goes into the returned request.
     */
    public final PendingRequest post(String url, XmlCommand command) {
        PendingRequest request = new PendingRequest(command);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            byte[] body = envelope(command.command).getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                AppUtils.copyStream(in, buf);
                in.close();
                text = buf.toString("UTF-8");
            }
            conn.disconnect();
            if (code >= 300) {
                String reason = first(text, "Text");
                if (reason == null) reason = first(text, "Value");
                request.errorMessage = "HTTP " + code + (reason != null ? " " + reason : "");
            } else {
                request.response = text;
            }
        } catch (Exception e) {
            request.errorMessage = e.toString();
        }
        request.ready = true;
        return request;
    }

    /**
     * The SOAP 1.2 envelope with the UsernameToken: digest = Base64(SHA1(nonce + created +
     * password)).
     */
    public final String envelope(String body) throws Exception {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update(device.passwd.getBytes(StandardCharsets.UTF_8));
        String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header>"
                + "<Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<UsernameToken><Username>" + escape(device.user) + "</Username>"
                + "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" + digest + "</Password>"
                + "<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
                + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</Nonce>"
                + "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" + created + "</Created>"
                + "</UsernameToken></Security></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Every element named tag (any namespace prefix): its inner text, or with attributes its
     * whole text.
     */
    public static ArrayList<String> all(String xml, String tag, boolean whole) {
        ArrayList<String> list = new ArrayList<>();
        Matcher m = Pattern.compile("<(\\w+:)?" + tag + "(\\s[^>]*)?>(.*?)</(\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) list.add(whole ? m.group() : m.group(3).trim());
        return list;
    }

    public static String first(String xml, String tag) {
        ArrayList<String> list = all(xml, tag, false);
        return list.isEmpty() ? null : list.get(0);
    }

    public static String attribute(String element, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(element);
        return m.find() ? m.group(1) : null;
    }

    public static int parseInt(String s) {
        return s == null ? 0 : AppUtils.parseIntOrDefault(0, s.trim());
    }

    public static GridSize size(String xml) {
        GridSize size = new GridSize();
        size.width = parseInt(first(xml, "Width"));
        size.height = parseInt(first(xml, "Height"));
        return size;
    }

    @Override
    public final PendingRequest doInBackground(XmlCommand... commands) {
        if (mode == 2) {
            String body = "<SetVideoEncoderConfiguration xmlns=\"" + MEDIA_NS + "\">" + settings.configuration
                    + "<ForcePersistence>true</ForcePersistence></SetVideoEncoderConfiguration>";
            return post(mediaUrl, new XmlCommand(body, 2, 1));
        }
        PendingRequest request = post(device.getServiceUrl(), commands[0]);
        if (request.errorMessage.length() > 0) return request;
        // The media service is the Service whose Namespace is the media WSDL.
        for (String service : all(request.response, "Service", false)) {
            if (MEDIA_NS.equals(first(service, "Namespace"))) {
                mediaUrl = first(service, "XAddr");
            }
        }
        if (mediaUrl == null) {
            request.errorMessage = "no media service";
            return request;
        }
        request = post(mediaUrl, new XmlCommand("<GetProfiles xmlns=\"" + MEDIA_NS + "\"/>", 2, 1));
        if (request.errorMessage.length() > 0) return request;
        ArrayList<String> profiles = all(request.response, "Profiles", true);
        if (profiles.isEmpty()) {
            request.errorMessage = "no media profile";
            return request;
        }
        String profileXml = profiles.get(0);
        String token = attribute(profileXml, "token");
        profileName = first(profileXml, "Name");
        if (mode == 0) {
            request = post(mediaUrl, new XmlCommand("<GetStreamUri xmlns=\"" + MEDIA_NS + "\"><StreamSetup>"
                    + "<Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>"
                    + "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport>"
                    + "</StreamSetup><ProfileToken>" + token + "</ProfileToken></GetStreamUri>", 2, 1));
            if (request.errorMessage.length() > 0) return request;
            String streamUri = first(request.response, "Uri");
            if (streamUri == null) {
                request.errorMessage = "no stream URI";
                return request;
            }
            // A snapshot URI is optional; a camera without one still gives its stream.
            PendingRequest snapshot = post(mediaUrl, new XmlCommand("<GetSnapshotUri xmlns=\"" + MEDIA_NS + "\"><ProfileToken>"
                    + token + "</ProfileToken></GetSnapshotUri>", 2, 1));
            String snapUri = snapshot.errorMessage.length() > 0 ? null : first(snapshot.response, "Uri");
            profile = new OnvifProfile(profileName, mediaUrl, streamUri.replace("&amp;", "&"), snapUri);
            return request;
        }
        // Mode 1: the profile's video encoder configuration and the options it allows.
        ArrayList<String> configs = all(profileXml, "VideoEncoderConfiguration", true);
        String configToken = configs.isEmpty() ? null : attribute(configs.get(0), "token");
        if (configToken == null) {
            request.errorMessage = "no video encoder configuration";
            return request;
        }
        request = post(mediaUrl, new XmlCommand("<GetVideoEncoderConfiguration xmlns=\"" + MEDIA_NS + "\"><ConfigurationToken>"
                + configToken + "</ConfigurationToken></GetVideoEncoderConfiguration>", 2, 1));
        if (request.errorMessage.length() > 0) return request;
        ArrayList<String> configuration = all(request.response, "Configuration", true);
        if (configuration.isEmpty()) {
            request.errorMessage = "no video encoder configuration";
            return request;
        }
        String config = configuration.get(0);
        settings = new OnvifSettings();
        settings.token = configToken;
        settings.encoding = first(config, "Encoding");
        settings.resolution = size(first(config, "Resolution"));
        settings.frameRate = parseInt(first(config, "FrameRateLimit"));
        settings.bitrate = parseInt(first(config, "BitrateLimit"));
        String h264 = first(config, "H264");
        settings.h264Profile = h264 != null ? first(h264, "H264Profile") : null;
        String mpeg4 = first(config, "MPEG4");
        settings.mpeg4Profile = mpeg4 != null ? first(mpeg4, "Mpeg4Profile") : null;
        // The element is sent back in the media namespace and its children in the schema
        // namespace (tt), whatever prefixes the reply used.
        settings.configuration = config.replaceAll("<(/?)\\w+:", "<$1").replaceAll("\\sxmlns(:\\w+)?=\"[^\"]*\"", "")
                .replaceAll("<(/?)(?!Configuration\\b)(\\w+)", "<$1tt:$2")
                .replaceFirst("<Configuration", "<Configuration xmlns:tt=\"http://www.onvif.org/ver10/schema\"");

        request = post(mediaUrl, new XmlCommand("<GetVideoEncoderConfigurationOptions xmlns=\"" + MEDIA_NS + "\"><ConfigurationToken>"
                + configToken + "</ConfigurationToken><ProfileToken>" + token + "</ProfileToken></GetVideoEncoderConfigurationOptions>", 2, 1));
        if (request.errorMessage.length() > 0) return request;
        options = new EncoderOptions();
        String jpeg = first(request.response, "JPEG");
        if (jpeg != null) {
            for (String s : all(jpeg, "ResolutionsAvailable", false)) options.jpegResolutions.add(size(s));
            String range = first(jpeg, "FrameRateRange");
            options.jpegMinFrameRate = parseInt(first(range, "Min"));
            options.jpegMaxFrameRate = parseInt(first(range, "Max"));
        }
        String mpeg4Options = first(request.response, "MPEG4");
        if (mpeg4Options != null) {
            for (String s : all(mpeg4Options, "ResolutionsAvailable", false)) options.mpeg4Resolutions.add(size(s));
            options.mpeg4Profiles.addAll(all(mpeg4Options, "Mpeg4ProfilesSupported", false));
            String range = first(mpeg4Options, "FrameRateRange");
            options.mpeg4MinFrameRate = parseInt(first(range, "Min"));
            options.mpeg4MaxFrameRate = parseInt(first(range, "Max"));
        }
        String h264Options = first(request.response, "H264");
        if (h264Options != null) {
            for (String s : all(h264Options, "ResolutionsAvailable", false)) options.h264Resolutions.add(size(s));
            options.h264Profiles.addAll(all(h264Options, "H264ProfilesSupported", false));
            String range = first(h264Options, "FrameRateRange");
            options.h264MinFrameRate = parseInt(first(range, "Min"));
            options.h264MaxFrameRate = parseInt(first(range, "Max"));
        }
        return request;
    }

    @Override
    public final void onPostExecute(PendingRequest request) {
        final ActivityListener listener = device.listener;
        // A listener detached meanwhile (the login is being edited) gets nothing.
        if (!(listener instanceof Activity)) return;
        final Activity activity = (Activity) listener;
        if (request.errorMessage.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.onvif)
                    .setMessage(activity.getString(R.string.onvif_error, request.errorMessage))
                    .setNegativeButton(android.R.string.cancel, null);
            if (mode == 0 && activity instanceof WebCamActivity) {
                builder.setPositiveButton(R.string.edit, new WebCamDialogListener((WebCamActivity) activity, 4));
            }
            builder.show();
            return;
        }
        switch (mode) {
            case 0: {
                // The entry keeps the device address, so its encoder options can be opened later.
                String onvif = device.address;
                String title = profileName != null ? "ONVIF - " + device.address.split(":")[0] + " " + profileName
                        : "ONVIF - " + device.address;
                listener.showStreamDialog(-1, title, profile.streamUri, device.user, device.passwd, onvif);
                break;
            }
            case 1: {
                OnvifOptionsView view = new OnvifOptionsView(activity, null);
                view.capabilities = options;
                view.settings = settings;
                ArrayList<String> encoders = new ArrayList<>();
                if (!options.jpegResolutions.isEmpty()) encoders.add("JPEG");
                if (!options.mpeg4Resolutions.isEmpty()) encoders.add("MPEG4");
                if (!options.h264Resolutions.isEmpty()) encoders.add("H264");
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, encoders);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                view.encoderSpinner.setAdapter(adapter);
                int idx = encoders.indexOf(settings.encoding);
                if (idx > 0) view.encoderSpinner.setSelection(idx);
                OnvifRequestTask save = new OnvifRequestTask(2, device);
                save.mediaUrl = mediaUrl;
                save.settings = settings;
                save.optionsView = view;
                new AlertDialog.Builder(activity).setTitle(R.string.onvif_options).setView(view)
                        .setPositiveButton(android.R.string.ok, save)
                        .setNegativeButton(android.R.string.cancel, null).show();
                break;
            }
            default:
                Toast.makeText(activity, R.string.onvif_saved, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * OK of the options dialog (mode 2): writes the chosen values into the configuration and sends
     * it.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        OnvifOptionsView view = optionsView;
        String encoding = (String) view.encoderSpinner.getSelectedItem();
        if (encoding == null) return;
        Object size = view.resolutionSpinner.getSelectedItem();
        Object rate = view.framerateSpinner.getSelectedItem();
        String config = settings.configuration;
        config = replace(config, "Encoding", encoding);
        if (size instanceof GridSize) {
            config = replace(config, "Width", Integer.toString(((GridSize) size).width));
            config = replace(config, "Height", Integer.toString(((GridSize) size).height));
        }
        if (rate != null) config = replace(config, "FrameRateLimit", rate.toString());
        int bitrate = AppUtils.parseIntOrDefault(settings.bitrate, view.bitrateEdit.getText().toString());
        config = replace(config, "BitrateLimit", Integer.toString(bitrate));
        Object profile = view.profileSpinner.getSelectedItem();
        if ("H264".equals(encoding) && profile != null) config = replace(config, "H264Profile", profile.toString());
        if ("MPEG4".equals(encoding) && profile != null) config = replace(config, "Mpeg4Profile", profile.toString());
        settings.configuration = config;
        execute();
    }

    public static String replace(String xml, String tag, String value) {
        return xml.replaceFirst("<tt:" + tag + ">[^<]*</tt:" + tag + ">", "<tt:" + tag + ">" + Matcher.quoteReplacement(value) + "</tt:" + tag + ">");
    }
}
