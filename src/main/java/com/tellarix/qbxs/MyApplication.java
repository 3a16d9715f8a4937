/*
 * Process-wide setup: onCreate configures the StatService analytics library, keeps the application
 * as a static Context, initialises xUtils and starts DownloadService. The public static strings
 * are shared mutable state that other classes read and overwrite, for example LocationHelper
 * writing address.
 */
package com.tellarix.qbxs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.baidu.mobstat.StatService;
import com.tellarix.qbxs.service.DownloadService;

import org.xutils.x;

public class MyApplication extends Application {

    public static String deviceId = "";
    public static String mobile = "";
    public static String searchKey = "";
    public static String address = "";
    public static String bookName = "";
    public static String authorName = "";
    public static String chapterName = "";
    public static String type = "";

    private static Context appContext;

    @Override
    public void onCreate() {
        StatService.setDebugOn(false);
        StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");
        StatService.setStartType(true);
        StatService.autoTrace(this);

        super.onCreate();

        // Must run before anything calls getContext, which returns null until here; the Intent
        // built below depends on it.
        appContext = this;

        x.Ext.init(this);
        x.Ext.setDebug(false);

        Intent intent = new Intent(MyApplication.getContext(), DownloadService.class);
        startService(intent);
    }

    public static Context getContext() {
        return appContext;
    }



}
