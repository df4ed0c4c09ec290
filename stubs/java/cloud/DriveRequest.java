// Stand-in for the OneDrive SDK DriveRequest (OneDrive SDK, not served): GET of the user's drive.
package cloud;

import java.util.List;

import request.Request;
import v4.OneDriveClient;

public class DriveRequest extends Request {
    public DriveRequest(String url, OneDriveClient client, List options, Class responseClass) {
        super(url, client, options, responseClass);
    }
}
