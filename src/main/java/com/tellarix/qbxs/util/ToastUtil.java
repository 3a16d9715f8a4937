/*
 * Shows a short toast through the application context rather than an activity's.
 */
package com.tellarix.qbxs.util;

import android.widget.Toast;

import com.tellarix.qbxs.MyApplication;

public class ToastUtil {

    public static void showToast(String msg) {
        Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
