/*
 * Runs as a bound and started Android service that keeps one in-memory AudioCacheMap for the
 * currently selected cache file, starts audio downloads, and hands the reading and writing of
 * cache files to separate loader, saver and updater services. Those services, and the downloader,
 * answer through local broadcasts; four inner receivers turn each answer into changes of the
 * shared state fields (currentFileName, loadingFileName, savingFileName, nextFileName,
 * pendingDownloads, downloadCount) and into this service's own status broadcasts. A static
 * registry of maps keyed by file name is how a map reaches the saver and how a loaded map becomes
 * current. While downloadCount is above zero the service holds a foreground notification; when the
 * count returns to zero it saves any unsaved change and leaves the foreground. Receivers are
 * registered in onCreate and removed in onDestroy, which also saves before it drops the map.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are registered with LocalBroadcastManager, which delivers on the main thread, so
 * they share the state fields with the API methods without any locking.
 */
@SuppressWarnings({"WeakerAccess", "RedundantSuppression", "unused"})
public class AudioCacheService extends Service
    implements AudioCacheApi
{
    // Handles the loader's replies. A normal LOADED for the current file makes its map current. A
    // LOADED for the file in loadingFileName is only announced. Replies flagged MERGE_AND_DELETE
    // fold another file's map into the current one. CANCELLED, FILE_NOT_FOUND and ERROR act only
    // when the name matches loadingFileName, so a late reply for a load that was since replaced
    // changes nothing.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            if ("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast.LOADED".equals(event))
            {
                String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // The flag is set by mergeAndDelete() requests and tells those loads apart
                    // from normal ones, which never set loadingFileName to the merged file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The loaded map must already be in the static registry under fileName; if
                        // getCache finds nothing, nothing is merged, deleted or broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap merge = getCache(fileName);
                            if (merge != null) {
                                // The listeners are pointed at this service so that status changes
                                // on the merged map are stamped and broadcast, and its file
                                // deletions are reported.
                                merge.mapListener = mapListener;
                                merge.statusListener = statusListener;
                                if (merge != cacheMap && cacheMap != null) {
                                    // The current entries are merged into the loaded map, and the
                                    // loaded map then replaces cacheMap and is stored under
                                    // currentFileName. The other file's contents therefore now
                                    // live under the current name.
                                    merge.mergeFrom(cacheMap);
                                }
                                cacheMap = merge;
                                putCache(currentFileName, cacheMap);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The delete result is ignored, so the
                                // file is marked not found and dropped from the registry even if
                                // deleting it fails.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Nothing to do with the result
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // The name is recorded in preferences so later mergeAndDelete
                                // calls skip it, and its registry entry is removed so the old name
                                // no longer resolves to the merged map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes hasChanged true, so the merged
                            // contents are written by the next conditional save.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName))
                    {
                        // loadingFileName is still equal to fileName here, so if activateFile
                        // finds no registered map and calls startLoader, that call is skipped and
                        // no reload loop starts; this is why loadingFileName is cleared only
                        // afterwards.
                        activateFile(fileName, true);
                        // Clears a deferred load of this same file so the saver receiver doesn't
                        // load it a second time after the next save.
                        if (fileName.equals(nextFileName))
                            nextFileName = "";
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName))
                    {
                        // Another file than the current one: its map waits in the registry until
                        // selectFile makes it current.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast.CANCELLED".equals(event))
            {
                String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
                // A cancel for a file other than the one being loaded, such as a merge load, is
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(event))
            {
                String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge request is marked not found so it is not retried; a
                // normal load of a missing file is reported as a generic error only when it is the
                // load in progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast.ERROR".equals(event))
            {
                String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without marking the name, so a later
                // mergeAndDelete for the same file tries again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Handles the saver's replies for the file in savingFileName. Each of the three outcomes
    // clears savingFileName and then starts the load deferred in nextFileName, if one is set, so a
    // load waits until the save has finished.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            if ("com.example.Canto.Juriti.Gemedeira.AudioCacheSaver.broadcast.SAVED".equals(event))
            {
                String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Stamping the save time makes hasChanged false until a later status change or
                    // merge moves lastChangedTime past it.
                    lastSavedTime = System.currentTimeMillis();
                    Intent stateIntent = new Intent();
                    stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.SAVED");
                    stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME", fileName);
                    // The SAVED reply is relayed as this service's own SAVED broadcast, carrying
                    // the same file name.
                    broadcastManager.sendBroadcast(stateIntent);
                    savingFileName = "";
                    // The deferred load starts only after savingFileName is cleared; startLoader
                    // also clears nextFileName when it matches, and the assignment below covers
                    // the case where that load was skipped.
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.AudioCacheSaver.broadcast.CANCELLED".equals(event))
            {
                String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.AudioCacheSaver.broadcast.ERROR".equals(event))
            {
                String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }


    // Handles replies from AudioCacheUpdater, which records downloads in a cache file that is not
    // current. A SAVED reply fires the autoplay intent if one came with it and always broadcasts
    // DOWNLOADED. Any of the replies for a URI this service still counts as pending removes it and
    // decrements downloadCount.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            if ("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.broadcast.SAVED".equals(event))
            {
                // KEY carries the source URI, which FileDownloaderReceiver set to fromUri when it
                // forwarded the download to the updater.
                String fromUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // If an autoplay intent was provided, just send it
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only URIs still in pendingDownloads decrement the counter, so a download
                    // counted once in download() is not counted down twice.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set goes back to null when empty; isPending and addPending treat
                            // null as an empty set, and addPending creates a new one.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // The count is clamped at zero so a surplus reply cannot drive it
                        // negative. For example, with one download left, 1 becomes 0, any unsaved
                        // change is saved, and stopForeground(true) also removes the progress
                        // notification.
                        if (--downloadCount <= 0) {
                            downloadCount = 0;
                            if (hasChanged()) {
                                saveIfChanged();
                            }
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.broadcast.CANCELLED".equals(event))
            {
                String fromUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 &&
                        AudioCacheService.this.isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Same countdown as for SAVED, but no DOWNLOADED broadcast is sent for a
                    // cancelled update.
                    if (--downloadCount <= 0) {
                        downloadCount = 0;
                        if (hasChanged()) {
                            saveIfChanged();
                        }
                        stopForeground(true);
                    }
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.broadcast.ERROR".equals(event))
            {
                String fromUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 &&
                        AudioCacheService.this.isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--downloadCount <= 0) {
                        downloadCount = 0;
                        if (hasChanged()) {
                            saveIfChanged();
                        }
                        stopForeground(true);
                    }
                }
            }
        }
    }


    // Handles the downloader's broadcasts. A download is active when it was requested while its
    // cache file was current. Events for other files still update cacheMap when it already holds
    // the URI. A finished download for another file is also forwarded to the updater so it is
    // recorded in that file.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            boolean active;
            String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.AUDIO_CACHE_FILENAME");
            // The AUDIO_CACHE_FILENAME extra is set by download() to currentFileName at request
            // time, so after selectFile switches files, replies for earlier requests arrive as not
            // active.
            if (fileName != null && fileName.equals(currentFileName))
                active = true;
            else
                active = false;
            if ("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.DOWNLOADING".equals(event)) {
                String fromUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI");
                // cacheMap is used without a null check; onDestroy unregisters this receiver
                // before it nulls the map.
                if (fromUri != null && fromUri.length() > 0 &&
                        (active || cacheMap.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH");
                    // Adding the URI to pendingDownloads here lets the later DOWNLOADED, CANCELLED
                    // or ERROR event decide whether to count the download down.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent stateIntent = new Intent();
                    stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.DOWNLOADING");
                    stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", fromUri);
                    stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(stateIntent);
                }
            }
            if ("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.DOWNLOADED".equals(event)) {
                String fromUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH");
                        // Add or replace cache item
                        cacheMap.setAvailable(fromUri, true);
                        // The item is marked available before its status is set to DOWNLOADED, so
                        // a status listener that reads the item sees the file as present.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // If an autoplay intent was provided, just send it
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Active downloads always count down, with the clamp at zero absorbing
                        // extras. For another file's download, only a URI still pending counts,
                        // since only those were counted up or registered by this service.
                        boolean decrement = true; // This item counts toward the download total
                        if (!active && !isPending(fromUri))
                            decrement = false;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            if (--downloadCount <= 0) {
                                downloadCount = 0;
                                if (hasChanged()) {
                                    saveIfChanged();
                                }
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above already handled the URI. In that case
                    // the URI is no longer pending, so the updater's SAVED reply only broadcasts
                    // DOWNLOADED again and doesn't touch the counter.
                    if (!active) {
                        // The download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH");
                        // All of the source file name, URI and target path must be non-empty;
                        // otherwise nothing records the download in the other file.
                        if (fileName != null && fileName.length() > 0 && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.PATH", toPath);
                            // On Android 8 and later a service started this way must call
                            // startForeground shortly after it starts, or the system stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.PROGRESS".equals(event))
            {
                String fromUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (active || cacheMap.hasItem(fromUri)))
                {
                    // Both extras default to 0 when absent.
                    long progress = intent.getLongExtra("com.example.Canto.Juriti.Gemedeira.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.Canto.Juriti.Gemedeira.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH");
                    // Only the last path segment is shown: "/data/audio/song.mp3" gives
                    // "song.mp3". A path without '/' or '\\' is shown whole, and a null path shows
                    // an empty text.
                    String fileFromPath = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0)
                            pos = toPath.lastIndexOf('\\');
                        if (pos >= 0) {
                            fileFromPath = toPath.substring(pos+1);
                        } else {
                            fileFromPath = toPath;
                        }
                    }
                    // The one shared builder is reused, so only the text and progress change
                    // between updates.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileFromPath)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // This is the same id that download() passes to startForeground, so each
                    // update replaces the foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.CANCELLED".equals(event))
            {
                String fromUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (active || cacheMap.hasItem(fromUri)))
                {
                    // Add or replace cache item
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Unlike DOWNLOADED and ERROR, a cancel counts down only when the URI is
                    // pending, even for an active download.
                    boolean decrement = true; // This item counts toward the download total
                    if (!isPending(fromUri)) // the downloader may report one cancel twice
                        decrement = false;
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (decrement) {
                        if (--downloadCount <= 0) {
                            downloadCount = 0;
                            if (hasChanged()) {
                                saveIfChanged();
                            }
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.ERROR".equals(event))
            {
                String fromUri = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (active || cacheMap.hasItem(fromUri)))
                {
                    // Add or replace cache item
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // With a message, the ERROR broadcast carries it in the FILE extra; without
                    // one, broadcastError sends ERROR with an empty FILE.
                    String message = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent stateIntent = new Intent();
                        stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.ERROR");
                        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILE", message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(stateIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Same counting rule as for DOWNLOADED: active downloads always count down,
                    // and other files' downloads only while pending.
                    boolean decrement = true; // This item counts toward the download total
                    if (!active && !isPending(fromUri))
                        decrement = false;
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (decrement) {
                        if (--downloadCount <= 0) {
                            downloadCount = 0;
                            if (hasChanged()) {
                                saveIfChanged();
                            }
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

//---------------------------------------------------------------------
// Static utility
//---------------------------------------------------------------------

    private static Map<String,AudioCacheMap> cacheMaps;      // List of all memory caches

    // AudioCacheMaps are stored here by file name
    public static void putCache(String file, AudioCacheMap cache) {
        // Empty or null names are ignored. A null cache removes the entry, and the map is created
        // on first use, so getCache returns null until something has been put.
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(file, cache);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    // Returns null for an empty or null name, for a registry not yet created, and for a name with
    // no entry.
    public static AudioCacheMap getCache(String file)
    {
        if (file != null && file.length() > 0 && cacheMaps != null) {
             return cacheMaps.get(file);
         } else
             return null;
    }

    // Writes the current map under currentFileName only when a change is newer than the last save.
    // startSaver also does nothing when currentFileName is empty or already being saved.
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    // Sets "notfound_" plus the file name to true in the service's private preferences; apply
    // writes them in the background. mergeAndDelete reads the same key to skip the file.
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

//---------------------------------------------------------------------
// Implementation
//---------------------------------------------------------------------
    private long lastChangedTime; // Last time the cache was modified
    // Both times are System.currentTimeMillis values compared by hasChanged; both start at 0, so a
    // new instance reports no change until a status change or merge stamps lastChangedTime.
    private long lastSavedTime; // Last time the cache was saved to a file

    // An empty name means no file is selected yet; selectFile then merges the in-memory map into
    // the first file chosen.
    private String currentFileName = ""; // Current cache file name
    // This field and loadingFileName start null until onCreate sets them to "" while registering
    // the receivers. Each holds the one file whose save or load is in flight; repeat requests for
    // that file are dropped, and replies for other names are ignored.
    private String savingFileName; // Cache file currently being saved
    private String loadingFileName; // Cache file currently being loaded
    // Once set, this is started as a load when the pending save reports back, or cleared when that
    // file gets loaded or activated first.
    private String nextFileName = ""; // Cache file that will be loaded when savingFileName is finished
    // Null instead of empty: each removal that leaves the set empty sets it back to null.
    private Set<String> pendingDownloads; // URIs of the downloads currently in progress

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
    // Turns the map's file-deletion outcomes into a DELETED broadcast, or into an ERROR broadcast
    // whose message names the path.
    private AudioCacheMap.Listener mapListener =
        new AudioCacheMap.Listener() {
            @Override
            public void onFileDeleted(String fromUri, String toPath, boolean success) {
                if (success)
                    broadcastDeleted(fromUri, toPath);
                else {
                    String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                    broadcastErrorMessage(fromUri, errorMessage);
                }
            }
        };

    // This starts with only the map listener; onCreate attaches statusListener, and replaces the
    // map if it is the EMPTY sentinel.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private AudioCacheApi.Listener listener;
    // Every status change stamps lastChangedTime, which is what makes hasChanged and the
    // conditional saves work. The change is then broadcast with the state's enum name and the URI,
    // and passed on to the optional listener.
    private AudioCacheApi.Listener statusListener = new AudioCacheApi.Listener()
    {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state)
        {
            lastChangedTime = System.currentTimeMillis();
            Intent stateIntent = new Intent();
            stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.STATUS_CHANGE");
            stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.STATUS", state.name());
            stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILE", fromUri);
            AudioCacheService.this.broadcastManager.sendBroadcast(stateIntent);
            if (listener != null)
                listener.onStatusChanged(fromUri, state);
        }
    };

    // Set in onCreate; every broadcast helper and receiver registration depends on it.
    LocalBroadcastManager broadcastManager;

    // Counts accepted download requests that have no final reply yet. The foreground notification
    // lasts while it is above zero, and each decrement is clamped at zero.
    private int downloadCount;
    // Built once on first use and reused for the foreground notification and for every progress
    // update.
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

//---------------------------------------------------------------------
// Internal functions
//---------------------------------------------------------------------

    // Start background service to save the specified cache file
    private void startSaver(String file, AudioCacheMap cache)
    {
        // Both a name and a map are required. A second request for the file already being saved is
        // dropped, not queued, so changes made during that save wait for a later save.
        if (file != null && file.length() > 0 && cache != null)
        {
            if (!file.equals(savingFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver picks the map up from the static registry by file name
                putCache(file, cache);
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME", file);
                savingFileName = file;
                // Started as a foreground service, so on Android 8 and later the saver must
                // promote itself promptly.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // With no registered map, a new empty map becomes current, is registered under the name and is
    // loaded. The merge flag is ignored in that case and the previous map is not carried over.
    // With a registered map, the listeners are moved onto it and, if merge is set and it is a
    // different object, the current entries are merged in first.
    private void activateFile(String file, boolean merge)
    {
        AudioCacheMap newCache = getCache(file);
        if (newCache == null)
        {
            // No cache, initialize a new one
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCache(file, cacheMap);
            // Load the cache contents, if any
            startLoader(file);
        } else
        {
            newCache.mapListener = mapListener;
            newCache.statusListener = statusListener;
            if (merge && cacheMap != null && newCache != cacheMap) {
                // Merge currentMap into newCache
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // The name is switched only after cacheMap, so currentFileName always names the map now in
        // use.
        currentFileName = file;
    }

    private boolean hasChanged() {
        // A strict comparison: a change stamped in the same millisecond as the save counts as
        // saved.
        return lastChangedTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the one onCreate creates on Android 8 and later. Ongoing and
            // alert-once settings keep the frequent progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
			        .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Save the current in-memory cache under the specified file name
    private void saveCache(String fileName) {
        // The current map is saved whatever the name, so a SAVE_CACHE for another file writes the
        // current contents under that name.
        startSaver(fileName, cacheMap);
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that carries no detail.
        intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    // Start background service to load the specified cache file
    final void startLoader(String file)
    {
        // Empty names are ignored, and a load of the file already loading is not started twice.
        // Clearing a matching nextFileName stops the saver receiver from loading it again later.
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME", file);
                loadingFileName = file;
                // Unlike the saver and updater, the loader is started with plain startService.
                startService(intent);
                if (file.equals(nextFileName))
                    nextFileName = "";
            }
        }
    }

    public final void setProgress(String fromUri, int progress) {
        // When cacheMap is null, as after onDestroy, the call is silently dropped; setStatus and
        // setAvailable below do the same.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, state);
        }
    }

    // Sent both for downloads finished under this service and for ones the updater recorded in
    // another cache file.
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.DOWNLOADED");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", fromUri);
        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(stateIntent);
    }

    public final void setAvailable(String fromUri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(fromUri, available);
        }
    }

    // Put a download request on the queue
    // Returns true if the request has been accepted
    // Note that it's possible for a download request to be accepted and still
    // encounter an error when the download attempt is made or if the request is cancelled
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // A URI already in flight is accepted again without a second request. Otherwise the flow
        // is: a cached file that still exists on disk is reported as ALREADY_IN_CACHE and returns
        // true with no download. Otherwise, if CachePolicy allows it, the service goes foreground,
        // queues the item and starts FileDownloader. Anything else returns false.
        if (isPending(fromUri))
            return true; // Consider downloading to be pending if the request has already been received

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // When overwrite is false and the entry is cached but its file is missing, control
            // falls through and the file is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getPath(fromUri);
                File cachedFile = new File(filePath);
                if (cachedFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent stateIntent = new Intent();
                    stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.ALREADY_IN_CACHE");
                    stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", fromUri);
                    stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH", filePath);
                    this.broadcastManager.sendBroadcast(stateIntent);
                    // The autoplay intent fires right away because no download will follow; a
                    // cancelled PendingIntent is ignored.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                    return true;
                }
            }

            if (CachePolicy.isAllowed()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before startForeground, once per accepted request; the receivers
                // bring it back down when a pending URI finishes, fails or is cancelled.
                downloadCount++;

                // Must be followed by stopForeground() when downloadCount returns to zero
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The mkdirs result is not checked; an existing directory is left as it is.
                File parentDir = new File(cacheMap.getDirectory());
                parentDir.mkdirs(); // Ensure the directory exists
                String filePath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY", autoplay);
                // The current cache file name at request time; FileDownloaderReceiver compares it
                // with currentFileName to decide whether the reply is active.
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.OVERWRITE", false);
                // Asks the downloader to refuse responses typed text/html as audio.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.Canto.Juriti.Gemedeira.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // Marking the URI pending makes a repeat request return true at the top, and makes
                // the downloader's final reply count the download down.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.DELETED");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", fromUri);
        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(stateIntent);
    }

    // Merge loads skip the current file and any file already marked not found. They go straight to
    // the loader with MERGE_AND_DELETE set and do not touch loadingFileName, so one can run beside
    // a normal load; its replies are told apart by the flag.
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences pref = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME", fileName);
                intent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Broadcast an error with the provided message
    final void broadcastErrorMessage(String fromUri, String error) {
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.ERROR");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in ERROR_MESSAGE and the URI in FILE.
        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.ERROR_MESSAGE", error);
        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(stateIntent);
    }

    public final void selectFile(String fileName) {
        // Selecting the current file does nothing. The first selection merges the in-memory map
        // into the chosen file. Any later switch first registers and saves the current map under
        // its old name, then activates the new file without merging. For example, going from "a"
        // to "b" saves "a", then makes "b"'s registered map current or, if none exists, starts
        // loading "b" into a new map.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // No current file yet: merge the current cache into the selected one
                if (currentFileName == null || currentFileName.length() <= 0) {
                    activateFile(fileName, true);
                    return;
                }
                // Save the current cache before switching
                putCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // When cacheMap is null, as after onDestroy, the old map is neither registered nor
            // saved before the switch.
            activateFile(fileName, false);
        }
    }

    final boolean isPending(String fromUri) {
        // A null set or a null URI counts as not pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

//---------------------------------------------------------------------
// API implementation
//---------------------------------------------------------------------

    public final CacheItem getItem(String fromUri) {
        // With no current map, an empty CacheItem is returned instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    // Check to see if the specified fromUri is in the cache
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    // Check to see if the specified fromUri is cached
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    // Returns an empty path, not null, when there is no current map.
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final boolean enqueueCacheItem(String fromUri) {
        // Queues a download without overwrite or autoplay; the result has the same meaning as
        // download().
        return download(fromUri, false, false, null);
    }

    // Cancel a queued or running download
    public final void cancelAddCacheItem(String fromUri)
    {
        // A cancel request is sent only for items still QUEUED or DOWNLOADING. Any resulting reply
        // arrives as a FileDownloader broadcast, and FileDownloaderReceiver then updates the
        // status and the download count.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.Canto.Juriti.Gemedeira.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCacheItem(String fromUri) {
        // Returns true for any cached URI while CachePolicy allows it, even when the path is
        // empty, the file is already gone or the later delete fails; the outcome of the delete is
        // reported by broadcast.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && CachePolicy.isAllowed()) {
            if (cacheMap.isCached(fromUri)) {
                final String filePath = cacheMap.getPath(fromUri);
                if (filePath != null
                        && filePath.length() > 0) {
                    File cachedFile = new File(filePath);
                    if (cachedFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // Keep the cache item, only mark it as unavailable
                                    cacheMap.setAvailable(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    broadcastErrorMessage(fromUri, errorMessage);
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        // Keep the cache item, only mark it as unavailable
                        cacheMap.setAvailable(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder around this service, so clients call the API methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Return true if we want to onRebind to be called the next time a client binds
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered below and before any broadcast is sent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; the channel is low importance, hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The EMPTY sentinel is replaced with a real map, and statusListener is attached so status
        // changes stamp lastChangedTime and are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Listen for events from the FileDownloader while active
        if (downloaderReceiver == null) {
            // Each receiver is registered only if it does not exist yet. Each filter includes
            // CATEGORY_DEFAULT, the same category this service puts on its own broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            // Listen for events from the AudioCacheSaver
            IntentFilter intentFilter = new IntentFilter("com.example.Canto.Juriti.Gemedeira.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                this.broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the saving and loading names with the registrations means no reply is
                // expected for a file before this instance asks for one.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                this.broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    public @Override int onStartCommand(Intent intent, int flags, int startId)
    {
        // START only makes sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFileName when no name is given; SAVE_CACHE can be limited to unsaved changes.
        // DOWNLOAD and DELETE read their own action and extra keys. SET_ITEM is accepted and
        // ignored.
        String action = intent.getAction();
        if (action.equals("com.example.Canto.Juriti.Gemedeira.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.example.Canto.Juriti.Gemedeira.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName; // Save the current cache file
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, nothing is written unless a change is newer than the last
            // save.
            if (onlyIfChanged) {
                if (hasChanged())
                    saveCache(fileName);
            } else {
                // Save the specified cache file, whether or not it has changed
                saveCache(fileName);
            }
        } else if (action.equals("com.example.Canto.Juriti.Gemedeira.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName; // Load the current cache file
            }
            startLoader(fileName);
        } else if (action.equals("com.example.Canto.Juriti.Gemedeira.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.dev.Canto.Juriti.Gemedeira.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.dev.Canto.Juriti.Gemedeira.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.FROM_URI");
                deleteCacheItem(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Unregistering every receiver first ensures no broadcast handler runs on cacheMap after
        // it is set to null below.
        if (downloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // These names are cleared because no reply can reach this instance once the receivers
            // are gone.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must run while cacheMap is still set; since the saver receiver was just
        // removed, its reply is not received here.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are detached to stop it calling into the destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() 
    {
        super.onLowMemory();
    }
    

//---------------------------------------------------------------------
// Broadcast status
//---------------------------------------------------------------------

    final void broadcastCancelled(String fileName) {
        // Used for both the loader's and the saver's cancels; FILENAME tells listeners which
        // file's operation stopped.
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.CANCELLED");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(stateIntent);
    }

    final void broadcastLoaded(String fileName) {
        // Sent after a normal load and after a merge; for a merge, FILENAME names the merged and
        // deleted file, not the current one.
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.example.Canto.Juriti.Gemedeira.AudioCache.broadcast.LOADED");
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(stateIntent);
    }
}
