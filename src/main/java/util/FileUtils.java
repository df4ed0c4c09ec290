package util;

import java.util.List;
import java.util.Objects;

/**
 * Helpers of the OneDrive HTTP path.
 */
public abstract class FileUtils {
    /**
     * Request options must be given, even when empty.
     */
    public static void validate(List options) {
        Objects.requireNonNull(options);
    }

    /**
     * The HTTP verb of a request's method code (request.Request.method: 1 GET, 2 POST, 3 PATCH,
     * 4 DELETE, 5 PUT).
     */
    public static String g(int method) {
        switch (method) {
            case 2: return "POST";
            case 3: return "PATCH";
            case 4: return "DELETE";
            case 5: return "PUT";
            default: return "GET";
        }
    }
}
