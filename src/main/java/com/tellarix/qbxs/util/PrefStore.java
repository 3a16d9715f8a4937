/*
 * Lazily created single wrapper around the app's private "qbxs" shared preferences, offering
 * boolean and int reads with defaults and writes. It needs MyApplication's context to exist before
 * the first getInstance call.
 */
package com.tellarix.qbxs.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellarix.qbxs.MyApplication;

/**
 * The app's preferences.
 */
public class PrefStore {

    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PrefStore instance;
    private final SharedPreferences prefs;

    private PrefStore() {
        prefs = MyApplication.getContext().getSharedPreferences("qbxs", Context.MODE_PRIVATE);
    }

    public static PrefStore getInstance() {
        if (instance == null) {
            synchronized (PrefStore.class) {
                if (instance == null) {
                    instance = new PrefStore();
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background; the new value is readable from prefs at once.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
