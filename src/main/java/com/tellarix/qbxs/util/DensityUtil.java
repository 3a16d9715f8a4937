/*
 * Converts density-independent and scaled sizes to whole pixels using the context's display
 * metrics.
 */
package com.tellarix.qbxs.util;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 16dp at density 2.75 is 44.0 to 44px, and
        // 1.5dp at density 1.5 is 2.25 to 2px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
