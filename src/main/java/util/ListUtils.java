package util;

import java.util.ArrayList;
import java.util.List;

import app.auth.StringUtils;
import java.util.Arrays;
import java.util.Objects;

public abstract class ListUtils extends StringUtils {
    public static int lastIndex(List list) {
        Objects.requireNonNull(list, "<this>");
        // An empty list gives -1.
        return list.size() - 1;
    }

    public static ArrayList arrayListOf(Object... elements) {
        // Empty varargs get a fresh ArrayList instead of a wrapper around the array.
        return elements.length == 0 ? new ArrayList() : new ArrayList(Arrays.asList(elements));
    }
}
