package util;

/**
 * PackageManager flags used when reading an app's ApplicationInfo.
 */
public final class PackageFlags {
    /**
     * No extra data: label, icon and flags come with the plain ApplicationInfo.
     */
    public static final int APP_INFO_FLAGS = 0;

    private PackageFlags() {
    }
}
