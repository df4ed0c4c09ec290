// Stand-in for emoji2's EmojiMetadata (emoji2 is not in this build): the item at index in the
// metadata list that the repository (Credentials, list in first) holds.
package androidx.emoji2.text;

import java.nio.ByteBuffer;

import app.onvif.Credentials;
import metadata.ItemTable;
import metadata.Table;

public class y_2 {
    public final Credentials repo;
    public final int index;

    public y_2(Credentials repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** The item table: element index of the list's vector at field 6. */
    public ItemTable b() {
        Table list = (Table) repo.first;
        ByteBuffer bb = list.buffer;
        ItemTable item = new ItemTable();
        item.buffer = bb;
        int offset = list.offset(6);
        if (offset != 0) {
            int vector = offset + list.position;
            vector += bb.getInt(vector);
            int element = vector + 4 + index * 4;
            item.position = element + bb.getInt(element);
        }
        return item;
    }

    /** Codepoint i of the item's codepoint vector (field 16). */
    public int codepointAt(int i) {
        ItemTable item = b();
        ByteBuffer bb = item.buffer;
        int offset = item.offset(16);
        if (offset == 0) return 0;
        int vector = offset + item.position;
        vector += bb.getInt(vector);
        return bb.getInt(vector + 4 + i * 4);
    }
}
