/*
 * Parses a client info value: URL-safe Base64 text, decoded as UTF-8 JSON. Its top-level values
 * are copied into a string map, from which uid and utid are read.
 */
package auth;

import android.util.Base64;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.exception.AuthException;


public final class ClientInfo implements Serializable {
    public ClientInfo(String encoded) {
        HashMap hashMap;
        // Null, empty or whitespace-only input throws IllegalArgumentException before decoding.
        // Text that is not valid Base64 makes Base64.decode throw the same type.
        if (encoded == null || encoded.trim().isEmpty()) {
            throw new IllegalArgumentException("ClientInfo cannot be null or blank.");
        }
        String decoded = new String(Base64.decode(encoded, Base64.URL_SAFE), Charset.forName("UTF-8"));
        try {
            JSONObject json = new JSONObject(decoded);
            Iterator<String> keys = json.keys();
            hashMap = new HashMap();
            while (keys.hasNext()) {
                String next = keys.next();
                hashMap.put(next, json.getString(next));
            }
        } catch (JSONException e) {
            // Malformed JSON becomes an AuthException with code invalid_jwt, with the
            // JSONException as its cause.
            throw sneakyThrow(new AuthException("", "invalid_jwt", e));
        }
        String uid = (String) hashMap.get("uid");
        String utid = (String) hashMap.get("utid");
    }

    // Lets a checked exception leave the constructor without a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
