/*
 * Holds two strings and counts two pairs as equal when both first and both second values are
 * equal.
 */
package app.webcam.listeners;

public final class StringPair {
    public String first;
    public String second;

    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof StringPair) {
            final StringPair p = (StringPair) obj;
            return this.first.equals(p.first)
                    && this.second.equals(p.second);
        } else {
            return false;
        }
    }
}
