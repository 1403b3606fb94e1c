/*
 * Drives AudioService under Robolectric with start intents built from its own action getters, and
 * checks the local broadcasts it sends. Each broadcast is recorded as its action suffix plus, when
 * present, its STATE or NOW_PLAYING_TEXT extra. setUp makes every media source report a 1000 ms
 * length, creates and binds the service, gets the service object through the binder's serviceRef,
 * and gives it a playlist built from the Audio209474 resource arrays. send clears the recorded
 * events, delivers one intent, idles the main looper and returns the events as a string, so each
 * assertion covers only what that one intent produced.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.example.dev.Canto.Juriti.Gemedeira.";
    /**
     * Readable form of each broadcast, e.g. "STATE_CHANGED Playing".
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Stands in for the device's media: every track lasts 1 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring((P + "broadcast.").length());
                // STATE is checked first, so a broadcast carrying both extras shows only its
                // state.
                if (intent.hasExtra(P + "extra.STATE")) {
                    name += " " + intent.getStringExtra(P + "extra.STATE");
                } else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                    name += " " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                events.add(name);
            }
        }, filter);
        // Bound as Audio209474 binds it, and handed the list built from the shipped arrays.
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create().bind();
        // onBind is called again with the start intent to reach the binder's serviceRef and so the
        // service object.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio209474/playlist_685652_633959_209474";
        playlist = builder.fromResources(context, R.array.Audio209474_track_files, R.array.Audio209474_track_titles,
                R.array.Audio209474_track_descriptions, R.array.Audio209474_track_types).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private String send(String action, int trackIndex) {
        events.clear();
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // A negative index leaves the TRACK_INDEX extra off.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Every call uses start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Idling delivers the broadcasts the service posted before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void playPauseResumeNextPreviousStop() {
        // Playing index 1, titled Trill in the shipped arrays, gives these four broadcasts in this
        // order.
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Trill, TRACK_CHANGED, STATE_CHANGED Playing]",
                send(service.getPlayAction(), 1));
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        assertEquals("[STATE_CHANGED Paused, POSITION_CHANGED]", send(service.getPauseAction(), -1));
        // Play while paused resumes: only a state change, with no new prepare or track change.
        assertEquals("[STATE_CHANGED Playing]", send(service.getPlayAction(), 1));

        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Whistle, TRACK_CHANGED, STATE_CHANGED Playing]",
                send(service.getNextAction(), -1));
        assertEquals("Whistle", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Trill", service.getNowPlayingText());
        // Previous from Whistle goes back to index 1.
        assertEquals(1, playlist.getCurrentIndex());

        // Stop clears the now-playing text and leaves the player unprepared.
        assertEquals("[STATE_CHANGED Stopped, NOW_PLAYING_TEXT_CHANGED ]", send(service.getStopAction(), -1));
        assertTrue(service.isStopped() && !service.isPrepared());
    }

    /** Plays track index to its end and returns the titles the service went on to. */
    private String playToEnd(int index, int tracks) {
        send(service.getPlayAction(), index);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            // 1100 ms is just past the 1000 ms each track lasts, so each step crosses exactly one
            // track end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            titles.add(service.isStopped() ? "stopped" : service.getCurrentItem().title);
        }
        return titles.toString();
    }

    @Test
    public void endOfTrackPlaysTheNextAndStopsAfterTheLast() {
        // From index 1, the first end moves to Whistle and the second stops, since Whistle (index
        // 2) is the last track.
        assertEquals("[Whistle, stopped]", playToEnd(1, 2));
    }

    @Test
    public void missingTrackGivesError() {
        // A folder that does not exist makes the track unavailable, so play ends in Stopped
        // followed by ERROR.
        playlist.folder = "nowhere";
        assertEquals("[STATE_CHANGED Stopped, ERROR]", send(service.getPlayAction(), 0));
    }

    @Test
    public void playWaitsForTheListItsLoadIntentLoads() {
        service.setPlaylist(null);
        Intent load = Audio209474_PlaylistManager.createLoadIntent(service, "p.json");
        // With no playlist set, the play carries a PendingIntent for the load request; the service
        // is expected to send that load and hold the play.
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2).putExtra(
                P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        assertTrue(load.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        // Calling the static onPlaylistLoaded completes the load, and the held play of index 2
        // then starts Whistle.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Whistle", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
