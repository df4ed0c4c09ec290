// Stand-in for emoji2's FontRequestEmojiCompatConfig (emoji2 is not in this build): holds its metadata loader in b.
package androidx.emoji2.text;

public class g_2 {
    public final Object b;

    public g_2(Object metadataLoader) {
        this.b = metadataLoader;
    }
}
