/*
 * File helpers for creating folders and empty files, choosing the cache directory, deleting trees
 * and guessing whether a text file is UTF-8 or GBK. createFile and deleteRecursively are
 * synchronized on the class, so they never run alongside each other.
 */
package com.tellarix.qbxs.util;

import android.os.Environment;

import com.tellarix.qbxs.MyApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    public static File ensureDirectory(String path) {
        File result = new File(path);
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    public static synchronized File createFile(String path) {
        File result = new File(path);
        try {
            if (!result.exists()) {
                // Parent folders must exist before createNewFile, which does not create them.
                ensureDirectory(result.getParent());
                result.createNewFile();
            }
        } catch (IOException e) {
            // On failure the File is still returned, so callers must not assume it exists.
            e.printStackTrace();
        }

        return result;
    }


    public static String getCacheDirPath() {
        // Prefers the app's external cache directory when external storage is mounted and
        // otherwise falls back to the internal cache.
        @SuppressWarnings("deprecation")
        File dir = (isExternalStorageMounted() ? MyApplication.getContext().getExternalCacheDir()
                : MyApplication.getContext().getCacheDir());
        return dir.getAbsolutePath();
    }


    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    @SuppressWarnings("ConstantConditions")
    public static synchronized void deleteRecursively(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory.
            for (File child : f.listFiles()) deleteRecursively(child.getPath());
        }
        f.delete();
    }



    /**
     * Defaults to GBK and returns UTF8 on a UTF-8 byte-order mark, or on a three-byte UTF-8
     * sequence the scan reaches before any sign of another encoding. An empty or unreadable file
     * stays GBK.
     */
    public static TextEncoding detectEncoding(String filename) {
        TextEncoding encoding = TextEncoding.GBK;
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(filename));
            inputStream.mark(0);
            byte[] encStr = new byte[3];
            if (inputStream.read(encStr, 0, 3) == -1) { // 空文件
                return encoding;
            }

            boolean utf8BOM = (encStr[0] == (byte) 0xEF && encStr[1] == (byte) 0xBB && encStr[2] == (byte) 0xBF);
            if (utf8BOM) {
                encoding = TextEncoding.UTF8;
            }

            inputStream.mark(0);
            if (!utf8BOM) {
                int c;
                while ((c = inputStream.read()) != -1) {
                    // Bytes below 0x80 match none of these tests and are skipped; a byte of 0xF0
                    // or more, or a stray continuation byte 0x80-0xBF, ends the scan with GBK.
                    if (c >= 0xF0) {
                        break;
                    }
                    if (0x80 <= c && c <= 0xBF) {
                        break;
                    }
                    // A two-byte lead needs one continuation byte to keep scanning: C4 E3 stops
                    // here as GBK because E3 is not in 0x80-0xBF.
                    if (0xC0 <= c && c <= 0xDF) {
                        c = inputStream.read();
                        if (0x80 <= c && c <= 0xBF) {
                            continue;
                        } else {
                            break;
                        }
                    } else if (0xE0 <= c && c <= 0xEF) {
                        // A three-byte lead decides the result either way: E4 B8 AD sets UTF8,
                        // while E4 B8 41 breaks with GBK kept.
                        c = inputStream.read();
                        if (0x80 <= c && c <= 0xBF) {
                            c = inputStream.read();
                            if (0x80 <= c && c <= 0xBF) {
                                encoding = TextEncoding.UTF8;
                            }
                        }
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(inputStream);
        }

        return encoding;

    }
}
