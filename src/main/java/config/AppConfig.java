package config;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A single-element enum gives exactly one instance, which also survives serialization as a
 * singleton.
 */
public enum AppConfig {
    INSTANCE;

    public final HashMap cache;
    public final AtomicReference holder;
    public final String packageName;
    public final String signatureHash;
    public final boolean enabled;
    public final int connectTimeout;
    public final int readTimeout;

    private AppConfig() {
        // Capacity 2 sizes the map for very few entries. It still grows as needed.
        this.cache = new HashMap(2);
        this.holder = new AtomicReference();
        // The package name and hash are fixed literals and are not read at run time.
        packageName="com.microsoft.windowsintune.companyportal";
        signatureHash = "1L4Z9FJCgn5c0VLhyAxC5O9LdlE=";
        enabled=true;
        connectTimeout=30000;
        readTimeout=30000;
    }
}
