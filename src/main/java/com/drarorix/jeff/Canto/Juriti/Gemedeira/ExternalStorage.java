/*
 * Reads the external storage state: it is readable when mounted, whether read-only or not.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.os.Environment;

/**
 * Whether external storage is mounted for reading or for writing.
 */
public final class ExternalStorage {
    private ExternalStorage() {
    }

    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * It is writable only when fully mounted, never when mounted read-only.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
