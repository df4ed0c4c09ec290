/*
 * Plain record of four strings. toString returns only title, which is null until it is set.
 */
package app.webcam;

public final class NamedItem {
    public String title;
    public String subtitle;
    public String url;
    public String extra;

    @Override
    public final String toString() {
        return this.title;
    }
}
