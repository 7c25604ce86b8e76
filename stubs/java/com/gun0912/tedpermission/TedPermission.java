// Replacement for TedPermission 2.x (not served here): asks for the missing permissions through its own activity.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.List;

public final class TedPermission {
    private TedPermission() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PermissionListener listener;
        private String deniedMessage;
        private String[] permissions = new String[0];

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /** Reports granted at once when nothing is missing, else asks for what is missing. */
        public void check() {
            // With no permissions set, the list stays empty and this stub reports granted at once,
            // unlike TedPermission, which throws when setPermissions was never called.
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
            }
            if (missing.isEmpty()) {
                listener.onPermissionGranted();
                return;
            }
            TedPermissionActivity.listener = listener;
            context.startActivity(new Intent(context, TedPermissionActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(TedPermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                    .putExtra(TedPermissionActivity.EXTRA_DENIED_MESSAGE, deniedMessage));
        }
    }
}
