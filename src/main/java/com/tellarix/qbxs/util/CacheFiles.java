package com.tellarix.qbxs.util;

import java.io.File;

public class CacheFiles {

    public static File getCacheFile(String urlPath, String charset) {
        return FileUtils.createFile(AppConfig.cacheDir + urlPath + File.separator + charset + ".nb");
    }

    public static boolean cacheFileExists(String urlPath, String charset) {
        return new File(AppConfig.cacheDir + urlPath + File.separator + charset + ".nb").exists();
    }

}
