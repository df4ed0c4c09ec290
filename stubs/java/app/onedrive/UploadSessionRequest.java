// Stand-in for the OneDrive SDK createUploadSession request (OneDrive SDK, not served): there is no OneDrive service to reach, so execute() fails as an unreachable service does.
package app.onedrive;

import java.util.List;

import client.ClientException;
import request.Request;
import v4.OneDriveClient;

public class UploadSessionRequest extends Request {
    public final UploadBody body;

    public UploadSessionRequest(String url, OneDriveClient client, List options, UploadBody body) {
        super(url, client, options, Object.class);
        this.body = body;
    }

    /**
     * Returns the upload session the service creates; throws ClientException when the service
     * cannot be reached.
     */
    public Object execute() {
        throw new ClientException("OneDrive service unreachable: " + url, null);
    }
}
