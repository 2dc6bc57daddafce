package com.obroria.health.download.util;

import android.content.Context;

/**
 * Free-space checks for the download directory (<filesDir>/video/).
 */
public class SDUtils {
    /** Space asked for when the size of the download is not known. */
    private static final long MIN_FREE_SIZE = 10 * 1024 * 1024;

    public static boolean isAvailable(Context context, long size) {
        return context.getFilesDir().getUsableSpace() >= size;
    }

    public static boolean isAvailable(Context context) {
        return isAvailable(context, MIN_FREE_SIZE);
    }
}
