package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads a cache file (an app-private file, by name) into an AudioCacheMap, registers the map with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and
 * the MERGE_AND_DELETE flag of the request.
 * The file is a JSON object from URI to {downloaded, filePath, state, progress} (see AudioCacheSaver).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.Canto.Juriti.Gemedeira.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheService.putCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.example.Canto.Juriti.Gemedeira.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.FILENAME", fileName);
        resultIntent.putExtra("com.example.Canto.Juriti.Gemedeira.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /** Reads the named cache file into a new map; FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Playlist.readAll(context.openFileInput(fileName)), "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.downloaded = entry.optBoolean("downloaded");
            item.filePath = entry.optString("filePath");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.progress = entry.optInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
