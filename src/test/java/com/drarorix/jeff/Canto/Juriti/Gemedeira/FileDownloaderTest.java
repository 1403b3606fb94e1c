package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloader started by intents, as AudioCacheService starts it, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.example.Canto.Juriti.Gemedeira.";
    private final List<Intent> events = new ArrayList<>();
    /**
     * 3 * 1024 * 1024 + 17 = 3145745 bytes, a size that is not a whole number of MiB.
     */
    private final byte[] body = new byte[3 * 1024 * 1024 + 17];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Length 5 matches the five bytes of "<p/>\n".
            ex.sendResponseHeaders(200, 5);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("<p/>\n".getBytes());
            }
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the full length but sends only 1000 bytes and flushes, so the download is
            // running while the rest is held back.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                // Waits at most 20 s, so the handler still ends if a test never releases it.
                release.await(20, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String s : new String[]{"DOWNLOADING", "PROGRESS", "ERROR", "CANCELLED", "DOWNLOADED"})
            filter.addAction(P + "FileDownloader.broadcast." + s);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released before the stop, so a handler blocked on the latch can finish.
        release.countDown();
        server.stop(0);
    }

    /**
     * toPath may be a directory or a file path; one test passes null to reach the
     * invalid-parameter case.
     */
    private Intent request(String uri, String toPath) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.TO_PATH", toPath);
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /**
     * Returns when any recorded broadcast matches, not only the latest. Otherwise it fails after
     * 30 s, listing what was seen.
     */
    private void awaitEvent(String last) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : events)
                if (i.getAction().equals(P + "FileDownloader.broadcast." + last))
                    return;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + last + " in " + actions());
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent i : events)
            list.add(i.getAction().substring(P.length() + "FileDownloader.broadcast.".length()));
        return list;
    }

    @Test
    public void downloadsIntoADirectoryWithProgressAndReportsEachStep() throws Exception {
        // The target is a directory, so the file name is expected to come from the URL's last path
        // segment, song.mp3.
        File dir = new File(context.getCacheDir(), "audio");
        assertTrue(dir.mkdirs());
        Robolectric.buildService(FileDownloader.class).create()
                .get().onStartCommand(request(base + "/song.mp3", dir.getPath()), 0, 2);
        awaitEvent("DOWNLOADED");
        List<String> seen = actions();
        // DOWNLOADING must come first, while PROGRESS may appear any number of times.
        assertEquals("DOWNLOADING", seen.get(0));
        assertTrue(seen.contains("PROGRESS"));
        assertFalse(seen.contains("ERROR"));
        File saved = new File(dir, "song.mp3");
        Intent done = events.get(events.size() - 1);
        // The last broadcast carries the resolved file path, not the directory passed in.
        assertEquals(saved.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(base + "/song.mp3", done.getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void refusesAnHtmlAnswerAndMissingParameters() throws Exception {
        File target = new File(context.getCacheDir(), "page.mp3");
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        // The /page answer is text/html, which is listed as unacceptable, so it must end in an
        // ERROR naming the type and leave no file.
        service.onStartCommand(request(base + "/page", target.getPath()), 0, 1);
        awaitEvent("ERROR");
        assertTrue(events.get(events.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());

        events.clear();
        // A null target gives ERROR with the fixed message "Invalid parameters", with no
        // DOWNLOADING before it.
        service.onStartCommand(request(base + "/song.mp3", null), 0, 2);
        awaitEvent("ERROR");
        assertEquals("Invalid parameters", events.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("ERROR"), actions());
        events.clear();
        // An intent with no extras at all also ends in ERROR.
        service.onStartCommand(new Intent(context, FileDownloader.class), 0, 3);
        awaitEvent("ERROR");
    }

    @Test
    public void aCancelEndsTheRunningDownloadAsCancelledNotError() throws Exception {
        File target = new File(context.getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        FileDownloader service = controller.get();
        Intent download = request(base + "/slow.mp3", target.getPath());
        // The download is stamped 5, so a cancel stamped 4 is older and must be ignored.
        download.putExtra(P + "extra.TIMESTAMP", 5L);
        service.onStartCommand(download, 0, 1);
        awaitEvent("DOWNLOADING");

        Intent stale = new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        stale.putExtra(P + "extra.FROM_URI", base + "/slow.mp3");
        stale.putExtra(P + "extra.TIMESTAMP", 4L);
        service.onStartCommand(stale, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("an older cancel is ignored", actions().contains("CANCELLED"));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", base + "/slow.mp3");
        // A cancel with the URI but no timestamp is expected to end the running download.
        service.onStartCommand(cancel, 0, 3);
        // The held body is released only after the cancel was sent.
        release.countDown();
        awaitEvent("CANCELLED");
        // The pause and second idle give a late ERROR or DOWNLOADED time to appear before checking
        // that none did.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions().contains("ERROR"));
        assertFalse(actions().contains("DOWNLOADED"));
        // No partial file may be left at the target.
        assertFalse(target.exists());
        // A cancel with no extras cancels whatever runs.
        int seen = events.size();
        service.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        // Only broadcasts from index seen on are compared, and they must be exactly one CANCELLED.
        assertEquals(Arrays.asList("CANCELLED"), actions().subList(seen, events.size()));
    }
}
