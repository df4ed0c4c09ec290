// Stand-in for the phone's media player as far as it plays a file (on Robolectric's MediaPlayer
// shadow): a file: source plays, as silence, for as long as its bytes last at the recorder
// stand-in's 12.2 kbit/s, then completes on the looper of the player's handler; other sources stay
// unknown to it, as on the shadow.
package standin.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class StandInMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
        if ("file".equals(uri.getScheme()) && new File(uri.getPath()).isFile()) {
            long bytes = new File(uri.getPath()).length();
            addMediaInfo(DataSource.toDataSource(context, uri, headers, cookies), new MediaInfo((int) (bytes * 8000 / StandInMediaRecorder.BIT_RATE), 0));
        }
        super.setDataSource(context, uri, headers, cookies);
    }
}
