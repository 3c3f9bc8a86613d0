package permission;

/**
 * Result of a PermissionHelper request: exactly one of the two is called per request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
