package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import html.TreeGroup;

/**
 * Geometry and HTML helpers of the overlay and remote media code.
 */
public final class Preconditions {
    private static final Pattern LINK = Pattern.compile("<a\\s([^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /** Distance from (x, y) to the furthest corner of a width x height box. */
    public static float distanceToFurthestCorner(float x, float y, float width, float height) {
        final float d1 = (float) Math.hypot(x, y);
        final float d2 = (float) Math.hypot(width - x, y);
        final float d3 = (float) Math.hypot(width - x, height - y);
        final float d4 = (float) Math.hypot(x, height - y);
        return Math.max(Math.max(d1, d2), Math.max(d3, d4));
    }

    /**
     * Parses an HTML listing into a document whose elements are its links, each with its
     * attributes and its text without tags, e.g. &lt;a href="/media/a.mp4"&gt;a.mp4&lt;/a&gt;.
     */
    public static TreeGroup parseHtml(String html) {
        final TreeGroup document = new TreeGroup("");
        final Matcher link = LINK.matcher(html == null ? "" : html);
        while (link.find()) {
            final TreeGroup element = new TreeGroup(decode(TAG.matcher(link.group(2)).replaceAll("")).trim());
            final Matcher attr = ATTR.matcher(link.group(1));
            while (attr.find()) {
                String value = attr.group(3) != null ? attr.group(3) : attr.group(4) != null ? attr.group(4) : attr.group(5);
                element.attributes.put(attr.group(1).toLowerCase(), decode(value));
            }
            document.getElements().add(element);
        }
        return document;
    }

    private static String decode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
