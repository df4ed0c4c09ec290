// Stand-in for emoji2's flatbuffers Table (emoji2 is not in this build): a table at position in a
// ByteBuffer, with its field offsets read from the vtable.
package metadata;

import java.nio.ByteBuffer;

public class Table {
    public ByteBuffer buffer;
    public int position;

    /** The offset of the field at vtableOffset from position, or 0 when the field is absent. */
    public int offset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
