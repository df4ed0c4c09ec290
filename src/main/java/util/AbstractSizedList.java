package util;

import java.util.AbstractList;

/**
 * Read-only list whose size is given by getSize(); the base of SubList.
 */
public abstract class AbstractSizedList extends AbstractList {
    public abstract int getSize();

    @Override
    public abstract Object get(int index);

    @Override
    public final int size() {
        return getSize();
    }
}
