/*
 * When playback ends, releases the player, clears the server's mediaPlayer field and deletes the
 * played file. The file is deleted only after the player using it has been released.
 */
package app.webcam;

import android.media.MediaPlayer;

import java.io.File;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final File file;
    public final IpCameraServer server;

    public PlaybackCompletionListener(IpCameraServer ipCameraServer, File file) {
        this.server = ipCameraServer;
        this.file = file;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        this.server.mediaPlayer = null;
        this.file.delete();
    }
}
