package enums;

/**
 * Enum table helper: a new table of the given size (one slot per constant).
 */
public abstract class UrlUtil {
    public static Object[] createArray(int size) {
        return new Object[size];
    }
}
