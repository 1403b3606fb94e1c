/*
 * Saves one in-memory audio cache map to its app-private file in the background and tells local
 * listeners the outcome. onStartCommand puts the service in the foreground before the base class
 * queues the intent for the worker thread. onHandleIntent then looks up the map by the FILENAME
 * extra, writes it through write and broadcasts SAVED or ERROR. onDestroy leaves the foreground.
 * write is static and synchronized on the class, so two write calls never run at the same time,
 * whether they come from this service or from AudioCacheUpdater.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under a file name (AudioCacheService.getCache) to that app-private
 * file and broadcasts SAVED or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start request. The notification id is the same every time, so repeated
        // starts keep one notification.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is kept when no map is registered under the name or when write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // Listeners learn the outcome from the action's suffix and which cache it concerns from
        // the FILENAME extra.
        Intent resultIntent = new Intent("com.example.Canto.Juriti.Gemedeira.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes map to the named file as a JSON object from URI to {downloaded, filePath, state,
     * progress}.
     */
    static synchronized void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("downloaded", item.downloaded);
            itemJson.put("filePath", item.filePath);
            // The state is stored by its enum name, which AudioCacheLoader.read turns back with
            // valueOf, so renaming a constant would make older files fail to load with ERROR.
            itemJson.put("state", item.state.name());
            itemJson.put("progress", item.progress);
            json.put(entry.getKey(), itemJson);
        }
        // MODE_PRIVATE replaces the file's contents instead of appending, so after a successful
        // call the file holds exactly the map's entries as of this call.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** The notification of a foreground service that saves a cache file. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
