/*
 * Handles a dialog click in one of five ways chosen by kind. Kind 0 opens one of the camera
 * server's client lists, kind 1 deletes a live push address, kind 2 restarts the live video player
 * with typed credentials, and kind 3 logs in to a video stream and starts its audio. Any other
 * kind, including 4 from the AuthChallenge constructor, passes the typed name and password to the
 * challenge's handler. onClick casts target, arg1 and arg2 differently for each kind, so the
 * constructor arguments must match the kind given.
 */
package app.webcam;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCamPro.R;

import app.webcam.listeners.LivePushItem;
import app.webcam.listeners.StreamConnectTask;

import java.io.IOException;
import java.net.URI;

import android.util.Log;

import app.http.AuthChallenge;

public final class DialogClickListener
implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;

    /**
     * Arguments a, b and c go to target, arg1 and arg2 in that order.
     */
    public DialogClickListener(Object a, Object b, Object c, int k) {
        kind = k;
        target = a;
        arg1 = b;
        arg2 = c;
    }

    /**
     * Sets kind 4, which falls to the default case. The challenge goes in arg1, the username field
     * in arg2 and the password field in target.
     */
    public DialogClickListener(AuthChallenge d, EditText u, EditText p){
        kind = 4;
        arg1 = d;
        arg2 = u;
        target = p;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:{
                IpCameraServer server = (IpCameraServer) target;
                // which indexes both the protocol row and the label array arg2, so arg2 needs an
                // entry for every row the dialog offers.
                if(which == 0)
                    IpCameraServer.showClientDialog(server,(Context)arg1,server.mjpegClients,((String[])arg2)[which]);
                else if(which == 1)
                    IpCameraServer.showClientDialog(server,(Context)arg1,server.flvClients,((String[])arg2)[which]);
                else if(which == 2)
                    IpCameraServer.showClientDialog(server,(Context)arg1,server.opusClients,((String[])arg2)[which]);
                else if(which == 3) {
                    // With no RTSP sessions a toast is shown instead of opening the list.
                    if(server.sessionCount == 0){
                        android.widget.Toast.makeText((Context)arg1, R.string.no_client, android.widget.Toast.LENGTH_LONG).show();
                    }else
                        IpCameraServer.showClientDialog(server,(Context)arg1,server.getRtspClients(),((String[])arg2)[which]);
                }
            return;
            }

            case 1:{
                LivePushListActivity activity = (LivePushListActivity) target;
                LivePushItem item = (LivePushItem) arg1;
                String url = AppUtils.buildStreamUrl(item);
                // The URL is removed from a new HashSet copy, because the set returned by
                // getStringSet must not be modified in place.
                android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
                java.util.Set<String> urls = prefs.getStringSet("live_push_urls",null);
                if(urls != null && urls.contains(url)){
                    java.util.Set<String> newExcludes = new java.util.HashSet<>(urls);
                    newExcludes.remove(url);
                    android.content.SharedPreferences.Editor editor = prefs.edit();
                    editor.putStringSet("live_push_urls",newExcludes);
                    editor.commit();
                }
                // Rebuilds the JSON list without the entry at the context menu position. For
                // example, with three entries and pos 1, entries 0 and 2 are kept.
                int pos = ((android.widget.AdapterView.AdapterContextMenuInfo) arg2).position;
                org.json.JSONArray rawList = LivePushListActivity.loadAddressList(activity);
                try {
                    org.json.JSONArray updatedList = new org.json.JSONArray();
                    for (int i = 0; i < rawList.length(); i++) {
                        if (i != pos) {
                            updatedList.put(rawList.get(i));
                        }
                    }
                    // The in-memory list, the stored list and the adapter are all updated, so the
                    // screen and storage show the same entries.
                    activity.addressList.clear();
                    activity.addressList.addAll(LivePushListActivity.parseEntries(updatedList));
                    LivePushListActivity.saveAddressList(activity,updatedList);
                    activity.listAdapter.notifyDataSetChanged();
                    // A filtered view holds its own copy of the shown entries: filter again so the
                    // removed entry leaves it too.
                    activity.listAdapter.getFilter().filter(activity.searchView != null ? activity.searchView.getQuery() : null);
                } catch (org.json.JSONException e) { }
                return;
            }

            case 2:{
                LiveVideoActivity a = (LiveVideoActivity) target;
                a.user = ((EditText) arg1).getText().toString();
                a.password = ((EditText) arg2).getText().toString();
                try {
                    String url = a.url;
                    URI uri = URI.create(url);
                    // A bare http(s) address gets the default FLV stream path
                    if(("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && (uri.getPath() == null || uri.getPath().equals("/") || uri.getPath().equals("")))
                        url += (url.endsWith("/") ? "" : "/") + "live.flv";
                    // Embed the credentials as user info right after the scheme
                    if(!a.user.isEmpty() && !a.password.isEmpty()){
                        String scheme = "://";
                        int schemeIdx = url.indexOf(scheme);
                        if(schemeIdx != -1){
                            StringBuilder builder = new StringBuilder(url);
                            builder.insert(schemeIdx + scheme.length(), android.net.Uri.encode(a.user) + ":" + android.net.Uri.encode(a.password) + "@");
                            url = builder.toString();
                        }
                    }
                    // reset returns the MediaPlayer to its idle state, which setDataSource
                    // requires. prepareAsync then prepares the player without blocking the UI
                    // thread.
                    a.mediaPlayer.stop();
                    a.mediaPlayer.reset();
                    a.configurePlayer();
                    a.mediaPlayer.setDataSource(url);
                    a.mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    android.widget.Toast.makeText(a, R.string.network_lost, android.widget.Toast.LENGTH_LONG).show();
                    a.finish();
                }
            return;
            }

            case 3:{
                VideoActivity a = (VideoActivity) target;
                a.user = ((EditText) arg1).getText().toString();
                a.password = ((EditText) arg2).getText().toString();
                // The video login runs through AsyncTask.execute on the serial executor. The audio
                // task uses the thread pool, so it is not queued behind the login.
                a.loginTask = new StreamConnectTask(a);
                a.loginTask.execute(a.url,a.user,a.password);
                try {
                    java.net.URL url = new java.net.URL(a.url);
                    // The audio URL keeps only protocol, host and port; with no explicit port the
                    // protocol's default port is used.
                    String opusUrl = url.getProtocol() + "://" + url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()) + "/audio.opus";
                    AudioStreamHolder player = a.streamTasks;
                    player.connectTask = new AudioConnectTask(player);
                    player.connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{opusUrl, a.user, a.password});
                } catch (java.net.MalformedURLException ignored) { }
            return;
            }

            default:{
                Log.i("c", "Proceeding with user supplied username and password.");
                AuthChallenge h = (AuthChallenge)arg1;
                // The username comes from arg2 and the password from target.
                h.authHandler.proceed(((EditText)arg2).getText().toString(), ((EditText) target).getText().toString());
            }}}
}
