/*
 * Single holder of the reader's settings. Each getter reads its own key from PrefStore with a
 * default, and each setter writes it back, so nothing is cached here and values read are always
 * the stored ones.
 */
package com.tellarix.qbxs.util;

import com.tellarix.qbxs.widget.page.PageMode;

/**
 * The reader's settings, kept in the app's preferences.
 */
public class ReadSettings {

    private static final ReadSettings instance = new ReadSettings();

    public static ReadSettings getInstance() {
        return instance;
    }

    /**
     * The store is fetched on every call, so no preferences access happens until a setting is
     * first used.
     */
    private PrefStore store() {
        return PrefStore.getInstance();
    }

    public boolean isNightMode() {
        return store().getBoolean("read_night_mode", false);
    }

    public void setNightMode(boolean nightMode) {
        store().putBoolean("read_night_mode", nightMode);
    }

    public boolean isFullScreen() {
        return store().getBoolean("read_full_screen", false);
    }

    public boolean isVolumeTurnPage() {
        // Defaults to true, unlike the other flags here.
        return store().getBoolean("read_volume_turn_page", true);
    }

    /** Text size in sp. */
    public int getTextSize() {
        // Stored in sp; PageLoader converts it to pixels.
        return store().getInt("read_text_size", 18);
    }

    public void setTextSize(int textSize) {
        store().putInt("read_text_size", textSize);
    }

    public PageMode getPageMode() {
        // The mode is stored as its ordinal; with nothing stored, the first PageMode constant is
        // used.
        return PageMode.values()[store().getInt("read_page_mode", 0)];
    }

    public void setPageMode(PageMode mode) {
        // Since the ordinal is stored, reordering PageMode constants changes which mode saved
        // values mean.
        store().putInt("read_page_mode", mode.ordinal());
    }
}
