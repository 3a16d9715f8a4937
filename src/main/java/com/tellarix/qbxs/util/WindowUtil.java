/*
 * Changes window and system UI flags for full-screen pages. Most calls set or clear bits on the
 * decor view through setFlags, which keeps every other bit as it was, so the show and hide calls
 * can be mixed freely.
 */
package com.tellarix.qbxs.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Status and navigation bar handling for full-screen pages.
 */
public class WindowUtil {

    /** Full screen without the status bar (the splash). */
    public static void applyWindowStyle(Activity activity) {
        // A window flag rather than a system UI flag, so setFlags below does not undo it.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Lets the page draw under transparent system bars (the reader). */
    public static void setupSystemBars(Activity activity) {
        // Drawing the bar backgrounds and a transparent status bar colour exist only from Lollipop
        // on; older versions get only the layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Content is laid out as if the status bar were absent, so page content must allow for the
        // bar height itself.
        setFlags(activity, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, true);
    }

    public static void showStatusBar(Activity activity) {
        setFlags(activity, View.SYSTEM_UI_FLAG_FULLSCREEN, false);
    }

    public static void hideStatusBar(Activity activity) {
        setFlags(activity, View.SYSTEM_UI_FLAG_FULLSCREEN, true);
    }

    public static void showNavigationBar(Activity activity) {
        // Immersive sticky is set and cleared together with hide navigation, so a swipe shows the
        // bar only briefly before it hides again.
        setFlags(activity, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, false);
    }

    public static void hideNavigationBar(Activity activity) {
        setFlags(activity, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
    }

    /**
     * Read, modify and write of the current visibility: for example, current 0x0004 with flags
     * 0x0002 on gives 0x0006, and off gives 0x0004.
     */
    private static void setFlags(Activity activity, int flags, boolean on) {
        View decor = activity.getWindow().getDecorView();
        int current = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? current | flags : current & ~flags);
    }
}
