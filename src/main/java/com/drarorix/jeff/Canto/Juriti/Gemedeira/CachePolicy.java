package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * Says whether tracks may be cached now. Cached files live on external storage (see
 * AudioCacheMap.getDirectory), so caching is allowed only while that storage is mounted writable.
 */
public class CachePolicy {

    public static boolean isAllowed() {
        return ExternalStorage.isWritable();
    }
}
