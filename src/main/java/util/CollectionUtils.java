package util;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import java.util.Objects;
import java.util.function.Function;

public abstract class CollectionUtils extends ListUtils {
    public static Object first(List list) {
        Objects.requireNonNull(list, "<this>");
        if(list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }

        return list.get(0);
    }

    public static Object firstOrNull(List list) {
        Objects.requireNonNull(list, "<this>");
        return list.isEmpty() ? null : list.get(0);
    }

    public static Object getOrNull(List list, int index) {
        // For an empty list lastIndex is -1, so every index returns null.
        return index >= 0 && index <= ListUtils.lastIndex(list) ? list.get(index) : null;
    }

    public static final void joinTo2(Iterable iterable, StringBuilder builder, CharSequence separator, CharSequence prefix, CharSequence postfix, CharSequence truncated, Function transform) {
        try {
            Objects.requireNonNull(iterable, "<this>");
            ((Appendable)builder).append(prefix);
            int count = 0;
            // Without a transform, CharSequences and nulls are appended directly, with null
            // appended as "null". Characters are appended as chars and anything else through
            // String.valueOf.
            for(Object element: iterable) {
                boolean appendAsText = true;
                // The separator is written before every element except the first.
                if((++count) > 1) {
                    ((Appendable)builder).append(separator);
                }

                if(transform == null) {
                    if(element != null) {
                        appendAsText = element instanceof CharSequence;
                    }

                    if(appendAsText) {
                        ((Appendable)builder).append(((CharSequence)element));
                        continue;
                    }

                    if(element instanceof Character) {
                        ((Appendable)builder).append(((char)(((Character)element))));
                        continue;
                    }

                    ((Appendable)builder).append(String.valueOf(element));
                    continue;
                }

                ((Appendable)builder).append((CharSequence)transform.apply(element));
            }

            ((Appendable)builder).append(postfix);
        }
        catch(Throwable throwable) {
            // Checked exceptions from Appendable are rethrown unchecked.
            throw CollectionUtils.<RuntimeException>sneakyThrow(throwable);
        }
    }

    /**
     * Bits 2, 4 and 0x20 reset prefix, postfix and transform. The separator is always ", ", so
     * mask 0x26 over [1, 2] gives "1, 2".
     */
    public static String joinToString(Collection collection, String prefix, String postfix, Function transform, int defaultsMask) {
        if((defaultsMask & 2) != 0) {
            prefix = "";
        }

        if((defaultsMask & 4) != 0) {
            postfix = "";
        }

        if((defaultsMask & 0x20) != 0) {
            transform = null;
        }

        Objects.requireNonNull(collection, "<this>");
        StringBuilder builder = new StringBuilder();
        CollectionUtils.joinTo2(collection, builder, ", ", prefix, postfix, "...", transform);
        String result = builder.toString();
        Objects.requireNonNull(result, "joinTo(StringBuilder(), \u2026ed, transform).toString()");
        return result;
    }

    public static Object last(List list) {
        Objects.requireNonNull(list, "<this>");
        if(list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }

        return list.get(ListUtils.lastIndex(list));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
