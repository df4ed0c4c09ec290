package config;

import java.nio.charset.Charset;

public abstract class Charsets {
    /**
     * UTF-8 support is required on every Java platform, so forName cannot fail here.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    static {
        Charset.forName("ASCII");
    }
}
