/*
 * Exercises AudioCacheService under Robolectric against an HttpServer on 127.0.0.1. It sends the
 * service the same start intents other code sends, and watches the local broadcasts it emits.
 * setUp clears the static cache entries for every cache file name the tests use, starts the
 * server, registers one receiver for six AudioCache events, and creates and binds the service so
 * tests can also call its methods directly. Robolectric does not run started services by itself,
 * so each test moves the work forward through runUntil. runUntil keeps idling the main looper and
 * hands queued start intents to the controllers kept in the services map. Two latches let a test
 * hold a download open, and tearDown releases them before it stops the server and destroys every
 * controller.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the broadcast actions the receiver matches and of the LOAD_CACHE and SAVE_CACHE
     * requests and their extras.
     */
    private static final String P = "com.example.Canto.Juriti.Gemedeira.";
    // Audio209474's spelling of the requests it sends
    private static final String A = "com.example.dev.Canto.Juriti.Gemedeira.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class name. The bound AudioCacheService is put here in setUp so
     * that deliver gives start intents to that same instance rather than building a second one.
     * tearDown destroys each entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Broadcasts in the order they arrived. heardIntent returns the first match, so tests clear
     * this list before waiting again for an event that may already be recorded.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Counted after any latch wait, so a held request is counted only once it is released.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * Holds every request whose path starts with /slow until counted down, or for at most 30 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Same as release, but for /late paths, so two held downloads can be let go separately.
     */
    private final CountDownLatch lateRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    /**
     * The object tests call directly. One test replaces it with a fresh, unbound instance.
     */
    private AudioCacheService service;
    /**
     * Pre-incremented before each startCommand, so the first delivered intent gets id 1 and each
     * later intent in the test gets the next id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // cachingIsRefusedWithoutExternalStorage later switches this state to removed to check the
        // refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // putCache is static and is called with null for each cache file name, so no test begins
        // with a map left under these names.
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio209474_cache.dat"})
            AudioCacheService.putCache(name, null);
        // "/slow..." and "/late..." answer only once the test releases them
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler on "/" answers every path. Port 0 in the address above lets the system
        // choose a free port, which url reads back.
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().startsWith("/slow"))
                    release.await(30, TimeUnit.SECONDS);
                else if (exchange.getRequestURI().getPath().startsWith("/late"))
                    lateRelease.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            // Incremented only after the wait, so served also shows how many held requests have
            // been let through.
            served.incrementAndGet();
            // The body is built from the path, e.g. "/song.mp3" gives "sound of /song.mp3", which
            // the first test reads back from the saved file.
            byte[] body = ("sound of " + exchange.getRequestURI().getPath()).getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals body.length, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + event);
        // Every category of an intent must be listed in the filter for it to match, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created and bound as Audio209474 binds it
        Intent bindIntent = new Intent(app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, bindIntent).create();
        // Registered before any start intent is delivered, so deliver finds this controller
        // instead of creating a new service.
        services.put(AudioCacheService.class.getName(), controller);
        // onBind is called by hand, and the binder's serviceRef gives the service object itself
        // for direct calls.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(bindIntent)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Latches are opened before the server stops, so no handler stays blocked for up to 30 s.
        release.countDown();
        lateRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
    }

    // Runs the main looper and hands every started service its intent, as Android would, until done
    private void runUntil(BooleanSupplier done) throws Exception {
        // Each wait is capped at 30 s, and the failure message lists the broadcasts heard so far
        // to show where it stalled.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out, heard " + heard, System.currentTimeMillis() < end);
            deliver();
            // The short sleep lets download threads and the server move on between passes.
            Thread.sleep(10);
        }
    }

    private void deliver() throws Exception {
        // Idling first runs posted work such as local broadcasts before new start intents are
        // handed out.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Loops until no start is left, because startCommand can start more services, and those
        // are handled in the same pass.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A service class not seen yet is created by reflection from its class name and kept,
            // so its later intents reach the same instance.
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type).create();
                services.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    private Intent heardIntent(String event) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event))
                return intent;
        }
        return null;
    }

    private boolean heard(String event) {
        return heardIntent(event) != null;
    }

    /**
     * Reads the cache file from storage, not the service's memory. Any exception, such as a file
     * not yet written, counts as not cached, so the result can be polled in runUntil.
     */
    private boolean savedAsCached(String fileName, String url) {
        try {
            return AudioCacheLoader.read(app, fileName).isCached(url);
        } catch (Exception e) {
            return false;
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Sends the DOWNLOAD request as Audio209474 does when the service is not bound
    private String requestDownload(String path) {
        // This only queues the start on the shadow application; nothing runs until deliver hands
        // it over. AUTOPLAY is false, so no play activity is expected.
        app.startService(new Intent(A + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(A + "extra.FROM_URI", url(path)).putExtra(A + "extra.AUTOPLAY", false));
        return url(path);
    }

    private String download(String path) throws Exception {
        // Waits for the first DOWNLOADED in heard, so a second call without clearing heard would
        // return at once.
        String url = requestDownload(path);
        runUntil(() -> heard("DOWNLOADED"));
        return url;
    }

    @Test
    public void downloadRequestSavesTheFileAndLeavesTheForegroundAtTheEnd() throws Exception {
        String url = download("/song.mp3");
        CacheItem item = service.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The file must lie under the external storage root, which setUp marks as mounted.
        assertTrue(item.filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()));
        assertEquals("sound of /song.mp3", new String(Files.readAllBytes(new File(item.filePath).toPath())));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondDownloadOfACachedTrackAnswersAlreadyInCache() throws Exception {
        String url = download("/song.mp3");
        // "Download and play", as Audio209474 sends it
        app.startService(new Intent(A + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(A + "extra.FROM_URI", url).putExtra(A + "extra.AUTOPLAY", true).putExtra(A + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        // This time AUTOPLAY is true with a PendingIntent, so the service is expected to start the
        // play activity instead of downloading again.
        runUntil(() -> heard("ALREADY_IN_CACHE"));
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        // The count stays at 1, so the cached track was not fetched a second time.
        assertEquals(1, served.get());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = requestDownload("/slow.mp3");
        // Waits on the item state rather than a broadcast, because the /slow response is held by
        // the latch.
        runUntil(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelAddCacheItem(url);
        runUntil(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.getItem(url).downloaded);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The held response is released only after CANCELLED was reached, and served reaching 1
        // lets the handler end before tearDown.
        release.countDown();
        runUntil(() -> served.get() == 1);
    }

    @Test
    public void cancelOfAQueuedDownloadEndsItWhenItsTurnComes() throws Exception {
        String slow = requestDownload("/slow.mp3");
        String queued = requestDownload("/song.mp3");
        runUntil(() -> service.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        // The queued URL is cancelled while the /slow download is still held open.
        service.cancelAddCacheItem(queued);
        // Hands over any intent the cancel started before the slow response is released.
        deliver();
        release.countDown();
        runUntil(() -> service.getItem(queued).state == CacheItem.CacheState.CANCELLED);
        assertTrue(service.getItem(slow).downloaded);
        assertFalse(service.getItem(queued).downloaded);
        // getPath still gives a path for the cancelled URL, but no file may exist there.
        assertFalse(new File(service.getPath(queued)).exists());
        // Only the /slow request reached the server, so the cancelled download never fetched
        // anything.
        assertEquals(1, served.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadRequestForAnotherFileIsAnsweredEachTime() throws Exception {
        // A map built from null is written first, so the load request finds a file.
        AudioCacheSaver.write(app, "other.dat", new AudioCacheMap(null));
        for (int i = 0; i < 2; i++) {
            // Cleared each round, so the second pass cannot be satisfied by the first LOADED.
            heard.clear();
            app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra(P + "extra.FILENAME", "other.dat"));
            runUntil(() -> heard("LOADED"));
        }
    }

    @Test
    public void deleteRequestRemovesTheFileAndKeepsTheItem() throws Exception {
        String url = download("/song.mp3");
        String path = service.getPath(url);
        app.startService(new Intent(A + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(A + "extra.FROM_URI", url));
        runUntil(() -> heard("DELETED"));
        assertFalse(new File(path).exists());
        // The item stays known but is marked not downloaded, and the DELETED broadcast carries the
        // removed path under the P prefix.
        assertTrue(service.hasItem(url));
        assertFalse(service.getItem(url).downloaded);
        assertEquals(path, heardIntent("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cacheFileIsSavedLoadedByANewInstanceAndMergedWithAnother() throws Exception {
        service.selectFile("audio_cache.dat");
        runUntil(() -> heard("ERROR")); // no such file yet: the service starts it empty
        String url = download("/song.mp3");
        String path = service.getPath(url);
        runUntil(() -> heard("SAVED")); // saved on its own when the last download ended
        heard.clear();
        // Changed after the automatic save and then saved on request, so PAUSED after the reload
        // below can only have come from the file.
        service.setStatus(url, CacheItem.CacheState.PAUSED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        runUntil(() -> heard("SAVED"));
        // A second cache file holding one downloaded entry, written so it can be merged in later.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setAvailable(url("/old.mp3"), true);
        old.setStatus(url("/old.mp3"), CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio209474_cache.dat", old);

        // A new instance in a new process: nothing of the old one stays in memory
        services.remove(AudioCacheService.class.getName()).destroy();
        // Clearing the static entry for the name means only the file can supply its contents to
        // the new instance.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Built without an intent and never bound; its methods are called directly.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        service = controller.get();
        heard.clear();
        service.selectFile("audio_cache.dat");
        service.mergeAndDelete("Audio209474_cache.dat");
        File oldFile = app.getFileStreamPath("Audio209474_cache.dat");
        // Done once the merged URL is present and the merged file has been deleted from app
        // storage.
        runUntil(() -> service.hasItem(url("/old.mp3")) && !oldFile.exists());
        assertEquals(2, heard.size()); // LOADED for each file
        assertTrue(service.getItem(url).downloaded);
        // The reloaded item keeps the PAUSED state and path saved earlier, and the merged item
        // keeps its downloaded flag.
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(url).state);
        assertEquals(path, service.getPath(url));
        assertTrue(service.getItem(url("/old.mp3")).downloaded);
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.selectFile("audio_cache.dat");
        String url = requestDownload("/slow.mp3");
        runUntil(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        // The current file is switched while the download runs, so the finished result is expected
        // in the file that was current when it was requested.
        service.selectFile("other.dat");
        release.countDown();
        runUntil(() -> heard("DOWNLOADED"));
        // Read from storage: the entry must land in audio_cache.dat even though other.dat is now
        // current.
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(url));
        assertTrue(new File(saved.getPath(url)).exists());
        assertFalse(service.hasItem(url)); // the current file is left alone
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAnotherFileAlsoUpdatesTheCurrentFileThatHoldsIt() throws Exception {
        service.selectFile("audio_cache.dat");
        String url = requestDownload("/slow.mp3");
        runUntil(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.selectFile("other.dat");
        // This gives the now-current other.dat an entry for the same URL, so the finished download
        // is expected to update both that entry and audio_cache.dat.
        service.setStatus(url, CacheItem.CacheState.QUEUED);
        release.countDown();
        runUntil(() -> service.getItem(url).downloaded && savedAsCached("audio_cache.dat", url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    }

    @Test
    public void foregroundLastsUntilTheLastPendingDownloadEnds() throws Exception {
        requestDownload("/song.mp3");
        String slow = requestDownload("/slow.mp3");
        requestDownload("/slow.mp3"); // already pending: neither counted nor started again
        runUntil(() -> heard("DOWNLOADED"));
        // Checked after the song's DOWNLOADED, while the /slow download is still held open.
        assertFalse(shadowOf(service).isForegroundStopped());
        release.countDown();
        runUntil(() -> service.getItem(slow).downloaded);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(2, served.get());
    }

    @Test
    public void cachingIsRefusedWithoutExternalStorage() throws Exception {
        String url = download("/song.mp3");
        // Storage is removed only after a successful download, so an existing file is there to
        // show it is left alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Both calls return false and start nothing: no service start, no new item, no foreground
        // notification.
        assertFalse(service.enqueueCacheItem(url("/other.mp3")));
        assertFalse(service.deleteCacheItem(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url("/other.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(new File(service.getPath(url)).exists());
    }

    @Test
    public void deleteThatFailsReportsTheFile() throws Exception {
        String url = download("/song.mp3");
        File file = new File(service.getPath(url));
        // A directory that is not empty cannot be deleted
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        // Returns true because the request is accepted; the failure arrives later as an ERROR
        // broadcast.
        assertTrue(service.deleteCacheItem(url));
        runUntil(() -> heard("ERROR"));
        // The message is the app's unable_to_delete_file string formatted with the file path.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                heardIntent("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After a failed delete the item still counts as downloaded.
        assertTrue(service.getItem(url).downloaded);
    }

    @Test
    public void cancelEndsOnlyItsOwnDownload() throws Exception {
        String slow = requestDownload("/slow.mp3");
        // /late has its own latch, so it can be released separately from /slow.
        String late = requestDownload("/late.mp3");
        runUntil(() -> service.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelAddCacheItem(slow);
        runUntil(() -> service.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        release.countDown(); // the downloader then reports the cancel a second time
        // The second download must be running with the foreground kept, so the repeated cancel
        // report ended neither.
        runUntil(() -> service.getItem(late).state == CacheItem.CacheState.DOWNLOADING);
        assertFalse(shadowOf(service).isForegroundStopped());
        lateRelease.countDown();
        runUntil(() -> heard("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(late).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
