package request;

import java.net.URL;
import java.util.HashMap;

import config.AppConfig;

public final class FormRequest {
    public static final int DEFAULT_TIMEOUT = AppConfig.INSTANCE.connectTimeout;
    public static final int DEFAULT_READ_TIMEOUT;
    public final HashMap headers;
    public final byte[] body;
    public final String contentType;

    public FormRequest(URL url, HashMap extraHeaders, byte[] body) {
        super();
        this.headers = new HashMap();
        // Host is set before the extra headers are copied in, so a Host entry supplied by the
        // caller replaces the one taken from the URL.
        this.headers.put("Host", url.getAuthority());
        this.headers.putAll(extraHeaders);
        this.body = body;
        this.contentType = "application/x-www-form-urlencoded";
    }

    static {
        DEFAULT_READ_TIMEOUT = AppConfig.INSTANCE.readTimeout;
    }
}
