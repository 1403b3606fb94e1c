/*
 * Works on the IntentService's worker thread, one intent at a time. onHandleIntent maps the
 * RINGTONE_TYPE extra to a public directory name and a MediaStore flag column, then has addSound
 * give a content URI for a copy of the AUDIO_ITEM track. It then makes that URI the default sound
 * for the type through RingtoneManager. Any IOException or RuntimeException on the way, including
 * an unknown type or a missing track, is logged and turns the result into an ERROR broadcast
 * instead of RINGTONE_SET. Both go out through LocalBroadcastManager, so only receivers in this
 * app get them, and they carry no extras.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound: copies it (an asset
 * under the playlist's folder, or a file or URL) to the public Ringtones, Notifications or Alarms
 * directory, adds the copy to the MediaStore and makes it the default sound of that type. Reports
 * with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action below starts with this prefix.
     */
    private static final String PREFIX = "com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless every step up to and including setActualDefaultRingtoneUri succeeds.
        boolean set = false;
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing extra gives 0, which matches none of the three RingtoneManager types and so
        // ends in the default branch.
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, 0);
        try {
            String directoryName;
            String flagColumn;
            // Each type chooses both the directory the copy goes into and the column that flags
            // it; for example, TYPE_ALARM gives the Alarms directory and IS_ALARM.
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    directoryName = Environment.DIRECTORY_RINGTONES;
                    flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                    flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directoryName = Environment.DIRECTORY_ALARMS;
                    flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            if (audioItem == null)
                throw new IllegalArgumentException("No track");
            Uri soundUri = addSound(audioItem, intent.getStringExtra(AUDIO_FOLDER), directoryName, flagColumn);
            // If the system refuses this call, for example with a SecurityException, that is a
            // RuntimeException and ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            set = true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound type " + ringtoneType, e);
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Puts a copy of the track in the public directory of the given name, marked in the MediaStore as
     * a sound of the type flagColumn names, and returns its content URI. A copy that is already there
     * is only marked. Since Android 10 the MediaStore makes the file and the track is written through
     * it; before, the file is written and added by its path.
     */
    private Uri addSound(AudioItem audioItem, String folder, String directoryName, String flagColumn) throws IOException {
        // The copy is named after the last path segment of the track's uri; for example,
        // "songs/bell.mp3" becomes "bell.mp3" in the chosen directory.
        String name = new File(audioItem.uri).getName();
        File copy = new File(Environment.getExternalStoragePublicDirectory(directoryName), name);
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        ContentResolver resolver = getContentResolver();
        Uri tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(flagColumn, true);
        Uri soundUri = null;
        // Looks for an existing copy. On Android 10 and later it matches by relative path, such as
        // "Ringtones/", together with display name; before that it matches by the absolute path in
        // the DATA column.
        Cursor cursor = scoped
                ? resolver.query(tableUri, new String[] {BaseColumns._ID}, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {directoryName + "/", name}, null)
                : resolver.query(tableUri, new String[] {BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                        new String[] {copy.getAbsolutePath()}, null);
        // A null cursor counts as no existing copy.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    soundUri = ContentUris.withAppendedId(tableUri, cursor.getLong(0));
            } finally {
                cursor.close();
            }
        }
        // At this point values holds only the flag column, so an existing entry is re-flagged and
        // nothing else about it changes.
        if (soundUri != null) {
            resolver.update(soundUri, values, null, null);
            return soundUri;
        }
        // Takes the lowercased text after the last dot; for example, "Bell.MP3" gives "mp3", which
        // looks up "audio/mpeg". A name without a dot looks up the whole name, and an unknown type
        // leaves the MIME column out.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : name);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // An asset is opened as "folder/uri", or at the asset root when folder is null or empty.
        // Otherwise the track is read from its URL or opened as a local file path.
        InputStream in = audioItem.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri)
                : audioItem.hasUrl() ? new URL(audioItem.uri).openStream() : new FileInputStream(audioItem.uri);
        try {
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
                // The pending flag hides the entry from other apps until the copy is written, and
                // it is cleared afterwards.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                soundUri = resolver.insert(tableUri, values);
                if (soundUri == null)
                    throw new IOException("The MediaStore refused " + name);
                try (OutputStream out = resolver.openOutputStream(soundUri)) {
                    copyStream(in, out);
                } catch (IOException e) {
                    // Removing the half-written entry means a later attempt does not find it
                    // through the query above and only re-flag it.
                    resolver.delete(soundUri, null, null);
                    throw e;
                }
                // values is cleared so that this update changes IS_PENDING alone.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(soundUri, values, null, null);
            } else {
                File directory = copy.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("Unable to create " + directory);
                try (OutputStream out = new FileOutputStream(copy)) {
                    copyStream(in, out);
                } catch (IOException e) {
                    copy.delete();
                    throw e;
                }
                // Before Android 10 the entry is added only after the file is fully written, and
                // it points at the file by its path.
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                soundUri = resolver.insert(tableUri, values);
                if (soundUri == null)
                    throw new IOException("The MediaStore refused " + copy);
            }
        } finally {
            // Closes the source on every path, including the throws above.
            in.close();
        }
        return soundUri;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read returns -1; the caller closes both streams.
        for (int count; (count = in.read(buffer)) != -1; )
            out.write(buffer, 0, count);
    }
}
