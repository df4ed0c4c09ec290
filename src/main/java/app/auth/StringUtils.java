package app.auth;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * String helpers of the sign-in code: blank checks, the PKeyAuth challenge header, splitting
 * outside quotes and URL query parameters.
 */
public abstract class StringUtils {
    /** Null, empty or only white space. */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isPKeyAuthHeader(String headerValue) {
        return headerValue != null && headerValue.trim().startsWith("PKeyAuth");
    }

    /**
     * Splits on the delimiter where it is not inside double quotes; each part is trimmed.
     */
    public static ArrayList split(String value, char delimiter) {
        final ArrayList parts = new ArrayList();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == delimiter && !quoted) {
                parts.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(value.substring(start).trim());
        return parts;
    }

    /**
     * The decoded query parameters of a URL.
     */
    public static HashMap parseParams(String url) {
        final HashMap params = new HashMap();
        final String query;
        try {
            query = new URI(url).getRawQuery();
        } catch (Exception e) {
            return params;
        }
        if (isEmpty(query)) return params;
        for (String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            try {
                final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").trim();
                final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
                if (!key.isEmpty()) params.put(key, value);
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return params;
    }

    /**
     * The certificate authorities of a challenge, separated by ';'.
     */
    public static ArrayList parseCertAuthorities(String certAuthorities) {
        final ArrayList authorities = new ArrayList();
        if (isEmpty(certAuthorities)) return authorities;
        for (String authority : certAuthorities.split(";")) {
            if (!isEmpty(authority)) authorities.add(authority.trim());
        }
        return authorities;
    }
}
