/*
 * Handles the OK button of the add or edit stream dialog. It checks the URL, fills in a title when
 * none was given, and stores the entry as a JSON object with title, url, user, passwd and onvif
 * keys. A negative position appends through WebCamActivity.addStream. Otherwise the entry at that
 * index is replaced, saved and shown, and the adapter is refreshed. Rejected input passes false to
 * setDialogShowing and returns before anything is saved.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.widget.EditText;

import app.webcam.AppUtils;
import com.gallalio.android.WebCam.Activities.WebCamActivity;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StreamUrlSaveListener implements DialogInterface.OnClickListener {
    public final WebCamActivity activity;
    public final EditText titleField, urlField, userField, passwordField;
    public final String onvifValue;
    /**
     * Index of the entry being edited, or a negative value for a new entry.
     */
    public final int position;

    public StreamUrlSaveListener(WebCamActivity activity, EditText titleField, EditText urlField,
                                 EditText userField, EditText passwordField, String onvif,
                                 int position) {
        this.activity = activity;
        this.titleField = titleField;
        this.urlField = urlField;
        this.userField = userField;
        this.passwordField = passwordField;
        onvifValue = onvif;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final WebCamActivity act = activity;
        String title = titleField.getText().toString();
        String url = urlField.getText().toString();
        String user = userField.getText().toString();
        String passwd = passwordField.getText().toString();
        if (TextUtils.isEmpty(url)) {
            AppUtils.setDialogShowing(dialog, false);
            return;
        }
        try {
            // new URI throws on malformed syntax, and the catch below treats that as a rejection.
            URI uri = new URI(url);
            if (uri.getScheme() == null) {
                AppUtils.setDialogShowing(dialog, false);
                return;
            }
            // The host is null when the authority does not parse as host and port, for example
            // with an underscore in the host or with several '@'. The title then comes from the
            // raw text.
            if (uri.getHost() == null) {
                Pattern compile = Pattern.compile(":\\/\\/(.*?)\\/");
                Matcher matcher = compile.matcher(url);
                if (matcher.find()) {
                    String authority = url.substring(matcher.start(), matcher.end() - 1);
                    int count = 0;
                    for (int i = 0; i < authority.length(); i++) {
                        if (authority.charAt(i) == '@') {
                            count++;
                        }
                    }
                    if (count > 1) {
                        // With several '@', the text after the last one becomes the title even if
                        // one was typed (64 is the char code of '@'). The example above gives
                        // cam:554.
                        title = authority.substring(authority.lastIndexOf(64) + 1);
                    }
                    // Otherwise the default title takes the host from the text after the '@', or
                    // after "://", since URI has none.
                    if (count <= 1 && TextUtils.isEmpty(title)) {
                        title = uri.getScheme().toUpperCase() + " - " + authority.substring(Math.max(authority.lastIndexOf(64), 2) + 1);
                    }
                } else {
                    AppUtils.setDialogShowing(dialog, false);
                    return;
                }
            }
            if (TextUtils.isEmpty(title)) {
                String scheme = uri.getScheme();
                if (scheme != null)
                    scheme = scheme.toUpperCase();
                int port = uri.getPort();
                title = scheme + " - " + uri.getHost() + (port > 0 ? ":" + port : "");
            }
        } catch (Exception e) {
            AppUtils.setDialogShowing(dialog, false);
            return;
        }
        try {
            JSONObject newItem = new JSONObject();
            newItem.put("title", title);
            newItem.put("url", url);
            newItem.put("user", user);
            newItem.put("passwd", passwd);
            newItem.put("onvif", onvifValue);
            int pos = position;
            if (pos < 0) {
                WebCamActivity.addStream(act, newItem);
            } else {
                JSONArray items = act.loadStreams();
                // put at an index replaces the existing entry at that index.
                items.put(pos, newItem);
                act.saveStreams(items);
                act.showStreams(items);
                act.streamAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
        }
        // A JSON error is ignored, and the dialog still counts as accepted.
        AppUtils.setDialogShowing(dialog, true);
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
