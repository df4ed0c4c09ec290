package lookup;

import java.util.ArrayList;

import registry.Registry;
import registry.RegistryEntry;

/**
 * A looked-up registry entry with its registry and a list for the items read from it.
 */
public class EntryHandle {
    public Registry registry;
    public RegistryEntry entry;
    public ArrayList items;
}
