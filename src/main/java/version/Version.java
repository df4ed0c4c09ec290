package version;

/**
 * A parsed "major.minor.patch[-suffix]" version (ViewDragCallback.parseVersion).
 */
public final class Version {
    public final int major;
    public final String suffix;
    public final int minor;
    public final int patch;

    public Version(int major, String suffix, int minor, int patch) {
        this.major = major;
        this.suffix = suffix;
        this.minor = minor;
        this.patch = patch;
    }
}
