package checks;

/**
 * Argument checks.
 */
public final class Preconditions {
    public static void notNull(Object obj) {
        if (obj == null) throw new IllegalArgumentException("Object must not be null");
    }
}
