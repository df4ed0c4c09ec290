/*
 * Runs network work off the main thread in one of two modes, set by the constructor used. With an
 * activity (mode 0), it uploads a recorded audio file by HTTP PUT, deletes the file once the body
 * is written, and reports the result on the UI thread. With a plain context (mode 1), it reads
 * SMTP settings from the default preferences and mails the given attachments. Nothing is reported
 * when that send finishes. The context is held weakly, so a finished activity is not kept alive,
 * and both phases check for null.
 */
package app.webcam.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;
import com.gallalio.android.WebCamPro.R;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import app.watermark.Attachment;
import app.webcam.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public final class NotificationTask extends AsyncTask {
    /**
     * Weak so the task does not keep an activity alive; each use checks for or tolerates a cleared
     * reference.
     */
    public final WeakReference contextRef;
    public final int mode;


    /**
     * Mode 0 is upload. Its parameters must be four strings in this order: URL, file path, user
     * name, password.
     */
    public NotificationTask(BaseVideoActivity context) {
        mode = 0;
        contextRef = new WeakReference<>(context);
    }

    /**
     * Mode 1 is mail. Its parameters must all be Attachment objects.
     */
    public NotificationTask(Context context) {
        this.mode = 1;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        String password;
        HttpURLConnection hurlConnection;
        switch (this.mode) {
            case 0:// upload audio
                // Stays null unless the server answers 200; onPostExecute treats null as failure.
                String result = null;
                final String[] args = (String[]) objArr;
                FileInputStream is = null;
                OutputStream outputStream = null;
                hurlConnection = null;
                try {
                    final String httpUrl = args[0];
                    final String filePath = args[1];
                    final String userName = args[2];
                    password = args[3];
                    URL url = new URL(httpUrl);
                    hurlConnection = (HttpURLConnection) url.openConnection();
                    hurlConnection.setRequestMethod("PUT");
                    hurlConnection.setDoOutput(true);
                    hurlConnection.setRequestProperty("Accept", "text/plain");
                    // In this mode the referent is read without a null check, so a collected
                    // activity reaches getUserAgent as null.
                    hurlConnection.setRequestProperty("User-Agent", AppUtils.getUserAgent((Context) contextRef.get()));
                    // Basic auth is sent when either part is non-empty. For example "bob" and ""
                    // encode "bob:". NO_WRAP keeps a long value on one header line.
                    if (!userName.isEmpty() || !password.isEmpty()) {
                        String auth = userName + ":" + password;
                        hurlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                    }
                    is = new FileInputStream(filePath);
                    // The length comes from available() on the freshly opened file stream.
                    hurlConnection.setRequestProperty("Content-Length",
                            Integer.toString(is.available()));
                    hurlConnection.setRequestProperty("Content-Type", "audio/m4a");
                    outputStream = hurlConnection.getOutputStream();
                    // The file is copied in 4096-byte chunks, and each chunk is flushed as it is
                    // written.
                    byte[] bs = new byte[4096];
                    int off = is.read(bs);
                    while (off != -1) {
                        outputStream.write(bs, 0, off);
                        outputStream.flush();
                        off = is.read(bs);
                    }
                    is.close();
                    outputStream.close();
                    // The file is deleted once the body has been sent, whatever status comes back.
                    // An exception before this point leaves the file in place.
                    new File(filePath).delete();
                    // Only status 200 counts as success. Any other code, for example 201 or 204,
                    // leaves result null and shows the failure dialog.
                    if (hurlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result = "OK";
                        hurlConnection.disconnect();
                    } else {
                        hurlConnection.disconnect();
                    }

                } catch (Exception e) {
                    // On failure the streams and connection are released; nested errors from
                    // closing are ignored so the task still returns null.
                    e.printStackTrace();
                    try {
                        if (is != null) is.close();
                        if (outputStream != null) outputStream.close();
                    } catch (Exception e2) {
                    }
                    if (hurlConnection != null) hurlConnection.disconnect();
                }
                return result;

            default:// send email
                // A cleared reference skips mailing entirely and returns null.
                final Context smtpContext = (Context) AppUtils.getWeakReferent(this.contextRef);
                if (smtpContext != null) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(smtpContext);
                    final String mail_address_to = prefs.getString("mail_address", "");
                    final String mail_sever_host = prefs.getString("mail_smtp_server", "");
                    // The port defaults to "25" when no port has been saved.
                    final String mail_sever_port = prefs.getString("mail_smtp_server_port", "25");
                    final String mail_user_id = prefs.getString("mail_smtp_user", "");
                    final String mail_user_pass = prefs.getString("mail_smtp_password", "");
                    // Recipient, host, user and password must all be non-empty; otherwise no mail
                    // is sent, and nothing tells the user.
                    if (!TextUtils.isEmpty(mail_address_to) &&
                            !TextUtils.isEmpty(mail_sever_host) &&
                            !TextUtils.isEmpty(mail_user_id) &&
                            !TextUtils.isEmpty(mail_user_pass)) {
                        final Properties props = new Properties();
                        props.put("mail.smtp.auth", "true");
                        props.put("mail.transport.protocol", "smtp");
                        // With TLS off, STARTTLS is turned off explicitly. With TLS on, STARTTLS
                        // is enabled, and the SSL socket factory below is used on the same port.
                        if (!prefs.getBoolean("mail_smtp_enable_tls", false))
                            props.put("mail.smtp.starttls.enable", "false");
                        else
                            props.put("mail.smtp.starttls.enable", "true");
                        props.put("mail.smtp.host", mail_sever_host);
                        props.put("mail.smtp.port", mail_sever_port);
                        if (prefs.getBoolean("mail_smtp_enable_tls", false)) {
                            props.put("mail.smtp.socketFactory.port", mail_sever_port);
                            props.put("mail.smtp.socketFactory.class",
                                    "javax.net.ssl.SSLSocketFactory");
                            // With fallback false, the connection is made only through the SSL
                            // socket factory.
                            props.put("mail.smtp.socketFactory.fallback", "false");
                        }
                        // No authenticator is given; the credentials are passed to
                        // transport.connect instead.
                        javax.mail.Session session = javax.mail.Session.getInstance(props, null);
                        javax.mail.Transport transport = null;
                        try {
                            final String xpName = Build.MODEL;
                            final String pageTitle = prefs.getString("PageTitle", "");
                            // The subject names the server by its saved page title, or by the
                            // device model when no title is set.
                            final String server_name = !TextUtils.isEmpty(pageTitle) ? pageTitle : xpName;
                            javax.mail.internet.MimeMessage msg =
                                    new javax.mail.internet.MimeMessage(session);
                            // from
                            msg.setFrom(new javax.mail.internet.InternetAddress(mail_user_id));
                            // to
                            msg.setRecipients(javax.mail.Message.RecipientType.TO,
                                    javax.mail.internet.InternetAddress.parse(mail_address_to));
                            // subject
                            msg.setSubject(smtpContext.getString(R.string.mail_notify_title) + " " + server_name);
                            // body
                            MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
                            mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
                            mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
                            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
                            mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
                            mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
                            javax.mail.internet.MimeMultipart multipart = new javax.mail.internet.MimeMultipart();
                            StringBuilder builder = new StringBuilder(512);
                            // Each attachment becomes its own body part under its own file name.
                            // Its name is also added to the text body, one per line with CRLF. For
                            // example, a.jpg and b.jpg give "a.jpg\r\nb.jpg\r\n".
                            for (final Object part : objArr) {
                                final Attachment attachment = (Attachment) part;
                                javax.mail.internet.MimeBodyPart mbp = new javax.mail.internet.MimeBodyPart();
                                DataHandler fds = new DataHandler(attachment);
                                mbp.setDataHandler(fds);
                                mbp.setFileName(attachment.getName());

                                multipart.addBodyPart(mbp);
                                builder.append(attachment.getName());
                                builder.append("\r\n");
                            }
                            // The text part listing the names is added after all attachments.
                            javax.mail.internet.MimeBodyPart textbp = new javax.mail.internet.MimeBodyPart();
                            textbp.setText(builder.toString());
                            multipart.addBodyPart(textbp);
                            msg.setContent(multipart);
                            transport = session.getTransport("smtp");
                            transport.connect(mail_user_id, mail_user_pass);
                            // Delivery goes to the mail_address value taken as a single address.
                            transport.sendMessage(msg,
                                    new javax.mail.internet.InternetAddress[]{new javax.mail.internet.InternetAddress(mail_address_to)});
                            transport.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                if (transport != null) transport.close();
                            } catch (Exception e2) {
                            }
                        }
                    }
                }
                return null;
        }
    }

    @Override
    public final void onPostExecute(Object obj) {
        switch (this.mode) {
            case 0:
                // Only the upload mode reports anything; a cleared reference means the activity is
                // gone, and no message is shown.
                final BaseVideoActivity baseVideoActivity = (BaseVideoActivity) contextRef.get();
                if (baseVideoActivity != null) {
                    if (obj == null) {
                        // Showing the dialog can throw if the activity's window is no longer
                        // valid, so the exception is swallowed.
                        try {
                            new AlertDialog.Builder(baseVideoActivity)
                                    .setTitle(R.string.voice_transmission_failure)
                                    .setMessage(R.string.voice_transmission_failure_info)
                                    .setPositiveButton(android.R.string.ok, null).create().show();
                        } catch (Exception e) {
                        }
                    } else {
                        Toast.makeText(baseVideoActivity, R.string.voice_sent, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }
}
