/*
 * Plays a network stream with IjkMediaPlayer, drawing onto a zoomable TextureView, and acts as the
 * MediaController's player itself. onStart calls connect() and onStop releases the player, so each
 * return to the foreground builds a new one. startStream leads to loadMedia, which drops any old
 * player, returns early without a surface, and otherwise creates a player, attaches the listeners,
 * applies options, sets the data source with credentials in the URL and prepares it
 * asynchronously. The player field is null whenever no stream is loaded, and every control method
 * checks it first. onNewIntent takes credentials from extras or a bare URI from an ACTION_VIEW
 * intent before reconnecting.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCamPro.R;

import androidx.core.view.ViewCompat;

import insets.InsetsListener;

import java.io.IOException;
import java.net.URI;

import app.webcam.listeners.ActivityTextureListener;
import app.webcam.listeners.PlusPlayerCompletionListener;
import app.webcam.listeners.PlusPlayerErrorListener;
import app.webcam.listeners.VideoPreparedListener;
import app.webcam.listeners.VideoSizeChangedListener;


import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaInfo;

import app.webcam.AppUtils;

public final class MediaPlayerPlusActivity extends BaseVideoActivity implements MediaController.MediaPlayerControl
{
    public MediaController mediaController;
    /**
     * Null between releasePlayer and the next loadMedia; each method that uses it checks for null.
     */
    public IjkMediaPlayer player;
    public ZoomableTextureView textureView;

    /**
     * Registered on textureView in onCreate; loadMedia only proceeds once the view has a surface.
     */
    public final ActivityTextureListener surfaceListener = new ActivityTextureListener(this, 1);


    @Override
    public final Size getVideoSize() {
        // Returns null unless a stream is actually playing, so callers must handle a null size.
        return isPlaying() ? new Size(player.getVideoWidth(), player.getVideoHeight()) : null;
    }

    @Override
    public final void dispatchTouch(MotionEvent event)
    {
        // Touches go to the zoomable view, which pans and zooms up to maxScale.
        textureView.handleTouch(event);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_plus);
        setupActionBar();

        // The native libraries must be loaded before any IjkMediaPlayer is created in loadMedia.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        IjkMediaPlayer.native_setLogLevel(5);
        mediaController = new MediaController(this);
        // The controller drives this activity through the MediaPlayerControl methods below (start,
        // pause, seekTo and the getters).
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(findViewById(android.R.id.content));
        mediaController.setEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(mediaController, new InsetsListener(16));
        textureView = findViewById(R.id.video_view);
        // Limits pinch zoom to four times the fitted size.
        textureView.maxScale = 4.0f;
        textureView.setSurfaceTextureListener(surfaceListener);
        // Native logging is switched off once setup is done; setPlayerOptions also disables the
        // player's own log.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
    }


    /**
     * Must run after player.reset() and before setDataSource, as loadMedia does, so the options
     * apply to the next source. RTSP is asked to use TCP, and hardware MediaCodec decoding is on
     * for all videos unless the "use_software_decoder_on_livevideo" preference is true, which
     * turns that option to 0.
     */
    public final void setPlayerOptions()
    {
        boolean useSoftExtractor = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("use_software_decoder_on_livevideo", false);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", "prefer_tcp");

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", AppUtils.getUserAgent(this));

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 30);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", -1);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", useSoftExtractor ? 0 : 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2");

        player.setLogEnabled(false);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_video, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.item_info)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View view = inflater.inflate(R.layout.dialog_info, null);
            TextView text = view.findViewById(R.id.textViewSize);
            // The resolution is shown only while playing; otherwise the dialog shows the
            // "connecting" text.
            if (player != null && player.isPlaying())
            {
                text.setText(player.getVideoWidth() + "x" + player.getVideoHeight());
            }
            else
            {
                text.setText(R.string.connecting);
            }
            text = view.findViewById(R.id.textViewSrc);
            text.setText(displayUrl);

            // The auth row is filled when either field is non-empty, and it shows only the user
            // name, never the password.
            if (!(user.isEmpty() && password.isEmpty()))
            {
                text = view.findViewById(R.id.textViewAuth);
                text.setText(user);
            }
            text = view.findViewById(R.id.textViewDecoder);
            // Without a player (still connecting) there are no decoders to show.
            if (player != null) {
                MediaInfo info = player.getMediaInfo();
                text.setText(info.mVideoDecoder + "," + info.mVideoDecoderImpl + "/" +
                        info.mAudioDecoder + "," + info.mAudioDecoderImpl);
            }
            text = view.findViewById(R.id.textViewServer);
            try {
                // A URL that URI cannot parse leaves the server field unset, because the exception
                // is ignored.
                text.setText((new URI(url)).getHost());
            } catch (Exception ignored) {}
            (new AlertDialog.Builder(this)).setTitle(R.string.info).setView(view).setPositiveButton(android.R.string.ok, null).create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
        // Most recording and camera items are hidden for this player; picture-in-picture is
        // enabled only while a stream is playing.
        boolean isOnline = (player != null && player.isPlaying());
        menu.findItem(R.id.item_remote_media).setVisible(true);
        menu.findItem(R.id.item_snapshot).setVisible(false);
        menu.findItem(R.id.item_record).setVisible(false);
        menu.findItem(R.id.item_share).setVisible(false);
        menu.findItem(R.id.item_light).setVisible(false);
        menu.findItem(R.id.item_switch).setVisible(false);
        menu.findItem(R.id.item_image_size).setVisible(false);
        menu.findItem(R.id.item_motion_detection).setVisible(false);
        menu.findItem(R.id.item_enter_pip).setEnabled(isOnline);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        // The old player is released before the new source is read, so a failed switch plays
        // nothing.
        releasePlayer();
        setIntent(newIntent);
        if (newIntent != null && newIntent.hasExtra("title") && newIntent.hasExtra("url") && newIntent.hasExtra("user")
                && newIntent.hasExtra("passwd")) {
            title = newIntent.getStringExtra("title");
            url = newIntent.getStringExtra("url");
            user = newIntent.getStringExtra("user");
            password = newIntent.getStringExtra("passwd");
            setTitle(title);
        }
        else if (newIntent != null && Intent.ACTION_VIEW.equals(newIntent.getAction()))
        {
            Uri uri = newIntent.getData();
            if (uri == null)
            {
                finish();
            }
            else
            {
                url = uri.toString();
                // The URI carries its own login, if any; the previous stream's is dropped.
                user = password = "";
                setTitle(title = url);
            }
        }
        else
        {
            finish();
        }
        // Nothing is loaded after finish(), not even the previous URL.
        if (!isFinishing()) connect();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Connects on every start because onStop releases the player; there is no paused player to
        // resume.
        connect();
    }

    @Override
    public final void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public final void startStream()
    {
        // With no URL (null or empty) there is nothing to load and no player is created.
        if (TextUtils.isEmpty(url))
        {
            return;
        }
        loadMedia();
    }

    public final void loadMedia()
    {
        // The wait view is shown before any early return, so it stays up while the surface is
        // missing.
        findViewById(R.id.viewWait).setVisibility(View.VISIBLE);

        // The menu is rebuilt so onPrepareOptionsMenu sees no playing player and disables
        // picture-in-picture.
        invalidateOptionsMenu();

        releasePlayer();
        // Playback needs the texture surface; it starts again once the surface is available
        if (textureView.getSurface() == null)
        {
            return;
        }
        player = new IjkMediaPlayer();
        player.setOnErrorListener(new PlusPlayerErrorListener(this));
        player.setOnPreparedListener(new VideoPreparedListener(this));
        player.setOnVideoSizeChangedListener(new VideoSizeChangedListener(this));
        player.setOnCompletionListener(new PlusPlayerCompletionListener(this));

        try
        {
            // Credentials travel inside the URL rather than as headers, so the player
            // authenticates with the stream URL alone.
            String fullUrl = AppUtils.addUserInfoToUrl(url, user, password);
            player.reset();
            setPlayerOptions();
            player.setDataSource(fullUrl);
            // Returns at once; the prepared, error and size listeners take over when the player
            // reports back.
            player.prepareAsync();
        } catch (IOException e) {
            // A data source the player cannot open ends the activity after a network-lost toast.
            Toast.makeText(this, R.string.network_lost, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public final void releasePlayer()
    {
        // Stops if playing, detaches the audio callback, releases and clears the field; when
        // player is already null it does nothing, so callers may invoke it repeatedly.
        if (player != null)
        {
            if (player.isPlaying())
            {
                player.stop();
            }
            player._setAudioCallback(null);
            player.release();
            player = null;
        }
    }

    @Override
    public final void start()
    {
        // isPlayable keeps the controller from starting or seeking a player that is not ready.
        if (player != null && player.isPlayable()) {
            player.start();
        }
    }

    @Override
    public final void pause()
    {
        if (player != null && player.isPlaying())
        {
            player.pause();
        }
    }

    @Override
    public final int getDuration()
    {
        // The long duration in milliseconds is narrowed to int; 0 when no stream is playable.
        return player != null && player.isPlayable() ? (int) player.getDuration() : 0;
    }

    @Override
    public final int getCurrentPosition()
    {
        return player != null && player.isPlayable() ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public final void seekTo(int i)
    {
        if (player != null && player.isPlayable()) {
            player.seekTo(i);
        }
    }

    @Override
    public final boolean isPlaying()
    {
        return player != null && player.isPlaying();
    }

    @Override
    public final int getBufferPercentage()
    {
        // No buffering progress is reported, so the controller's secondary progress stays at 0.
        return 0;
    }

    @Override
    public final int getAudioSessionId()
    {
        return 0;
    }

    @Override
    public final void onVideoTap() {
        super.onVideoTap();
        if (mediaController.isShowing())
        {
            mediaController.hide();
        }
        else
        {
            mediaController.show();
        }
    }

    @Override
    public final boolean canPause()
    {
        // All three return true, so the controller always shows pause and both seek buttons.
        return true;
    }

    @Override
    public final boolean canSeekBackward()
    {
        return true;
    }

    @Override
    public final boolean canSeekForward()
    {
        return true;
    }
}
