package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the statistics SDK, which can't be had here: it records nothing and sends nothing.
 */
public class StatService {

    public static void setDebugOn(boolean debugOn) {
    }

    public static void setAppKey(String appKey) {
    }

    public static void setStartType(boolean startType) {
    }

    public static void autoTrace(Context context) {
    }
}
