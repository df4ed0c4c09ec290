// Stand-in for the OneDrive SDK Drive model (OneDrive SDK, not served): the fields of a drive.
package cloud;

public class DriveResource {
    public String id;
    public String driveType;
}
