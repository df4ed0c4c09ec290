// Stand-in for emoji2's EmojiCompat.MetadataRepoLoaderCallback (emoji2 is not in this build): told when the emoji metadata is loaded or failed.
package app.emoji;

public abstract class MetadataRepoLoaderCallback {
    public abstract void onLoaded(Object metadataRepo);

    public abstract void onFailed(Throwable throwable);
}
