package util;

import java.util.ArrayList;
import java.util.List;

import app.auth.StringUtils;
import runtime.NullChecks;

public abstract class ListUtils extends StringUtils {
    public static int lastIndex(List list) {
        NullChecks.checkParameterNotNull(list, "<this>");
        // An empty list gives -1.
        return list.size() - 1;
    }

    public static ArrayList arrayListOf(Object... elements) {
        // Empty varargs get a fresh ArrayList instead of a wrapper around the array.
        return elements.length == 0 ? new ArrayList() : new ArrayList(new ArrayCollection(elements, true));
    }
}
