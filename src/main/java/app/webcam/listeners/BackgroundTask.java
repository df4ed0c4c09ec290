/*
 * Runs one of three jobs chosen by the mode given at construction, casting the three Object fields
 * differently for each mode. Mode 0 shows a saved-file toast and has the media scanner index the
 * file. Mode 1 uploads a recorded file to an FTP server and, when a drive account is signed in,
 * opens an upload session on the OneDrive API. Any other mode starts loading emoji metadata on a
 * supplied executor and reports failure to a callback. UploadCallback creates modes 0 and 1 for
 * the same finished recording, running 0 on the UI thread and 1 on a new thread.
 */
package app.webcam.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.emoji2.text.g_2;
import androidx.emoji2.text.k_2;
import androidx.emoji2.text.m_2;
import androidx.emoji2.text.n_2;
import androidx.emoji2.text.t_2;

import app.common.DefaultEmojiCompatConfig;
import app.emoji.MetadataRepoLoaderCallback;
import util.MessageUtils;
import v4.OneDriveClient;
import app.onedrive.UploadBody;
import app.onedrive.UploadSessionRequest;
import app.webcam.AppUtils;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.WebCamApplication;
import com.gallalio.android.WebCamPro.R;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class BackgroundTask implements Runnable {
    public final int mode;
    /**
     * Holds the activity in modes 0 and 1 and the emoji loader object in every other mode.
     */
    public final Object context;
    /**
     * Holds the DocumentFile in modes 0 and 1 and the ThreadPoolExecutor otherwise.
     */
    public final Object payload;
    /**
     * Holds the file path string in modes 0 and 1 and the MetadataRepoLoaderCallback otherwise.
     */
    public final Object fileName;

    /**
     * Builds the upload job, mode 1; it takes payload after fileName, as the four-argument
     * constructor does.
     */
    public BackgroundTask(BaseServerActivity context, String fileName, androidx.documentfile.provider.DocumentFile payload) {
        this.mode = 1;
        this.context = context;
        this.payload = payload;
        this.fileName = fileName;
    }

    public BackgroundTask(Object context, Object fileName, Object payload, int mode) {
        this.mode = mode;
        this.context = context;
        this.fileName = fileName;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BaseServerActivity activity = (BaseServerActivity) this.context;
                String fileName = (String) this.fileName;
                androidx.documentfile.provider.DocumentFile file = (androidx.documentfile.provider.DocumentFile) this.payload;
                // The toast text is the save string followed by the file name in double quotes.
                MessageUtils.show(Toast.LENGTH_SHORT, activity, activity.getString(R.string.save) + "\"" + fileName + "\"");
                AppUtils.scanMediaFile(activity, file);
                break;
            }
            case 1: {
                BaseServerActivity activity = (BaseServerActivity) this.context;
                androidx.documentfile.provider.DocumentFile file = (androidx.documentfile.provider.DocumentFile) this.payload;
                String fileName = (String) this.fileName;
                Context applicationContext = activity.getApplicationContext();
                // Only the last path segment names the remote file, so 'dir/rec_1.mp4' is stored
                // as 'rec_1.mp4' on both servers.
                String name = new File(fileName).getName();
                WebCamApplication webCamApplication = (WebCamApplication) applicationContext.getApplicationContext();
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                boolean deleteAfterUpload = defaultSharedPreferences.getBoolean("delete_after_upload", false);
                // A non-null appState counts as signed in to the drive; this also decides below
                // whether a successful FTP copy may delete the local file.
                boolean isSignedIn = webCamApplication.appState != null;
                if (defaultSharedPreferences.getBoolean("upload_to_ftp_server", false)) {
                    String defaultValue = "";
                    String ftpUrl = defaultSharedPreferences.getString("ftp_url", defaultValue);
                    String ftpUser = defaultSharedPreferences.getString("ftp_user", defaultValue);
                    String ftpPassword = defaultSharedPreferences.getString("ftp_password", defaultValue);
                    // A blank user name logs in as anonymous with whatever password is stored.
                    if (TextUtils.isEmpty(ftpUser)) {
                        ftpUser = "anonymous";
                    }
                    boolean ftpUploadSuccess = false;
                    // With no URL set no connection is tried, so ftpUploadSuccess stays false and
                    // nothing is deleted.
                    if (!TextUtils.isEmpty(ftpUrl)) {
                        InputStream inputStream = null;
                        try {
                            // If the stream cannot be opened, the outer catch returns, which also
                            // skips the drive upload.
                            inputStream = applicationContext.getContentResolver().openInputStream(file.getUri());
                            FTPClient ftpClient = new FTPClient();
                            try {
                                URL url = new URL(ftpUrl);
                                if (url.getProtocol().equalsIgnoreCase("ftp")) {
                                    int port = url.getPort();
                                    // getPort returns -1 when the URL has no port, so such a URL
                                    // connects to the standard FTP port 21, while one naming port
                                    // 2121 connects there.
                                    ftpClient.connect(url.getHost(), port == -1 ? FTP.DEFAULT_PORT : url.getPort());
                                    ftpClient.login(ftpUser, ftpPassword);
                                    // A failed login leaves a negative reply code, so no directory
                                    // or transfer command is sent, and the finally block still
                                    // logs out and disconnects.
                                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                                        String path = url.getPath();
                                        if (TextUtils.isEmpty(path)) {
                                            path = "/";
                                        }
                                        // The MKD reply codes are not checked, so an existing
                                        // directory does not stop the upload; for a URL path of
                                        // '/cams' the file ends up in /cams/IPCamera.
                                        ftpClient.sendCommand("MKD", path);
                                        ftpClient.sendCommand("CWD", path);
                                        ftpClient.sendCommand("MKD", "IPCamera");
                                        ftpClient.sendCommand("CWD", "IPCamera");
                                        ftpClient.setBufferSize(1024);
                                        ftpClient.setControlEncoding("UTF-8");
                                        // Passive mode is set before storeFile because it governs
                                        // the next data connection.
                                        ftpClient.enterLocalPassiveMode();
                                        // Binary type keeps the video bytes unchanged; the
                                        // client's file type is switched only when the server
                                        // accepts TYPE I.
                                        if (FTPReply.isPositiveCompletion(ftpClient.sendCommand("TYPE", "I"))) {
                                            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                                        }
                                        // Success is the server's final reply to the transfer.
                                        ftpUploadSuccess = ftpClient.storeFile(name, inputStream);
                                        Log.d("FTP", "upload successes");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Each cleanup step has its own catch, so a failed logout still
                                // disconnects and closes the stream.
                                try { ftpClient.logout(); } catch (Exception ignored) {}
                                try { ftpClient.disconnect(); } catch (Exception ignored) {}
                                if (inputStream != null) try { inputStream.close(); } catch (Exception ignored) {}
                            }
                        } catch (Exception e) {
                            return;
                        }
                    }
                    // Deletion is held back while a drive account is signed in, because the drive
                    // step below reopens the same file.
                    if (ftpUploadSuccess && deleteAfterUpload && !isSignedIn) {
                        AppUtils.deleteMediaFile(applicationContext, file);
                    }
                }
                // This step runs whether or not the FTP step ran or succeeded.
                if (isSignedIn) {
                    try {
                        InputStream uploadStream = applicationContext.getContentResolver().openInputStream(file.getUri());
                        OneDriveClient state = webCamApplication.appState;
                        if (state != null && uploadStream != null) {
                            try {
                                state.validate();
                                new ArrayList<>();
                                String driveRootUrl = "https://api.onedrive.com/v1.0/drive" + "/" + "root";
                                new ArrayList<>();
                                String itemPath = "IPCamera/" + name;
                                // For 'rec_1.mp4' the item address is the drive root URL followed
                                // by ':/IPCamera/rec_1.mp4:', and the session request goes to that
                                // address plus '/action.createUploadSession'.
                                String identifier = driveRootUrl + ":/" + itemPath + ":";
                                new ArrayList<>();
                                UploadBody uploadBody = new UploadBody();
                                String uploadUrl = identifier + "/" + "action.createUploadSession";
                                List unmodifiableList = Collections.unmodifiableList(new ArrayList<>());
                                Object uploadSession = new UploadSessionRequest(uploadUrl, state, unmodifiableList, uploadBody).execute();
                                // Without a session nothing is uploaded; the catch below logs it
                                // and the stream is then closed.
                                if (uploadSession == null) {
                                    throw new InvalidParameterException("Upload session is null.");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    // The stream is closed whether session creation succeeded or
                                    // threw.
                                    uploadStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            default: {
                n_2 loader = (n_2) this.context;
                MetadataRepoLoaderCallback callback = (MetadataRepoLoaderCallback) this.fileName;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.payload;
                try {
                    g_2 config = DefaultEmojiCompatConfig.create(loader.b);
                    // A null config throws inside the try, so it reaches the same failure path as
                    // any other error.
                    if (config != null) {
                        t_2 metadataLoader = (t_2) config.b;
                        // The executor is stored while holding this object's lock, before the
                        // loading call on the next line starts.
                        synchronized (metadataLoader.d) {
                            metadataLoader.f = threadPoolExecutor;
                        }
                        ((k_2) config.b).b(new m_2(callback, threadPoolExecutor));
                        break;
                    } else {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                } catch (Throwable error) {
                    // On any failure the callback gets the error and the executor is shut down, so
                    // its threads can end.
                    callback.onFailed(error);
                    threadPoolExecutor.shutdown();
                    break;
                }
            }
        }
    }
}
