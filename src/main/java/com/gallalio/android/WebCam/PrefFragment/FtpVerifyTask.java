/*
 * Checks an FTP server on a background thread by parsing the URL in the first argument, connecting
 * and logging in, then reports the outcome in a dialog on the UI thread. The constructor opens a
 * progress dialog at once. onPostExecute closes it and shows either success or the error text
 * followed by replyCode, a field that doInBackground fills. On a successful login it also creates
 * the target path and a "USBCamera" folder inside it.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.webcam.AppUtils;

import com.gallalio.android.WebCamPro.R;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public final class FtpVerifyTask extends AsyncTask<String, Integer, Boolean> {

    public final WeakReference<Context> contextRef;
    public final ProgressDialog progressDialog;
    /**
     * Stays 0 when the URL is not ftp, or when parsing or connecting throws before login, so the
     * error dialog then shows 0.
     */
    public int replyCode = 0;

    public FtpVerifyTask(Context context) {
        contextRef = new WeakReference<>(context);
        progressDialog = ProgressDialog.show(context, getContextString(R.string.app_name), getContextString(R.string.verifying_ftp_server), true);
    }

    /**
     * Returns an empty string when no context is available, so dialog texts come out blank instead
     * of failing.
     */
    public final String getContextString(int id) {
        final Context context = (Context) AppUtils.getWeakReferent(contextRef);
        if (context != null) return context.getString(id);
        return "";
    }
    @Override
    public Boolean doInBackground(String... strings) {
        final String ftpUrlStr = strings[0];
        String userName = strings[1];
        final String password = strings[2];
        FTPClient ftpClient = new FTPClient();
        // An empty user name logs in as "anonymous" with whatever password was given.
        if (TextUtils.isEmpty(userName)) userName = "anonymous";
        try {
            final URL url = new URL(ftpUrlStr);
            if (url.getProtocol().equalsIgnoreCase("ftp")) {
                final String server = url.getHost();
                final int port = url.getPort() == -1 ? 21 : url.getPort();
                ftpClient.connect(server, port);
                ftpClient.login(userName, password);
                replyCode = ftpClient.getReplyCode();
                // Only the login reply decides the result. The MKD and CWD replies are not
                // inspected, so a folder that already exists still counts as success.
                if (FTPReply.isPositiveCompletion(replyCode)) {
                    String remotePath = url.getPath();
                    if (TextUtils.isEmpty(remotePath)) remotePath = "/";
                    ftpClient.sendCommand("MKD", remotePath);
                    ftpClient.sendCommand("CWD", remotePath);
                    ftpClient.sendCommand("MKD", "USBCamera");
                    return true;
                }
            }
        } catch (Exception ignored) {

        } finally {
            // Logout and disconnect each catch their own errors, so a failed logout still
            // disconnects. Both also run after a failed or skipped connect.
            try { ftpClient.logout(); } catch (Exception ignored) {}
            try { ftpClient.disconnect(); } catch (Exception ignored) {}
        }

        return false;
    }

    @Override
    public void onPostExecute(final Boolean result) {
        if (progressDialog != null) progressDialog.dismiss();
        final Context context = (Context) AppUtils.getWeakReferent(contextRef);
        if (context != null)
            new AlertDialog.Builder(context)
                    .setTitle(R.string.verify_ftp_server)
                    .setMessage(result ? getContextString(R.string.ftp_server_ok) : getContextString(R.string.ftp_server_error) + " " + replyCode)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
    }
}
