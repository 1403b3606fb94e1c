package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file (URI to CacheItem), held in memory. Every status change goes to
 * statusListener; a file dropped when an item gets a new path is deleted and reported to
 * mapListener. Downloads are saved under one absolute directory on external storage.
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** A map that stands for "no cache"; never given listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    Listener mapListener;
    AudioCacheApi.Listener statusListener;
    // Loaded and saved on worker threads while the service changes it, hence a concurrent map
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener mapListener) {
        this.mapListener = mapListener;
    }

    // The item for the URI, added when missing; null for a null or empty URI
    private CacheItem itemFor(String uri) {
        if (uri == null || uri.length() == 0)
            return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Takes in every item of other; where both hold a URI, other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        if (other != null && other != this)
            items.putAll(other.items);
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = itemFor(uri);
        if (item != null) {
            item.state = state;
            AudioCacheApi.Listener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(uri, state);
        }
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setAvailable(String uri, boolean available) {
        CacheItem item = itemFor(uri);
        if (item != null)
            item.downloaded = available;
    }

    public void setProgress(String uri, int progress) {
        CacheItem item = uri == null ? null : items.get(uri);
        if (item != null)
            item.progress = progress;
    }

    /** True when the item's file was downloaded whole (and not deleted since). */
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public String getPath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * Gives the item a new file; a different file it had before is deleted in the background and
     * the outcome reported to mapListener.
     */
    public void setPath(final String uri, String path) {
        CacheItem item = itemFor(uri);
        if (item == null)
            return;
        final String oldPath = item.filePath;
        item.filePath = path;
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    Listener listener = mapListener;
                    if (listener != null)
                        listener.onFileDeleted(uri, oldPath, success);
                }
            }).execute(oldPath);
        }
    }

    /** Absolute directory of the downloaded files: the app's cache folder on external storage. */
    public String getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio");
        return dir.getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's file, with "-1", "-2"... added before the
     * extension while a file of that name exists or another item has it.
     */
    public String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathOfOtherItem(file.getAbsolutePath(), uri); i++)
            file = new File(getDirectory(), base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    private boolean isPathOfOtherItem(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().filePath) && !entry.getKey().equals(uri))
                return true;
        }
        return false;
    }
}
