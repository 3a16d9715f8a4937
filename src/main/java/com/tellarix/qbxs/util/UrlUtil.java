package com.tellarix.qbxs.util;

public class UrlUtil {

    /**
     * The raw value of a query parameter, or "" when the url has none by that name.
     */
    public static String getUrlParam(String url, String name) {
        int start = url.indexOf('?');
        if (start < 0) {
            return "";
        }
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return "";
    }
}
