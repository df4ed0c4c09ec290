// Stand-in for the OneDrive SDK upload-session request body (OneDrive SDK, not served): the item's conflict behaviour.
package app.onedrive;

public class UploadBody {
    public String conflictBehavior = "rename";
}
