/*
 * Runs one of two background jobs, chosen by the constructor that built it: an SMTP check that
 * sends a test mail using the saved mail preferences, or a download of one image over HTTP for a
 * MediaPlayerActivity. The mode field steers onPreExecute, doInBackground and onPostExecute into
 * matching branches. The SMTP check shows its progress dialog from the constructor and reports
 * through an AlertDialog; its result is null for success or an error text otherwise. The image job
 * opens its progress dialog in onPreExecute and hands the decoded Bitmap, or null, to the
 * activity's view and fields.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import app.webcam.AppUtils;

import com.gallalio.android.WebCam.Activities.MediaPlayerActivity;
import com.gallalio.android.WebCamPro.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public final class MailOrImageTask extends AsyncTask<Object, Integer, Object> {

    // 0: SMTP settings check, 1: image download for the media player
    public final int mode;
    /**
     * Held weakly so the running task does not keep the screen alive.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Set in the constructor for mode 0 and in onPreExecute for mode 1. In mode 1 it stays null if
     * the activity was already gone.
     */
    public ProgressDialog progressDialog;

    public MailOrImageTask(Context context) {
        contextRef = new WeakReference<>(context);
        progressDialog = ProgressDialog.show(context, getContextString(R.string.app_name), getContextString(R.string.verify_smtp_settings), true);
        mode = 0;
    }
    /**
     * Image mode. The progress dialog waits for onPreExecute, so it appears only once the task is
     * executed.
     */
    public MailOrImageTask(MediaPlayerActivity activity) {
        contextRef = new WeakReference<>(activity);
        mode = 1;
    }

    /**
     * Falls back to an empty string when no context is available, so messages built from it lose
     * their text instead of throwing.
     */
    public String getContextString(int id) {
        final Context context = (Context) AppUtils.getWeakReferent(contextRef);
        if (context != null) return context.getString(id);
        return "";
    }
    @Override
    public Object doInBackground(Object... objects) {
        // Mode 0 returns null on success or an error string otherwise. Any other mode returns the
        // decoded Bitmap or null.
        switch (mode) {
            case 0: {
                final Context context = (Context) AppUtils.getWeakReferent(contextRef);
                String errorMessage = null;
                if (context != null) {
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String mailTo = mPrefs.getString("mail_address", "");
                    String hostname = mPrefs.getString("mail_smtp_server", "");
                    String port = mPrefs.getString("mail_smtp_server_port", "25");
                    String userName = mPrefs.getString("mail_smtp_user", "");
                    String password = mPrefs.getString("mail_smtp_password", "");

                    // Address, server, user and password must all be set. The port falls back to
                    // "25" only when the preference is absent, not when it is stored empty.
                    if (TextUtils.isEmpty(mailTo) || TextUtils.isEmpty(hostname) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                        return getContextString(R.string.mail_settings_error);
                    }

                    final Properties props = new Properties();
                    // Authentication is always requested, so the stored user name and password are
                    // used on every connection.
                    props.put("mail.smtp.auth", "true");
                    props.put("mail.transport.protocol", "smtp");
                    props.put("mail.smtp.starttls.enable", mPrefs.getBoolean("mail_smtp_enable_tls", false) ? "true" : "false");
                    props.put("mail.smtp.host", hostname);
                    props.put("mail.smtp.port", port);
                    // With TLS on, the socket factory opens SSL on the configured server port and
                    // STARTTLS is enabled as well. With TLS off the connection is plain SMTP.
                    if (mPrefs.getBoolean("mail_smtp_enable_tls", false)) {
                        props.put("mail.smtp.socketFactory.port", port);
                        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                        props.put("mail.smtp.socketFactory.fallback", "false");
                    }
                    try {
                        final Session session = Session.getInstance(props, null);
                        String mModel = Build.MODEL;
                        final String pageTitle = mPrefs.getString("PageTitle", "");
                        // A non-empty PageTitle replaces the device model in the subject, giving
                        // "<notify title> Front door" instead of the model name.
                        if (!TextUtils.isEmpty(pageTitle)) mModel = pageTitle;
                        final MimeMessage message = new MimeMessage(session);
                        // The SMTP user name also serves as the sender address. A user name that
                        // is not a valid address makes InternetAddress throw, and that message
                        // becomes the error text.
                        message.setFrom(new InternetAddress(userName));
                        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailTo));
                        message.setSubject(getContextString(R.string.mail_notify_title) + " " + mModel);
                        message.setText(getContextString(R.string.mail_settings_ok));
                        final Transport mailTransport = session.getTransport();
                        mailTransport.connect(userName, password);
                        // The inner finally closes the transport even when sending fails. The
                        // outer catch then turns the failure into the returned message.
                        try {
                            mailTransport.sendMessage(message, new InternetAddress[]{new InternetAddress(mailTo)});
                        } finally {
                            mailTransport.close();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        errorMessage = e1.getMessage();
                    }
                }
                // A context that is gone skips the whole check and also returns null.
                // onPostExecute then finds no context and shows nothing.
                return errorMessage;
            }
            default: {
                // Parameters are positional: URL, user name, password. A null URL skips the
                // request and returns null.
                final String url = (String)objects[0];
                final String userName = (String)objects[1];
                final String password = (String)objects[2];
                Bitmap result = null;
                if (url != null) {
                    HttpURLConnection urlConnection = null;
                    try {
                        final URL requestUrl = new URL(url);
                        urlConnection = (HttpURLConnection) requestUrl.openConnection();
                        // Connecting and reading each time out after 15 s. A timeout surfaces as
                        // an exception and leaves the Bitmap null.
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setReadTimeout(15000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent(contextRef.get()));
                        urlConnection.setRequestProperty("Accept", "image/*");
                        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                            // Basic credentials are sent only when both user name and password are
                            // set; Base64.NO_WRAP keeps long credentials on one line.
                            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP));
                        }
                        int rc = urlConnection.getResponseCode();
                        // Any status other than 200 leaves the result null. decodeStream also
                        // gives null for data it cannot decode.
                        if (rc == HttpURLConnection.HTTP_OK) {
                            result = BitmapFactory.decodeStream(urlConnection.getInputStream());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConnection != null)
                            try {
                                // Disconnect runs whether the request succeeded or threw, and its
                                // own errors are ignored.
                                urlConnection.disconnect();
                            } catch (Exception ignored) {}
                    }
                }
                return result;
            }
        }
    }

    @Override
    public void onPostExecute(final Object obj) {
        switch (mode) {
            case 0: {
                // Null means the test mail was sent. Otherwise the message is appended on a new
                // line after the error string.
                String result = (String)obj;
                if (progressDialog != null) progressDialog.dismiss();
                final Context context = (Context) AppUtils.getWeakReferent(contextRef);
                if (context != null)
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.verify_smtp_settings)
                            .setMessage(result == null ? getContextString(R.string.mail_sending_ok) : getContextString(R.string.mail_sending_error) + "\n" + result)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                break;
            }
            default: {
                Bitmap result = (Bitmap)obj;
                // If the activity was gone in onPreExecute, there is no progress dialog to close.
                if (progressDialog != null) progressDialog.dismiss();
                // In order, the activity shows the Bitmap (possibly null) in its view, update() is
                // called on its imageUpdater, and the Bitmap is kept in its bitmap field.
                final MediaPlayerActivity mp = (MediaPlayerActivity) contextRef.get();
                if (mp != null) {
                    mp.imageView.setImageBitmap(result);
                    mp.imageUpdater.update();
                    mp.bitmap = result;
                }
            }
        }
    }

    @Override
    public void onPreExecute() {
        switch (mode) {
            case 1:
                // Only image mode needs setup here: a non-cancelable dialog with "Loading..."
                // keeps the user waiting for the image.
                super.onPreExecute();
                final MediaPlayerActivity mp = (MediaPlayerActivity) contextRef.get();
                if (mp != null) {
                    progressDialog = new ProgressDialog(mp);
                    progressDialog.setMessage("Loading...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
                break;
            default:
                // Mode 0 already showed its dialog in the constructor.
                super.onPreExecute();
        }
    }
}
