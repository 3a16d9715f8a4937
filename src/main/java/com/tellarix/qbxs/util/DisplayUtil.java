/*
 * Reads system bar heights in pixels from the platform's own dimension resources.
 */
package com.tellarix.qbxs.util;

import android.content.res.Resources;

public class DisplayUtil {

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    private static int getSystemDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, and then 0 is returned rather than looking
        // up an invalid id.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
