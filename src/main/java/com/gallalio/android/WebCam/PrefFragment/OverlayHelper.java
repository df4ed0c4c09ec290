/*
 * One class serves five unrelated roles, and the constructor chosen sets kind to tell them apart.
 * Five untyped slots (context, host, paint, drawable, position) hold different objects in each
 * role. Kind 2 draws an overlay view's content, a scrim and a drawable centred on a point. Kind 0
 * handles the custom-font preference click. Kind 1 turns an HTML media listing into a chooser
 * dialog. Kind 3 describes a font request in toString, and kind 4 holds a MotionLayout and two
 * lists. Each method casts the slots to the types its own role's constructor stored, so it should
 * only be called on an instance built for that role.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.preference.Preference;

import com.gallalio.android.WebCamPro.R;

import app.webcam.ListChoiceListener;
import app.webcam.NamedItem;
import app.webcam.StringCallback;

import app.webcam.listeners.CommandResponseHandler;

import util.Preconditions;

import overlay.OverlayPoint;
import overlay.OverlayView;

import html.TreeGroup;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class OverlayHelper implements Preference.OnPreferenceClickListener, StringCallback {
    // Selects which of the roles set up by the constructors this instance serves
    public final int kind;
    /**
     * Per kind: context is the overlay view, the Context, the source URL, the provider package or
     * a list; host is the overlay view, the preferences, the activity reference, the provider
     * authority or the MotionLayout.
     */
    public final Object context, host;
    public Object paint, drawable, position;

    /**
     * Kind 2 only: the view's content is drawn first, then a full-view scrim if the scrim colour
     * has any alpha, then the drawable on top.
     */
    public void draw(Canvas canvas) {
        Paint paint = (Paint) this.paint;
        OverlayView view = (OverlayView) host;
        View _this = (View) context;

        OverlayPoint position = (OverlayPoint) this.position;
        // Float.MAX_VALUE is the radius that setPosition stores when the circle reaches the
        // furthest corner.
        if (position == null || position.radius == Float.MAX_VALUE) {
            view.drawContent(canvas);
            if (Color.alpha(paint.getColor()) != 0) {
                canvas.drawRect(0, 0, _this.getWidth(), _this.getHeight(), paint);
            }
        } else {
            view.drawContent(canvas);
            if (Color.alpha(paint.getColor()) != 0) {
                canvas.drawRect(0, 0, _this.getWidth(), _this.getHeight(), paint);
            }
        }
        Drawable drawable = (Drawable) this.drawable;
        OverlayPoint point = (OverlayPoint) this.position;
        if (drawable != null && point != null) {
            Rect rect = drawable.getBounds();
            // The drawable is shifted so its bounds' centre sits on the point. For example, 40x20
            // bounds at (100,50) translate by (80,40), and translating back restores the canvas
            // for anything drawn later.
            float tx = point.x - rect.width() / 2f;
            float ty = point.y - rect.height() / 2f;
            canvas.translate(tx, ty);
            ((Drawable) this.drawable).draw(canvas);
            canvas.translate(-tx, -ty);
        }
    }

    /**
     * Returns a new point built from the stored one, so callers can't change it. The
     * Float.MAX_VALUE sentinel is swapped for the number Preconditions.distanceToFurthestCorner
     * gives for the point and the current view size; with no position set it returns null.
     */
    public OverlayPoint copyPosition() {
        OverlayPoint p = (OverlayPoint) position;
        if (p == null) return null;
        OverlayPoint c = new OverlayPoint(p);
        if (c.radius == Float.MAX_VALUE)
            c.radius = Preconditions.distanceToFurthestCorner(c.x, c.y, ((View) context).getWidth(), ((View) context).getHeight());

        return c;
    }

    public boolean isPositionUnset() {
        OverlayView view = (OverlayView) host;

        // True only when the content reports itself opaque and there is no finite radius, either
        // because no position is set or because it holds the sentinel.
        return view.isContentOpaque() && (position == null || ((OverlayPoint) position).radius == Float.MAX_VALUE);
    }

    public void setDrawable(Drawable drawable) {
        // The view is invalidated so the next draw picks up the new drawable; the same holds for
        // the scrim colour below.
        this.drawable = drawable;

        ((View) context).invalidate();
    }

    public void setScrimColor(int color) {
        ((Paint) paint).setColor(color);

        ((View) context).invalidate();
    }

    public void setPosition(OverlayPoint point) {
        View _this = (View) context;

        if (point == null) {
            position = null;
        } else {
            // An existing point is updated in place and a new one is copied from the argument, so
            // later changes to the caller's point never reach the stored one.
            OverlayPoint p = ((OverlayPoint) position);
            if (position == null) {
                position = new OverlayPoint(point);
            } else {
                p.x = point.x;
                p.y = point.y;
                p.radius = point.radius;
            }
            // A radius within 0.0001 of the corner distance, or beyond it, is stored as the
            // sentinel. If the helper returns 500 for the point, a radius of 499.99995 or more
            // becomes Float.MAX_VALUE.
            if (point.radius + 0.0001f >= Preconditions.distanceToFurthestCorner(point.x, point.y, _this.getWidth(), _this.getHeight()))
                ((OverlayPoint) position).radius = Float.MAX_VALUE;
        }

        _this.invalidate();
    }

    // **** VideoOverlayFragment ***

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Kind 0: with no custom font stored, a picker for TTF files opens with request code 6,
        // and the fragment in the drawable slot receives the result. Otherwise the user is asked
        // whether to remove the stored font.
        final SharedPreferences prefs = (SharedPreferences) host;
        if (TextUtils.isEmpty(prefs.getString("custom_font", ""))) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("font/ttf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            ((VideoOverlayFragment) drawable).startActivityForResult(intent, 6);
        } else {
            new AlertDialog.Builder((Context) context).setTitle(R.string.custom_font)
                    .setMessage(R.string.custom_font_remove_prompt)
                    .setPositiveButton(android.R.string.yes,
                            new androidx.preference.g_2(5, this))
                    .setNegativeButton(android.R.string.no, null).create().show();
        }
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void
    accept(String s) {
        // Kind 1: the activity is held weakly, and the response is dropped once the activity has
        // been collected.
        Activity activity = ((WeakReference<? extends Activity>) host).get();
        if (activity == null)
            return;

        // A null response means the command failed, so only a toast is shown.
        if (s == null) {
            Toast.makeText(activity, R.string.send_cmd_failed, Toast.LENGTH_LONG).show();
            return;
        }

        String source = (String) context;
        String url = (String) paint;
        String title = (String) position;
        CommandResponseHandler commandResponseHandler = (CommandResponseHandler) drawable;

        final ArrayList<NamedItem> mPhotoFiles = new ArrayList<NamedItem>(),
                mVideoFiles = new ArrayList<NamedItem>(),
                mMDFiles = new ArrayList<NamedItem>();

        try {
            URL u = new URL(source);
            // Scheme, host and port (the scheme's default when the URL has none) of the source
            // URL, without its path. Listing hrefs are appended to this.
            final String host = u.getProtocol() + "://" + u.getHost() + ":" + (u.getPort() != -1 ? u.getPort() : u.getDefaultPort());

            // Each parsed element yields an item whose title is its text and subtitle its href;
            // url and extra carry the listing URL and title. The extension checks on the title are
            // case-sensitive, and entries that aren't .mp4, .mkv or .jpg are dropped.
            for (TreeGroup ideDirElement : Preconditions.parseHtml(s).getElements()) {
                NamedItem namedItem = new NamedItem();
                namedItem.title = "";
                namedItem.subtitle = "";
                namedItem.url = "";
                namedItem.extra = "";

                String href = ideDirElement.attr("href");
                namedItem.title = ideDirElement.text();
                namedItem.subtitle = href;
                namedItem.url = url;
                namedItem.extra = title;
                if (namedItem.title.endsWith(".mp4") || namedItem.title.endsWith(".mkv")) {
                    namedItem.subtitle = host + namedItem.subtitle.replace("/media/", "/get/");

                    if (href.toLowerCase().startsWith("/media/md/")) {
                        mMDFiles.add(namedItem);
                    } else {
                        mVideoFiles.add(namedItem);
                    }
                } else if (namedItem.title.endsWith(".jpg")) {
                    namedItem.subtitle = host + namedItem.subtitle; // Add Host
                    mPhotoFiles.add(namedItem);
                }
            }

            // The label order (snapshots, videos, motion detection) has to match the order in
            // which ListChoiceListener receives the three lists.
            String[] strTypes = new String[]{
                    activity.getString(R.string.snapshot) + " (" + mPhotoFiles.size() + ")",
                    activity.getString(R.string.video) + " (" + mVideoFiles.size() + ")",
                    activity.getString(R.string.motion_detection) + " (" + mMDFiles.size() + ")"};

            DialogInterface.OnClickListener onClickListener = new ListChoiceListener(activity, strTypes, mPhotoFiles, commandResponseHandler, mVideoFiles, mMDFiles);

            Dialog SingleDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.remote_media)
                    .setPositiveButton(android.R.string.cancel, null)
                    .setItems(strTypes, onClickListener)
                    .create();
            SingleDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // *** FontRequest ***

    @Override
    public String toString() {
        // Kind 3 prints the authority, package, query and each certificate set with Base64-encoded
        // entries; Base64.DEFAULT ends each encoding with a newline inside the quotes. Every other
        // kind uses Object.toString.
        switch (kind) {
            case 3:
                List<List<byte[]>> certs = (List<List<byte[]>>) position;
                StringBuilder sb = new StringBuilder();
                sb.append("FontRequest {mProviderAuthority: " + (String) host
                        + ", mProviderPackage: " + (String) context
                        + ", mQuery: " + (String) paint
                        + ", mCertificates:");
                for (int i = 0; i < certs.size(); i++) {
                    sb.append(" [");
                    List<byte[]> set = certs.get(i);
                    for (int j = 0; j < set.size(); j++) {
                        sb.append(" \"");
                        byte[] array = set.get(j);
                        String print = Base64.encodeToString(array, Base64.DEFAULT);
                        sb.append(print);
                        sb.append("\"");
                    }
                    sb.append(" ]");
                }
                sb.append("}");
                sb.append("mCertificatesArray: " + 0);
                return sb.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Kind 4: context and drawable start as new empty lists, and host is the layout.
     */
    public OverlayHelper(MotionLayout _host) {
        kind = 4;

        context = new ArrayList<>();
        drawable = new ArrayList<>();

        host = _host;
    }

    /**
     * Kind 3: drawable holds an identifier joined with dashes, so "a", "p", "q" give "a-p-q". The
     * checks run after the fields are set and throw NullPointerException for a null authority,
     * package or certificate list; the query isn't checked.
     */
    public OverlayHelper(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
        kind = 3;

        host = providerAuthority;
        this.context = providerPackage;
        this.paint = query;
        position = certificates;
        drawable = providerAuthority + "-" + providerPackage + "-" + query;

        if (host == null) {
            throw new NullPointerException();
        } else if (this.context == null) {
            throw new NullPointerException();
        } else if (position == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Kind 2: setWillNotDraw(false) lets the view's own draw run. Paint flag 1 is anti-aliasing,
     * and colour 0 is fully transparent, so draw paints no scrim until setScrimColor is called.
     */
    public OverlayHelper(OverlayView _this) {
        kind = 2;

        host = _this;

        ((View) _this).setWillNotDraw(false);
        context = _this;

        new Path();
        new Paint(7);

        paint = new Paint(1);
        ((Paint) paint).setColor(0);
    }

    /**
     * Kind 0: the fragment goes in drawable, the preferences in host, and the two preferences in
     * paint and position.
     */
    public OverlayHelper(VideoOverlayFragment _this, SharedPreferences prefs, Context ctx, Preference fontPreference, Preference osdCityPreference) {
        kind = 0;

        drawable = _this;
        host = prefs;
        context = ctx;
        paint = fontPreference;
        position = osdCityPreference;
    }

    /**
     * Kind 1: the slots hold what accept casts back: host the activity reference, context the
     * source URL, paint the url, position the title and drawable the handler.
     */
    public OverlayHelper(WeakReference activityRef, String source, String url, String title, CommandResponseHandler videoCallback) {
        kind = 1;

        host = activityRef;
        context = source;
        paint = url;
        position = title;
        drawable = videoCallback;
    }
}
