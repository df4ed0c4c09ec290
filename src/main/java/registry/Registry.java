package registry;

import java.util.HashMap;

/**
 * Entries by key, loaded on first use (ViewHelper.getEntry).
 */
public class Registry {
    public volatile boolean loaded;
    public final HashMap<String, RegistryEntry> entries = new HashMap<>();

    /** Marks the registry as loaded; entries are put in by whoever fills it. */
    public void load() {
        loaded = true;
    }
}
