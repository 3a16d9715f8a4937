/*
 * Maps a book id and chapter name to that chapter's .nb cache file; getCacheFile also creates the
 * file, while cacheFileExists only checks for it.
 */
package com.tellarix.qbxs.util;

import java.io.File;

public class CacheFiles {

    public static File getCacheFile(String bookId, String chapterName) {
        return FileUtils.createFile(AppConfig.cacheDir + bookId + File.separator + chapterName + ".nb");
    }

    public static boolean cacheFileExists(String bookId, String chapterName) {
        return new File(AppConfig.cacheDir + bookId + File.separator + chapterName + ".nb").exists();
    }

}
