package com.drarorix.jeff.Canto.Juriti.Gemedeira;

/**
 * One entry of the audio cache: the local file a URI is downloaded to, whether that file is there,
 * the download or playback status, and a progress value.
 */
public class CacheItem {

    /** Download status (queued to ready) and playback status (playing to stopped) of an item. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True while the file at filePath holds the whole download. */
    public boolean downloaded;
    /** Absolute path of the local file, or "" before a path is chosen. */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /** An item that is in no cache: not downloaded, no path, status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
