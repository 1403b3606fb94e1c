/*
 * Robolectric tests that drive the Audio209474 screen through its views, menus and context menus,
 * and check what reaches the AudioService and AudioCacheService behind it. Before each test, both
 * services are created directly and registered as the answer to the screen's bind intents, so the
 * test holds the same instances the screen talks to. Started-service intents are not run by
 * Robolectric, so pump() delivers them by hand and drains the main looper between deliveries. Each
 * test must call open() before anything else, because stopAll() tears down the controller that
 * open() sets.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio209474Test {
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio209474> controller;
    private Audio209474 activity;
    private int startId;
    private Intent start;
    private Intent cacheIntent;

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 90000 ms duration and no preparation delay. That is why the
        // seek bar's max is 90000 and the total time reads "1:30": 90000 ms is 90 s, which is 1
        // min 30 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The services are built here rather than by a bind, so their state stays readable through
        // the audio and cache fields.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        start = new Intent("com.example.dev.Canto.Juriti.Gemedeira.audio.action.START", null, app, AudioService.class);
        // A bindService call with this intent is answered with audio's binder, so the screen ends
        // up bound to the instance the test inspects.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        cacheIntent = new Intent(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
    }

    /** Ends the screen and the services, whose receivers would otherwise outlive the test. */
    @After
    public void stopAll() {
        // This throws if a test never called open(). Destroying the services runs their teardown,
        // and the final pump() delivers any intent that teardown queued.
        controller.pause().stop().destroy();
        audio.onDestroy();
        cache.onDestroy();
        pump();
    }

    private void open(Intent intent) {
        // setup() runs create, start, postCreate and resume and makes the window visible, so the
        // screen is bound and drawn before the test acts.
        controller = Robolectric.buildActivity(Audio209474.class, intent).setup();
        activity = controller.get();
        pump();
    }

    /**
     * Runs the started services as Android would, then the main looper, until nothing is left.
     * Robolectric lists bound intents with the started ones; binding does not start a service.
     */
    private void pump() {
        // Idling first runs any posted work that starts services, so those intents are queued
        // before the loop drains them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once nothing new
        // has been started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Downloads are not run here: no test needs the network.
            if (intent.filterEquals(start) || intent.filterEquals(cacheIntent) || name.endsWith("FileDownloader"))
                continue;
            // A single counter serves every service, so each onStartCommand call gets an id no
            // earlier call used.
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, ++startId);
            else if (name.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(intent, 0, ++startId);
            else
                startOther(name, intent);
            // Work a service posts can start further services, so the looper is idled before the
            // next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void startOther(String name, Intent intent) {
        try {
            // A new instance is built and created for each intent of any other service. A
            // component class that cannot be loaded fails the test.
            Service service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Measuring and laying out at 480x800 makes the RecyclerView bind its rows; without it
     * getChildCount() would be 0. The tests rely on every track's row fitting in these 800 pixels.
     */
    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String[] titles() {
        // The resource array that both the screen's rows and the service's playlist are checked
        // against.
        return app.getResources().getStringArray(R.array.Audio209474_track_titles);
    }

    @Test
    public void opensWithPlaylistFromArrays() {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        RecyclerView recycler = list();
        String[] titles = titles();
        // Each row should show its title in array order, no track is current yet, and the service
        // holds a playlist of the same length.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(audio.getPlaylist() != null && audio.getPlaylist().size() == titles.length);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    @Test
    public void tapPlaysTrackAndButtonsDriveService() {
        open(new Intent(Intent.ACTION_MAIN));
        list().getChildAt(1).performClick();
        pump();
        String[] titles = titles();
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        assertTrue(list().getChildAt(1).isActivated());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // The listener is called directly, with fromUser true, as a drag would. 65000 ms should
        // become position 65 s, shown as "1:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        pump();
        assertEquals(65, audio.getCurrentPosition() / 1000);
        assertEquals("1:05", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        // From track 1, next gives track 2, and two prevs then return to track 0.
        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titles[0], audio.getCurrentItem().title);
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        // Stopping resets the current time to the start, shown as "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Builds the row's context menu as a long press would and returns its first item in the given
     * group. It returns null when the menu has no such item, which tests use to show an item is
     * hidden in some state.
     */
    private MenuItem contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void select(int row, int group) {
        // onContextItemSelected must return true, meaning the screen handled the item.
        assertTrue(activity.onContextItemSelected(contextItem(row, group)));
        pump();
    }

    /** Waits for work on other threads (tasks, IntentServices), running the main looper meanwhile. */
    private void await(BooleanSupplier done) {
        // The 30-second limit is wall-clock time. Between checks, the thread parks 10 ms so other
        // threads can progress, and pump() runs what they post.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            LockSupport.parkNanos(10000000);
            pump();
        }
    }

    private String prefs(String key) {
        // The preferences file where the screen's shuffle and repeat modes are expected to be
        // stored. It gives null for a key that was never written.
        return app.getSharedPreferences("com.example.dev.Canto.Juriti.Gemedeira.AudioActivity", 0).getString(key, null);
    }

    private String share() {
        // getNextStartedActivity removes the share intent it returns, so each call reads the text
        // of its own share.
        shadowOf(activity).clickMenuItem(R.id.share);
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listeningTextNamesTitleWithTagsOrNowPlaying() {
        open(new Intent(Intent.ACTION_MAIN));
        select(0, 14);
        assertEquals("Listening to Chirp", share());
        click(R.id.stop);
        // The adapter's item is changed in place, and the share text is read again after each
        // change. With album A and year 1999 the suffix is "(A, 1999)"; once artist B is set, it
        // becomes "(A, B, 1999)", with the artist between album and year.
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        item.album = "A";
        item.year = "1999";
        assertEquals("Listening to Chirp (A, 1999)", share());
        item.artist = "B";
        assertEquals("Listening to Chirp (A, B, 1999)", share());
    }

    @Test
    public void pausedTimeBlinksUntilPlayingAgain() {
        open(new Intent(Intent.ACTION_MAIN));
        select(0, 14);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // After a pause the time hides at once, then toggles every 500 ms: visible at 500 ms and
        // hidden again at 1000 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        // After play, the time is visible at 1.5 s, a point where a 500 ms blink would have hidden
        // it again, so the blinking has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void autoPlayTrackOfIntentPlaysOnce() {
        open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertEquals(titles()[2], audio.getCurrentItem().title);
        click(R.id.stop);
        // The same activity is restarted after stop, and the service stays Stopped, so the
        // AutoPlayTrack extra is acted on only once.
        controller.pause().stop().restart().resume();
        pump();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
    }

    @Test
    public void playerErrorShowsInTitle() {
        // Every asset file descriptor maps to the key "asset track", so the exception below
        // reaches whichever asset track is played. The error's toString() is expected to become
        // the shown title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset track"), new IOException("unreadable"));
        open(new Intent(Intent.ACTION_MAIN));
        select(1, 14);
        assertEquals("java.io.IOException: unreadable", text(R.id.track_title));
    }

    @Test
    public void modeButtonsAndMenuChangeAndPersistModes() {
        open(new Intent(Intent.ACTION_MAIN));
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The colour filter is captured before any click, so later checks can tell the on and off
        // tints apart.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The new mode is saved by its enum name and also reaches the service's playlist.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // One click from the starting repeat mode gives ONE_TRACK, with the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // Choosing the menu items saves and applies both modes. The shuffle tint goes back to its
        // captured off value, while repeat keeps a tint other than off.
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(off, shuffle.getColorFilter());
        assertNotEquals(off, repeat.getColorFilter());
    }

    private Dialog awaitTrackInfo() {
        // The tags or status page are read off the main thread, so this waits for a support
        // AlertDialog to be shown.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTagsOrNoInfo() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        // Tags are registered under the same key the transform yields. No album is given, so the
        // album heading should be hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Juriti");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset track"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open(new Intent(Intent.ACTION_MAIN));
        select(1, 6);
        Dialog dialog = awaitTrackInfo();
        assertEquals(titles()[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Juriti", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        dialog.dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it (Android does each time).
        activity.removeDialog(2);

        // With the tags cleared, row 0 has none. Its title gets the no-info line after a blank
        // line, artist and year are hidden, and the description comes from the matching
        // descriptions array entry.
        ShadowMediaMetadataRetriever.reset();

        select(0, 6);
        dialog = awaitTrackInfo();
        assertEquals(titles()[0] + "\n\n" + app.getString(R.string.track_has_no_info),
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        assertEquals(app.getResources().getStringArray(R.array.Audio209474_track_descriptions)[0],
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void liveStreamInfoShowsTheListenersOfItsStatusPage() throws IOException {
        // A status page of the seven fields ShoutcastMetadataTask.parse reads. Field 0 is 17
        // current listeners and field 4 is 11 unique listeners, which should give "Listeners: 17
        // (11 unique)".
        byte[] page = "<html><body>17,1,40,100,11,128,Dawn chorus</body></html>".getBytes();
        // Port 0 lets the system choose a free port, which is then read back for the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            open(new Intent(Intent.ACTION_MAIN));
            // ShoutcastMetadataTask resolves "/7.html" against this URL, which replaces the
            // "/;stream.mp3" path. The request therefore reaches the context registered above.
            loadTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "live_stream");
            select(0, 6);
            String status = ((TextView) awaitTrackInfo().findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.contains("Listeners: 17 (11 unique)"));
        } finally {
            server.stop(0);
        }
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app op for this app's own uid and package, which the screen's
        // permission check reads.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundFromContextMenuGoesThroughPermissionsToRingtoneSet() {
        // The op starts out errored, so the flow first has to pass through the system settings
        // screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the screen opens, so no result broadcast can be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        open(new Intent(Intent.ACTION_MAIN));
        select(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // Confirming the dialog should open the write-settings screen. Once the op is allowed,
        // that screen's OK result should lead on to a storage-permission request.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        // The ringtone is set on another thread, so the test waits for the first result broadcast.
        // A default notification sound is expected afterwards.
        await(() -> !results.isEmpty());
        assertEquals("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.RINGTONE_SET", results.get(0));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // The item is taken while the phone type still shows it. With phone type NONE it is gone
        // from the menu, yet selecting the held item still gives the warning toast.
        MenuItem ringtone = contextItem(0, 1);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(null, contextItem(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the track, the activated row, the repeat mode and its icon all survived.
     */
    private void assertKept(String title) {
        assertEquals(title, text(R.id.track_title));
        assertTrue(list().getChildAt(2).isActivated());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rotationAndRestartKeepListModesAndTrack() {
        open(new Intent(Intent.ACTION_MAIN));
        list().getChildAt(2).performClick();
        click(R.id.indicator_repeat);
        // recreate() replaces the activity, so the field must be reread from the controller.
        controller.recreate();
        activity = controller.get();
        pump();
        assertKept(titles()[2]);
        assertEquals(titles().length, list().getChildCount());
        controller.pause().stop();
        pump();
        // A plain stop and restart of the same activity should also keep the track and leave it
        // Playing.
        controller.restart().resume();
        pump();
        assertKept(titles()[2]);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        // Turned while the manager still loads: the list it holds is shown.
        app.getSharedPreferences("com.drarorix.jeff.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // With the manager's status stored as LOADING and a playlist held, the recreated screen
        // shows that held list.
        Audio209474_PlaylistManager.setCurrentPlaylist(audio.getPlaylist());
        controller.recreate();
        activity = controller.get();
        pump();
        assertKept(titles()[2]);
    }

    /** Hands the screen a one-track list, as the playlist manager does after a load. */
    private void loadTrack(String url, String type) {
        // Builds a one-track playlist from the given URL and type, titled "Song" with an empty
        // description. The broadcast carries the default category and is delivered by pump().
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("web", "web");
        Audio209474_PlaylistManager.setCurrentPlaylist(builder.withResources(new String[] {url},
                new String[] {"Song"}, new String[] {""}, new String[] {type}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio209474_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        pump();
    }

    @Test
    public void contextMenuPlaybackAndCacheItemsActOnServices() {
        open(new Intent(Intent.ACTION_MAIN));
        select(0, 14);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        // While row 0 plays, row 1's menu has no group 16 item; on row 0, that item pauses
        // playback.
        assertEquals(null, contextItem(1, 16));
        select(0, 16);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        // Five seconds pass while paused; the group 18 item then brings the position back to 0,
        // and the group 17 item stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        select(0, 18);
        assertEquals(0, audio.getCurrentPosition());
        select(0, 17);
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        // The asset track's menu has no group 12 item; for a URL track, that item queues the URL
        // in the cache service.
        assertEquals(null, contextItem(0, 12));

        String url = "http://127.0.0.1/song.mp3";
        loadTrack(url, "url");
        select(0, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        select(0, 14);
        assertTrue(audio.isStreaming());
        controller.pause().stop().restart();
        // After the URL track is played, it reports streaming, and once the screen stops, its
        // cache entry is expected to reach STREAMING.
        await(() -> cache.getItem(url).state == CacheItem.CacheState.STREAMING);
    }
}
