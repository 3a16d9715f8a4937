package com.tellarix.qbxs.util;

import android.content.Context;
import android.icu.text.Transliterator;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextUtil {

    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Shows a text in the context's script: Simplified Chinese becomes Traditional when the
     * context's locale is Traditional Chinese; otherwise the text is returned unchanged.
     */
    public static String convert(String text, Context context) {
        if (text == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return text;
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        boolean traditional = "Hant".equals(locale.getScript())
                || ("zh".equals(locale.getLanguage()) && locale.getScript().isEmpty()
                && ("TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry())));
        return traditional ? Transliterator.getInstance("Hans-Hant").transliterate(text) : text;
    }
}
