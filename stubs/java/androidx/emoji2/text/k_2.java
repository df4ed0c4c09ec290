// Stand-in for emoji2's EmojiCompat.MetadataRepoLoader (emoji2 is not in this build): b(callback) loads the emoji metadata.
package androidx.emoji2.text;

public interface k_2 {
    void b(m_2 callback);
}
