package util;

import java.util.RandomAccess;

import app.ui.ViewDragCallback;

public final class SubList extends AbstractSizedList implements RandomAccess {
    public final AbstractSizedList parent;
    public final int offset;
    public final int size;

    public SubList(AbstractSizedList parent, int fromIndex, int toIndex) {
        super();
        this.parent = parent;
        this.offset = fromIndex;
        // The range is checked against the parent's size only here, and get checks only against
        // the size stored now.
        ViewDragCallback.checkRangeIndexes(fromIndex, toIndex, parent.getSize());
        this.size = toIndex - fromIndex;
    }

    @Override
    public final int getSize() {
        return this.size;
    }

    @Override
    public final Object get(int index) {
        int currentSize = this.size;
        if(index >= 0 && index < currentSize) {
            // Index 0 of this view maps to parent index offset. For example, offset 3 and index 2
            // read parent element 5.
            return this.parent.get(this.offset + index);
        }

        throw new IndexOutOfBoundsException("index: " + index + ", size: " + currentSize);
    }
}
