/*
 * Drives SetRingtoneService under Robolectric and checks three things it produces: the single
 * local broadcast it sends, the system sound setting it writes, and the rows it leaves in the
 * media store. A receiver registered before each test records the broadcast actions. setSound
 * starts the service and waits until an action arrives. The test sets one asset twice, then tries
 * a missing asset and an unknown type.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio209474/playlist_685652_633959_209474";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers by posting to the main looper, so actions reach the list
        // only when that looper is idled.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as Audio209474.setRingtone does and returns the action it broadcast. */
    private String setSound(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.RINGTONE_TYPE", type);
        // Creates the service and delivers one start with flags 0 and start id 1; the broadcast
        // may come later, hence the wait below.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to 30 seconds, idling the main looper each round so queued broadcasts are
        // delivered, and stops once anything arrives.
        for (long end = System.currentTimeMillis() + 30000; broadcasts.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one action is required, so a timeout or a second broadcast fails here.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(FOLDER + "/" + name)) {
            // Sizes the buffer from available() and requires one read to fill it, so the asset is
            // returned whole or the test fails.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    private Cursor sounds() {
        // Column order fixes indices 0, 1 and 2 as title, notification flag and relative path for
        // the checks below.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
    }

    private String setting(String name) {
        return Settings.System.getString(context.getContentResolver(), name);
    }

    @Test
    public void reusesTheCopyOfATrackSetAgainAndReportsMissingTrackOrBadType() throws Exception {
        AudioItem chirp = new AudioItem("Chirp", "", "chirp.wav", AudioItem.Type.ASSET);
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound(chirp, RingtoneManager.TYPE_NOTIFICATION));
        String sound = setting(Settings.System.NOTIFICATION_SOUND);
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(sound))) {
            byte[] bytes = new byte[8192];
            // Compares a single read of at most 8192 bytes, which matches only when the copy fits
            // in that read and equals the asset.
            assertArrayEquals(asset("chirp.wav"), Arrays.copyOf(bytes, in.read(bytes)));
        }
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound(chirp, RingtoneManager.TYPE_NOTIFICATION));
        // An unchanged URI after the second set shows the earlier copy was reused rather than a
        // new one made.
        assertEquals(sound, setting(Settings.System.NOTIFICATION_SOUND));

        AudioItem missing = new AudioItem("Gone", "", "gone.wav", AudioItem.Type.ASSET);
        assertEquals(SetRingtoneService.ERROR, setSound(missing, RingtoneManager.TYPE_ALARM));
        // Type 99 is not a RingtoneManager type.
        assertEquals(SetRingtoneService.ERROR, setSound(chirp, 99));
        // Neither failed call may write the alarm setting, so the setting stays null.
        assertNull(setting(Settings.System.ALARM_ALERT));
        try (Cursor cursor = sounds()) {
            // One row shows that the repeat and both failures added nothing; it is flagged as a
            // notification and stored under Notifications/.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Chirp", cursor.getString(0));
            assertEquals(1, cursor.getInt(1));
            assertEquals("Notifications/", cursor.getString(2));
        }
    }
}
