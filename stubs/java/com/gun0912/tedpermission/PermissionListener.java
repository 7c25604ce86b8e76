// Replacement for TedPermission 2.x (not served here): asks for the missing permissions through its own activity.
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
