package androidx.appcompat.widget;

import java.util.List;
import java.util.Map;

/**
 * One HTTP response of the sign-in code: a = status code, b = body text, c = header fields.
 */
public final class y_2 {
    public final int a;
    public final String b;
    public final Map<String, List<String>> c;

    public y_2(int statusCode, String body, Map<String, List<String>> headers) {
        this.a = statusCode;
        this.b = body;
        this.c = headers;
    }
}
