/*
 * At most one of the two methods runs per request, given the names that request carried.
 */
package app.permission.ui;

/**
 * Told by PermissionActivity whether the permissions asked through PermissionHelper were granted.
 */
public interface PermissionCallback {
    void onPermissionGranted(String[] permissions);

    void onPermissionDenied(String[] permissions);
}
