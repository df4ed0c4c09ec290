package registry;

import java.util.List;

/**
 * One registry entry; items is null when the entry has none.
 */
public class RegistryEntry {
    public List items;
}
