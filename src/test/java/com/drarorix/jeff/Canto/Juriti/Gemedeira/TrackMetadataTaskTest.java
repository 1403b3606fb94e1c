/*
 * Runs the file and stream metadata tasks against controlled inputs and collects what they report
 * through one listener. File metadata comes from Robolectric's shadow retriever, keyed by a temp
 * file's path. Stream metadata comes from a local HTTP server serving a status page. awaitResult
 * idles the main looper until exactly one result or failure is recorded.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTaskTest {
    /**
     * A sentinel compared with assertSame, so only an onFailed call can produce it.
     */
    private static final Object FAILED = "failed";
    private final List<Object> results = new ArrayList<>();
    private final LoaderTask.Listener listener = new LoaderTask.Listener() {
        @Override
        public void onLoaded(Object result) {
            results.add(result);
        }

        @Override
        public void onFailed() {
            results.add(FAILED);
        }
    };
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private Object awaitResult() throws InterruptedException {
        // Idles the main looper each round so results the tasks post back to it are delivered,
        // waiting at most 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private File track() throws Exception {
        // The 64 zero bytes are never decoded; the shadow retriever answers from the metadata
        // registered for this path.
        File file = File.createTempFile("track", ".mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }

    @Test
    public void fileTaskReadsTagsAndFailsOnUnreadableOrUntaggedTrack() throws Exception {
        String path = track().getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Juriti");
        new FileMetadataTask(listener).execute(new String[] {path});
        AudioItem tags = (AudioItem) awaitResult();
        assertEquals("Juriti", tags.artist);
        // Only the artist was registered, so the title comes back null.
        assertEquals(null, tags.title);

        // A fresh file with no registered tags must fail rather than return an empty item.
        new FileMetadataTask(listener).execute(new String[] {track().getPath()});
        assertSame(FAILED, awaitResult());

        String unreadable = track().getPath();
        // Registering an exception makes the retriever throw for this source, which the task must
        // report as a failure.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        new FileMetadataTask(listener).execute(new String[] {unreadable});
        assertSame(FAILED, awaitResult());
    }

    private String serve(final int code, String page) throws Exception {
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port; the server is kept in a field so
        // stopServer can stop it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream URL names a different path than the one served, so the task must derive the
        // status page's address from the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void shoutcastTaskReadsTheStreamsStatusPage() throws Exception {
        // The six numbers fill the numeric fields in order, and everything after the sixth comma
        // is the title, entity-decoded below.
        String stream = serve(200, "<html><body>12,1,40,100,9,128,Juriti &amp; friends, live</body></html>");

        new ShoutcastMetadataTask(listener).execute(new String[] {stream});

        ShoutcastInfo info = (ShoutcastInfo) awaitResult();
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.totalListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Juriti & friends, live", info.getTitle());
    }

    @Test
    public void shoutcastTaskFailsOnBadPageOrHttpError() throws Exception {
        // Non-numeric fields make the page unparseable, so the task fails.
        new ShoutcastMetadataTask(listener).execute(new String[] {serve(200, "<html><body>Stream, not, found</body></html>")});
        assertSame(FAILED, awaitResult());
        // Stops the first server here, because the next serve call replaces the field that
        // stopServer uses.
        server.stop(0);

        // The body resembles a page of numbers and a title, so this failure comes from the 500
        // status.
        new ShoutcastMetadataTask(listener).execute(new String[] {serve(500, "1,1,1,1,1,1,x")});
        assertSame(FAILED, awaitResult());
    }
}
