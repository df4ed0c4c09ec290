/*
 * Shows one camera source, choosing by URL suffix: an ".mp4" URL plays in a VideoView and a ".jpg"
 * URL is shown as a still in an ImageView. onNewIntent takes title, url, user and passwd from the
 * intent and calls connect(), and startStream then stops the old playback and loads the new
 * source. The bitmap field is the state shared between loading and saving: startStream recycles
 * and clears it, and the save menu item writes whatever it holds as a JPEG. Saving goes to a file
 * path or into a document tree, depending on whether storageUri, refreshed in every onStart, still
 * exists.
 */
package com.gallalio.android.WebCam.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.WebCam.PrefFragment.MailOrImageTask;
import com.gallalio.android.WebCamPro.R;


import imaging.ImageUpdater;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

import app.webcam.listeners.MediaCompletionListener;
import app.webcam.listeners.MediaPlayerErrorListener;
import app.webcam.listeners.MediaPreparedListener;


import insets.InsetsListener;

import app.webcam.AppUtils;

@SuppressLint("ApplySharedPref")
public final class MediaPlayerActivity extends BaseVideoActivity
{
    public MediaController mediaController;
    public ImageView imageView;
    public ImageUpdater imageUpdater;
    public VideoView videoView;
    /**
     * Current still image; null means there is nothing to save, so the save item falls through to
     * the video branch.
     */
    public Bitmap bitmap;
    /**
     * Reported by getVideoSize; nothing in this class changes them, so the size is always 640x480.
     */
    public int width = 640, height = 480;

    @Override
    public final Size getVideoSize() {
        return new Size(width, height);
    }

    @Override
    public final void dispatchTouch(MotionEvent event)
    {
        // Touches are handed to the VideoView, so it reacts to them as if they had reached it
        // directly.
        videoView.dispatchTouchEvent(event);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        setupActionBar();

        imageView = findViewById(R.id.imageView);
        videoView = findViewById(R.id.videoView);
        mediaController = new MediaController(this);

        ViewCompat.setOnApplyWindowInsetsListener(mediaController, new InsetsListener(15));
        imageUpdater = new ImageUpdater(imageView);
        // Attaching the controller here lets onVideoTap show or hide it; the three listeners get
        // this activity to report errors, readiness and the end of playback.
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(new MediaPlayerErrorListener(this));
        videoView.setOnPreparedListener(new MediaPreparedListener(this));
        videoView.setOnCompletionListener(new MediaCompletionListener(this));
    }

    @Override
    public final void onVideoTap() {
        super.onVideoTap();
        // Each tap flips the controller: hidden if showing, shown if hidden.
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
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_media_player, menu);
        return true;
    }

    @Override
    public final void onMenuAction(MenuItem item) {
        // A stored bitmap with a non-empty title takes priority. Only without one does an ".mp4"
        // URL go to the base class handler, so an MP4 source with a leftover bitmap saves the
        // image instead.
        if (item.getItemId() == R.id.item_save)
        {
            if (bitmap != null && !TextUtils.isEmpty(title))
            {
                Date date = new Date();
                Uri rootDirUri = null;
                String saveString;
                // When storageUri is missing the image goes to a plain file, for example "IPC_"
                // plus the formatted date plus ".jpg" inside the directory from
                // ensureSaveDirectory; otherwise a document is created in the chosen tree.
                if (!AppUtils.uriExists(this, storageUri)) {
                    String filename = "IPC_" + dateFormat.format(date) + ".jpg";
                    saveString = SettingsActivity.ensureSaveDirectory() + "/" + filename;
                    rootDirUri = Uri.fromFile(new File(saveString));
                } else {
                    // The document name has no extension because createFile is given the MIME type
                    // image/jpeg; the toast text appends ".jpg" itself.
                    String filename = "IPC_" + dateFormat.format(date);
                    DocumentFile rootDir = DocumentFile.fromTreeUri(this, storageUri);
                    DocumentFile file = rootDir.createFile("image/jpeg", filename);
                    // createFile can return null; rootDirUri then stays null and nothing is
                    // written or shown.
                    if (file != null)
                    {
                        rootDirUri = file.getUri();
                    }
                    saveString = androidx.window.layout.a_2.b(this, storageUri) + "/" + filename + ".jpg";
                }
                if (rootDirUri != null) {
                    try {
                        OutputStream fileOutputStream = getContentResolver().openOutputStream(rootDirUri, "rw");
                        // Quality 90 of 100. The scan broadcast and toast happen only when
                        // compress reports success; a failure to open or write is shown.
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, rootDirUri));
                            Toast.makeText(this, getString(R.string.save) + "\"" + saveString + "\"", Toast.LENGTH_LONG).show();

                        }
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (url.endsWith(".mp4"))
            {
                super.onMenuAction(item);
            }
        }
    }

    @Override
    public final void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        // Pauses the current video before the intent's extras replace the source.
        videoView.pause();
        setIntent(newIntent);
        // All four extras must be present; a missing one finishes the activity and keeps the old
        // values.
        if (newIntent.hasExtra("title") && newIntent.hasExtra("url") && newIntent.hasExtra("user")) {
            if (newIntent.hasExtra("passwd")) {
                title = newIntent.getStringExtra("title");
                url = newIntent.getStringExtra("url");
                user = newIntent.getStringExtra("user");
                password = newIntent.getStringExtra("passwd");
            } else {
                finish();
            }
        }
        else
        {
            finish();
        }
        // Loads the new source once, and nothing after finish().
        if (!isFinishing()) connect();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Re-read on every start, so a storage location changed elsewhere is used by the next
        // save.
        storageUri = AppUtils.getSdcardUri(this);
    }

    @Override
    public final void onStop()
    {
        videoView.pause();
        super.onStop();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // suspend releases the VideoView's media player after the activity is torn down.
        videoView.suspend();
    }

    @Override
    public final void startStream()
    {
        // Stops any earlier video first, so two sources never play at once.
        videoView.stopPlayback();
        invalidateOptionsMenu();
        setTitle(title + " - " + getString(R.string.app_name));
        // The old picture is removed from view before the bitmap behind it is recycled below.
        imageView.setImageBitmap(null);
        imageUpdater.update();
        if (bitmap != null) {
            // Recycled and cleared here because onMenuAction checks bitmap for null.
            bitmap.recycle();
            bitmap = null;
        }

        // A URL ending in neither ".mp4" nor ".jpg" loads nothing and leaves both views'
        // visibility as it was.
        try {
            if (url.endsWith(".mp4"))
            {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                Uri mediaUri = Uri.parse(url);
                HashMap<String, String> headery = new HashMap<>();
                // The Basic header is sent only when both user and password are non-empty. For
                // example, "u" and "p" are encoded as the Base64 of "u:p", on one line (NO_WRAP).
                if (user.length() > 0 && password.length() > 0)
                {
                    headery.put("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
                }
                videoView.setVideoURI(mediaUri, headery);
                videoView.start();
                // Focus lets the VideoView receive key events for its controller.
                videoView.requestFocus();
            }
            else if (url.endsWith(".jpg"))
            {
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // The image is fetched off the UI thread with the URL and credentials as task
                // parameters.
                new MailOrImageTask(this).execute(url, user, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
