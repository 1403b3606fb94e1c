/*
 * Robolectric tests drive the Audio209474 and Audio209473 playlist managers, both IntentServices,
 * with start commands and check the local broadcasts and statuses that expanding, saving, loading,
 * failing and cancelling produce. start() builds action and extra names from an app prefix and a
 * screen name. It registers one receiver that records each broadcast as "NAME STATUS;" and counts
 * it, then creates the service. send() feeds intents through startCommand and idles the main
 * looper until the expected number of broadcasts arrive or 20 seconds pass. The managers keep the
 * current playlist in static state, which tests set and read directly; an AudioService may be
 * given the seed list so a test can check it ends up holding the expanded one.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Application prefixes of the two managers; action names under them also carry the screen
     * name, extra names do not.
     */
    private static final String P74 = "com.example.dev.Canto.Juriti.Gemedeira.";
    private static final String P73 = "com.example.app.Canto.Juriti.Gemedeira.";
    /**
     * File the expand step saves to and the later load reads back from the app's private files.
     */
    private static final String FILE = "Audio209474_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age a
     * loaded file may have.
     */
    private static final long DAY = 86400000L;
    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    /**
     * Written by the receiver on the main looper and read by send(), which resets both before each
     * batch.
     */
    private final StringBuilder received = new StringBuilder();
    private int count;
    private ServiceController<? extends Service> controller;
    private ServiceController<AudioService> player;
    private String prefix;
    private String extras;

    private void start(Class<? extends IntentService> managerClass, String appPrefix, String screen) {
        // For the 209474 manager, the LOAD action becomes the P74 prefix followed by
        // "Audio209474.PlaylistManager.action.LOAD", and the filename extra becomes the P74 prefix
        // followed by "PlaylistManager.extra.FILENAME".
        prefix = appPrefix + screen + ".PlaylistManager.";
        extras = appPrefix + "PlaylistManager.extra.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Cuts the prefix and "broadcast." off the action, so a save broadcast is recorded
                // as PLAYLIST_SAVED, followed by its STATUS extra if present.
                received.append(intent.getAction().substring(prefix.length() + "broadcast.".length()));
                if (intent.hasExtra(extras + "STATUS")) {
                    received.append(' ').append(intent.getStringExtra(extras + "STATUS"));
                }
                received.append(';');
                count++;
            }
        }, filter);
        // Only created here; each intent reaches it later through its own start command.
        controller = Robolectric.buildService(managerClass).create();
    }

    @After
    public void tearDown() {
        // Both services are destroyed so nothing started in one test carries into the next.
        controller.destroy();
        if (player != null)
            player.destroy();
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(extras + "FILENAME", filename);
    }

    private Intent expandIntent() {
        Intent intent = intent("EXPAND", FILE);
        intent.putExtra(extras + "FILES_RES_ID", R.array.Audio209474_track_files);
        intent.putExtra(extras + "TITLES_RES_ID", R.array.Audio209474_track_titles);
        intent.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio209474_track_descriptions);
        intent.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio209474_track_types);
        intent.putExtra(extras + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(extras + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Sends the intents as startService does; waits for the broadcasts. */
    private String send(int broadcasts, Intent... intents) throws InterruptedException {
        received.setLength(0);
        count = 0;
        for (Intent intent : intents) {
            // Each intent goes through onStartCommand; an IntentService hands it to its worker
            // thread, so broadcasts come later and send() must wait for them.
            controller.withIntent(intent).startCommand(0, 1);
        }
        long end = System.currentTimeMillis() + 20000;
        // Local broadcasts are delivered on the main looper, so it is idled between short sleeps;
        // if fewer broadcasts come before the 20-second limit, the returned string shows which
        // ones did arrive.
        while (count < broadcasts && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.toString();
    }

    /** A running AudioService on the given list, as the screen hands it its list. */
    private void playerOn(Playlist playlist) {
        player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(playlist);
    }

    /** The empty list Audio209474 seeds the manager with before expanding. */
    private Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // Name and owner match the list Audio209474 builds, so the manager expands a list like the
        // one the screen hands it.
        builder.name = "Audio209474/playlist_685652_633959_209474";
        builder.ownerClassName = "Audio209474";
        return builder.build();
    }

    @Test
    public void audio209474ManagerExpandsSavesAndLoads() throws Exception {
        start(Audio209474_PlaylistManager.class, P74, "Audio209474");
        Audio209474_PlaylistManager.setCurrentPlaylist(seed());
        playerOn(Audio209474_PlaylistManager.getCurrentPlaylist());
        // With SAVE_AFTER_EXPANDING set, one EXPAND intent must give two broadcasts in this order.
        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", send(2, expandIntent()));
        Playlist expanded = Audio209474_PlaylistManager.getCurrentPlaylist();
        // The manager must put the expanded list into the running player, not only into its own
        // static field.
        assertSame(expanded, player.get().getPlaylist());
        // The resource arrays hold three tracks, and the second one is titled Trill.
        assertEquals(3, expanded.size());
        assertEquals("Trill", expanded.getItem(1).title);
        assertEquals(PlaylistStatus.SAVED, Audio209474_PlaylistManager.readStatus(context));
        assertFalse(Audio209474_PlaylistManager.isSavingOrExpanding(context));

        // The static list is cleared so the playlist that follows can only come from the saved
        // file; written moments earlier, the file is within a day and so reads as FRESH.
        Audio209474_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED;", send(1, loadIntent(FILE, DAY)));
        assertTrue(Audio209474_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio209474_PlaylistManager.readStatus(context));
    }

    @Test
    public void audio209474ManagerReportsWhyNothingLoaded() throws Exception {
        start(Audio209474_PlaylistManager.class, P74, "Audio209474");
        // A file that does not exist gives NOT_FOUND as the broadcast's status and as the stored
        // status.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", send(1, loadIntent("missing.json", DAY)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio209474_PlaylistManager.readStatus(context));
        // The saved file is backdated two days, past the one-day limit, so loading it must report
        // STALE.
        new Playlist.PlaylistLoader(seed()).save(context, FILE);
        File file = context.getFileStreamPath(FILE);
        long now = System.currentTimeMillis();
        file.setLastModified(now - 2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE;", send(1, loadIntent(FILE, DAY)));
        // A time in the future is no proof of freshness either.
        file.setLastModified(now + 3600000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE;", send(1, loadIntent(FILE, DAY)));
        // An empty filename is reported as an ERROR broadcast with ERROR_LOADING instead of
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING;", send(1, loadIntent("", DAY)));
    }

    @Test
    public void audio209474ManagerCancelsExpanding() throws Exception {
        start(Audio209474_PlaylistManager.class, P74, "Audio209474");
        Audio209474_PlaylistManager.setCurrentPlaylist(seed());
        // Hold the worker so that CANCEL arrives while EXPAND waits in its queue.
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        final CountDownLatch release = new CountDownLatch(1);
        Handler worker = new Handler((Looper) looperField.get(controller.get()));
        worker.post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        controller.withIntent(expandIntent()).startCommand(0, 1);
        // CANCEL goes in with a second start id and no filename while the worker is still blocked.
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        final CountDownLatch finished = new CountDownLatch(1);
        // Posted after both commands, so its countdown shows the worker has handled every message
        // queued before it.
        worker.post(finished::countDown);
        release.countDown();
        assertTrue(finished.await(20, java.util.concurrent.TimeUnit.SECONDS));
        // No intent is sent here; send() only waits for the broadcast the cancelled expansion
        // produced.
        assertEquals("ERROR CANCELLED_EXPANDING;", send(1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio209474_PlaylistManager.readStatus(context));
    }

    @Test
    public void audio209473ManagerExpandsSavesAndLoads() throws Exception {
        start(Audio209473_PlaylistManager.class, P73, "Audio209473");
        Audio209473_PlaylistManager.setCurrentPlaylist(seed());
        playerOn(Audio209473_PlaylistManager.getCurrentPlaylist());
        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", send(2, expandIntent()));
        Playlist expanded = Audio209473_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, player.get().getPlaylist());
        Audio209473_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED;", send(1, loadIntent(FILE, DAY)));
        assertTrue(Audio209473_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
        // This manager exposes the stored status as getStatus.
        assertEquals(PlaylistStatus.FRESH, Audio209473_PlaylistManager.getStatus(context));
    }
}
