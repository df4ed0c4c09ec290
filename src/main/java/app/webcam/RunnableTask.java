/*
 * Runs one deferred job, chosen by kind, with the arg fields cast differently for each kind. The
 * jobs are: re-announcing the camera server over mDNS, running a Callable and posting its result
 * through a Handler, opening a browser link, loading a challenge submit URL with headers, piping a
 * writer's output, starting an animation, answering a pkeyAuth challenge, and running a drive
 * authentication or request whose result goes to a callback. The four-argument constructor maps a,
 * b and c to arg3, arg1 and arg2, so the owning object is passed first.
 */
package app.webcam;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

import com.microsoft.aad.adal.AuthenticationActivity;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import adalclient.AuthRequestInfo;
import adalclient.AuthWebViewClient;
import app.exception.AuthException;
import app.auth.MissingParameterException;
import app.http.WebViewHolder;
import app.input.ViewHelper;
import app.onvif.Credentials;
import browser.BrowserLinkHandler;
import callbacks.ResultCallback;
import challenge.PkeyChallenge;
import client.ClientException;
import cloud.DriveResource;
import request.Request;
import services.ResultDispatcher;
import streaming.StreamWriter;
import streaming.WriteJob;
import util.CommonUtils;
import v4.OneDriveClient;
import viewcompat.ViewCompatHelper;
import viewcompat.BoundsCompat;

public final class RunnableTask
implements Runnable {

    public final int kind;
    public Object arg1;
    public Object arg2;
    public Object arg3;

    public RunnableTask(Object a,Object b,Object c,int k){
        kind = k;
        arg3 = a;
        arg1 = b;
        arg2 = c;
    }

    /**
     * Kind 1 with no arguments. arg1, arg2 and arg3 must be assigned before run, because the job
     * casts arg3 to a Handler even when the Callable fails.
     */
    public RunnableTask() {
        kind = 1;
    }

    /**
     * Keeps the view, the holder and the animator for kind 5.
     */
    public RunnableTask(View a, BoundsCompat b, WebViewHolder c, ValueAnimator d){
        kind = 5;
        arg1 = a;
        arg2 = c;
        arg3 = d;
    }

    @Override
    public final void run() {
        switch(kind){
            case 0:{
                IpCameraServer a = (IpCameraServer) arg3;
                try {
                    // Any earlier JmDNS instance is unregistered and closed first, so the service
                    // is not announced twice.
                    if(a.jmdns != null) {
                        a.jmdns.unregisterAllServices();
                        a.jmdns.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // arg1 is the address text to bind to and arg2 the context for the host name;
                    // a failure leaves jmdns holding whatever was assigned. The system
                    // property mdns.address binds it to another address (127.0.0.1 in tests).
                    a.jmdns = JmDNS.create(InetAddress.getByName(System.getProperty("mdns.address", (String)arg1)),IpCameraServer.getHostname((Context)arg2));
                    String name = a.serverName;
                    // Announces the server name on the HTTP port as an _http._tcp.local. service
                    // with empty text.
                    ServiceInfo service = ServiceInfo.create("_http._tcp.local.", name, a.getHttpPort(), "");
                    a.jmdns.registerService(service);
                    Log.w("JmDNS", a.jmdns.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }

            case 1:{
                // j stays null if the Callable throws, so the Consumer then receives null. The
                // Callable runs on the current thread; the Consumer runs on the Handler's thread.
                Object j = null;
                try{
                    j = ((Callable)arg1).call();
                }catch (Exception ignored){}
                ((Handler)arg3).post(new androidx.fragment.app.c_2((Consumer)arg2,8,j));
                return;
            }

            case 2:{
                String kl = ((String)arg1).replace("browser://", "https://");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(kl));
                ((BrowserLinkHandler)arg3).context.startActivity(intent);
                ((WebView)arg2).stopLoading();
                return;
            }

            case 3:{
                // Loads the challenge submit URL into the WebView held by arg3, with the header
                // map from arg2.
                String submitUrl = ((n7.a_2)arg1).submitUrl;
                Log.i("d", "Respond to pkeyAuth challenge");
                Log.i("d", "Challenge submit url:" + submitUrl);
                ((WebView)((WebViewHolder) arg3).state).loadUrl(submitUrl, (HashMap) arg2);
                return;
            }

            case 4:{
                // The pipe is closed in finally, so the reader on the connected PipedInputStream
                // reaches end of stream even after a write error.
                PipedOutputStream output = (PipedOutputStream) arg2;
                try {
                    StreamWriter writer = (StreamWriter) arg1;
                    WriteJob s = (WriteJob) arg3;
                    writer.writeTo(s.value, s.format, output);
                } catch (IOException ignored) {
                } finally {
                    try { output.close(); } catch (IOException ignored) { }
                }
                return;
            }

            case 5: {
                // The start callback is dispatched before the animator starts.
                ViewCompatHelper.dispatchAnimationStart((View)arg1, (WebViewHolder)arg2);
                ((ValueAnimator)arg3).start();
                return;
            }

            case 6:{
                PkeyChallenge c = (PkeyChallenge) arg1;
                String r = c.submitUrl;
                Log.i("BasicWebViewClient:shouldOverrideUrlLoading", "Respond to pkeyAuth challenge.");
                Log.i("BasicWebViewClient:shouldOverrideUrlLoading", "Challenge submit url:" + c.submitUrl);
                ((WebView)((RunnableTask)arg3).arg2).loadUrl(r, (HashMap) arg2);
                return;
            }

            case 7:{
                AuthWebViewClient a = (AuthWebViewClient) arg3;
                AuthRequestInfo b = a.requestInfo;
                AuthenticationActivity activity = a.activity;
                try {
                    // The parsed challenge's auth header becomes the Authorization header. A kind
                    // 6 task then loads the submit URL through activity.A. If parsing fails, the
                    // exception and any request info are returned to the activity with code 2005.
                    PkeyChallenge challenge =  CommonUtils.parseChallengeRequest((String)arg1);
                    HashMap t = new HashMap();
                    t.put("Authorization", challenge.authHeader);
                    RunnableTask task = new RunnableTask(this, challenge, t,6);
                    activity.A.post(task);
                }catch(MissingParameterException exc){
                    Log.e("BasicWebViewClient:shouldOverrideUrlLoading", "Argument exception", exc);
                    Intent intent = new Intent();
                    intent.putExtra("com.microsoft.aad.adal:AuthenticationException", exc);
                    if (b != null) {
                    intent.putExtra("com.microsoft.aad.adal:BrowserRequestInfo", b);
                    }
                    activity.t(2005, intent);
                }catch(AuthException exc){
                    Log.e("BasicWebViewClient:shouldOverrideUrlLoading", "Failed to create device certificate response");
                    Log.e("BasicWebViewClient:shouldOverrideUrlLoading", "Error", exc);
                    Intent intent = new Intent();
                    intent.putExtra("com.microsoft.aad.adal:AuthenticationException", exc);
                    if (b != null) {
                    intent.putExtra("com.microsoft.aad.adal:BrowserRequestInfo", b);
                    }
                    activity.t(2005, intent);
                }
                return;
            }

            case 8:{
                ResultCallback callback = (ResultCallback) arg2;
                ViewHelper helper = (ViewHelper) arg3;
                // The authentication result, or a ClientException, goes to the OneDriveClient's
                // dispatcher together with the callback.
                ResultDispatcher l = ((OneDriveClient)helper.delegate).dispatcher;
                try{
                    l.onSuccess(ViewHelper.authenticate(helper, (FragmentActivity) arg1), callback);
                }catch (client.ClientException ex){
                l.onError(ex, callback);
                }
                return;
            }

            default:{
                Credentials l = (Credentials) arg3;
                ResultCallback callback = (ResultCallback) arg2;
                // The result goes to the callback on the main thread.
                ResultDispatcher dispatcher = new ResultDispatcher();
                try{
                    // The response is read as a DriveResource.
                    dispatcher.onSuccess(l.executeRequest((Request)arg1,DriveResource.class,null), callback);
                }catch (ClientException ex) {
                    dispatcher.onError(ex, callback);
                }}}}}
