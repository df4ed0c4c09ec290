/*
 * Checked exception carrying an optional detail message and no extra state.
 */
package app.error2;

public final class ConfigException extends Exception {
    public ConfigException(final String message) {
        super(message);
    }

    public ConfigException() {
    }
}
