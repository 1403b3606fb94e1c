package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item KEY gets the
 * file PATH, is marked available and DOWNLOADED, and the file is saved. The map registered under
 * the file name is used when there is one, otherwise the file is read (or started empty).
 * Broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.KEY");
        String path = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.PATH");
        String result = "ERROR";
        if ("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setAvailable(key, true);
                map.getItem(key).filePath = path;
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.example.Canto.Juriti.Gemedeira.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.KEY", key);
        resultIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.PATH", path);
        resultIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY", false));
        resultIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.example.Canto.Juriti.Gemedeira.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
