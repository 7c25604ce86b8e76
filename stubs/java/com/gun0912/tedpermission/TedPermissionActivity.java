// Replacement for TedPermission 2.x (not served here): asks for the missing permissions through its own activity.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

/** Asks the system for the permissions, reports the answer to the listener and closes. */
public class TedPermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_DENIED_MESSAGE = "denied_message";
    static PermissionListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        PermissionListener permissionListener = listener;
        listener = null;
        finish();
        if (permissionListener == null) return;
        if (denied.isEmpty()) {
            permissionListener.onPermissionGranted();
        } else {
            String message = getIntent().getStringExtra(EXTRA_DENIED_MESSAGE);
            // The denied message is shown as a toast here, where TedPermission shows it in a
            // dialog that can open the app's settings.
            if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            permissionListener.onPermissionDenied(denied);
        }
    }
}
