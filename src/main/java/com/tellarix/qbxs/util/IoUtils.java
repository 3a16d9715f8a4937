/*
 * Closes a stream or other Closeable, ignoring null and printing any IOException rather than
 * throwing it.
 */
package com.tellarix.qbxs.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
