package html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed HTML element: its attributes, its text, and (for a document) its elements.
 */
public final class TreeGroup {
    public final Map<String, String> attributes = new HashMap<>();
    public final String text;
    public final List<TreeGroup> elements = new ArrayList<>();

    public TreeGroup(String text) {
        this.text = text;
    }

    /** The attribute value, or "" when the element has none. */
    public String attr(String key) {
        final String value = attributes.get(key.toLowerCase());
        return value == null ? "" : value;
    }

    public String text() {
        return text;
    }

    public List<TreeGroup> getElements() {
        return elements;
    }
}
