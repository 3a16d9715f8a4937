/*
 * Checks runtime permissions against the application context: anyPermissionDenied returns true at
 * the first denied permission and false when all are granted or none are passed.
 */
package com.tellarix.qbxs.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    private final Context mContext;

    public PermissionChecker(Context context) {
        // Holding the application context keeps the checker from keeping an Activity alive.
        mContext = context.getApplicationContext();
    }

    public boolean anyPermissionDenied(String... permissions) {
        for (String permission : permissions) if (isPermissionDenied(permission)) return true;
        return false;
    }

    private boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED;
    }

}
