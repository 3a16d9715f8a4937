package com.tellarix.qbxs.util;

import java.io.File;

/**
 * Paths the app keeps its files under.
 */
public class AppConfig {

    /** Root of the chapter cache: one folder per book id. Ends with a separator. */
    public static String cacheDir = FileUtils.getCacheDirPath() + File.separator + "book_cache" + File.separator;
}
