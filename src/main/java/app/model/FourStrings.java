/*
 * Holds four public, mutable string fields with no behaviour or checks.
 */
package app.model;

public final class FourStrings {
    public String first;
    public String second;
    public String third;
    public String fourth;
}
