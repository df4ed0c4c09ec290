package util;

import java.util.AbstractList;
import java.util.List;

public abstract class AbstractCountedList extends AbstractList implements List {
    public AbstractCountedList() {
    }

    public abstract int count();

    public abstract Object getElement(int index);

    @Override
    public final Object remove(int index) {
        return this.getElement(index);
    }

    @Override
    public final int size() {
        // size() reports count(), so AbstractList's indexing and iteration depend on count().
        return this.count();
    }

    public AbstractCountedList(int unused) {
    }
}
