/*
 * Robolectric tests of Playlist cover three areas: building with expansion of remote playlist
 * entries served by a local HTTP server, sequential and shuffled movement under the repeat modes,
 * and saving and loading through PlaylistLoader. builder() turns pairs of file and type into a
 * PlaylistBuilder with titles T0, T1 and so on and no descriptions. tracks() builds n tracks whose
 * file names also serve as titles and descriptions, with no types. walk() collects the indices
 * moveNext reaches before it reports no next one.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist.PlaylistBuilder builder(String... filesAndTypes) {
        // Arguments come in file/type pairs, for example ("a.wav", "asset", "x.m3u", "playlist")
        // gives n = 2; an unpaired last argument is dropped by the integer division.
        int n = filesAndTypes.length / 2;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            titles[i] = "T" + i;
            types[i] = filesAndTypes[2 * i + 1];
        }
        // The descriptions array is left full of nulls, which is why a loaded item's description
        // reads null.
        return new Playlist.PlaylistBuilder("id", "folder").withResources(files, titles, new String[n], types);
    }

    private static Playlist tracks(int n) {
        String[] files = new String[n];
        java.util.Arrays.setAll(files, i -> i + ".wav");
        // File names such as "0.wav" serve as titles and descriptions too; every track type is
        // null.
        return new Playlist.PlaylistBuilder("id", "f").withResources(files, files, files, new String[n]).build();
    }

    /** Indices moveNext goes to until it reports no next one (at most 12). */
    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceReason reason) {
        List<Integer> visited = new ArrayList<>();
        // The cap of 12 ends the walk when a repeat mode never reports an end.
        while (visited.size() < 12 && playlist.moveNext(reason)) {
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void expandingReplacesRemotePlaylistsByTheirTracks() throws Exception {
        // Port 0 lets the system pick a free port; paths ending .pls get the PLS body, and every
        // other path gets the M3U body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final Playlist.PlaylistBuilder[] cancelled = new Playlist.PlaylistBuilder[1];
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith(".pls")
                    ? "[playlist]\nFile1=http://127.0.0.1/song.mp3\nTitle1=Song\nFile2=live\nNumberOfEntries=2\n"
                    : "#EXTM3U\n#EXTINF:61,Dawn chorus\nbirds/dawn.mp3\n\nhttp://127.0.0.1/dusk.mp3\n";
            // A request under /cancel cancels the builder while it is still fetching that entry.
            if (path.startsWith("/cancel") && cancelled[0] != null) {
                cancelled[0].cancel();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // One asset, two M3U entries and two PLS entries make five items: a.wav, dawn.mp3,
            // dusk.mp3, song.mp3 and live. The blank M3U line adds none, and the relative paths
            // resolve against the server base.
            Playlist playlist = builder("a.wav", "asset", base + "list.m3u", "playlist", base + "list.pls", "playlist")
                    .build();
            assertEquals(5, playlist.size());
            assertEquals(base + "birds/dawn.mp3", playlist.uriAt(1));
            assertEquals("Dawn chorus", playlist.getItem(1).title);
            assertEquals("T1", playlist.getItem(2).title);    // untitled: the entry's title
            assertEquals("Song", playlist.getItem(3).title);
            assertEquals(base + "live", playlist.uriAt(4));
            // Cancelled while the first entry is fetched: the second is never asked for.
            cancelled[0] = builder(base + "cancel.m3u", "playlist", base + "missing.m3u", "playlist");
            // Cancelled builds return no list and report isCancelled.
            assertNull(cancelled[0].build());
            assertTrue(cancelled[0].isCancelled());
        } finally {
            server.stop(0);
        }
        // What the manager reads as ERROR_EXPANDING: no list, and not cancelled.
        Playlist.PlaylistBuilder unreachable = builder(base + "list.m3u", "playlist");
        assertNull(unreachable.build());
        assertFalse(unreachable.isCancelled());
    }

    @Test
    public void sequentialMovesFollowRepeatMode() {
        Playlist playlist = tracks(3);
        assertTrue(playlist.movePrevious());    // no current track: the first becomes current
        assertEquals(0, playlist.getCurrentIndex());
        // From index 0 a manual walk visits 1 and 2, then reports no next track at the end.
        assertEquals("[1, 2]", walk(playlist, Playlist.AdvanceReason.MANUAL).toString());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, reaching the end of a track keeps index 2 and succeeds, but a manual
        // move past the last track fails.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0 and backward from 0 to 2.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.movePrevious();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, moving back from the first track leaves index 0.
        playlist.movePrevious();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtCurrentTrackAndVisitsEachOnce() {
        Playlist shuffled = tracks(10), sequential = tracks(10);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is drawn with index 4 current, so the walk covers the other nine indices
        // exactly once each.
        shuffled.setCurrentIndex(4);
        shuffled.shuffle();
        List<Integer> order = walk(shuffled, Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(9, order.size());
        assertFalse(order.contains(4));
        assertEquals(9, new java.util.HashSet<>(order).size());
        // The walk ends on order.get(8), so one step back must land on order.get(7).
        shuffled.movePrevious();    // back through the same order
        assertEquals(order.get(7), Integer.valueOf(shuffled.getCurrentIndex()));

        // Shares the plain order only if the draw happened to give it.
        List<Integer> drawn = new ArrayList<>(order);
        // Index 4 is put in front to compare the shuffled order, from its start, with the indices
        // the unshuffled list visits; this keeps the assertion true whichever order the draw
        // gives.
        drawn.add(0, 4);
        List<Integer> plain = walk(sequential, Playlist.AdvanceReason.MANUAL);
        assertEquals(drawn.equals(plain), shuffled.sharesOrderWith(sequential));
    }

    @Test
    public void loaderKeepsEveryFieldAndTheFileTime() throws Exception {
        // One track of each type: asset, url and live_stream; the url track at index 1 is the one
        // whose extra fields are set below.
        Playlist playlist = builder("a.wav", "asset", "http://127.0.0.1/b.mp3", "url", "http://127.0.0.1/c", "live_stream")
                .build();
        playlist.name = "Name";
        playlist.folder = "Folder";
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.playerState = AudioService.PlayerState.Paused;
        playlist.sortOrder = 3;
        playlist.flags = 5;
        playlist.setCurrentIndex(2);
        playlist.currentPosition = 1234;
        playlist.shuffle();
        AudioItem item = playlist.getItem(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");
        File file = context.getFileStreamPath("p.json");
        // The file time is set to a fixed value so the check below shows the loader reports the
        // file's modification time.
        file.setLastModified(1500000000000L);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        // Loading only reads the file; the playlist is made by build(context).
        assertFalse(loader.isDone() || loader.isCancelled());
        assertEquals(file.lastModified(), loader.timeLastLoadedMillis);
        Playlist copy = loader.build(context);
        // The loaded playlist must match in content, in every listed field and in shuffle order.
        assertTrue(copy.isEqualTo(playlist));
        assertEquals("id Name Folder ONE_TRACK SHUFFLE Paused 3 5 2 1234",
                String.join(" ", copy.id, copy.name, copy.folder, copy.repeatMode.name(), copy.shuffleMode.name(),
                        copy.playerState.name(), "" + copy.sortOrder, "" + copy.flags,
                        "" + copy.getCurrentIndex(), "" + copy.currentPosition));
        assertTrue(copy.sharesOrderWith(playlist));
        AudioItem itemCopy = copy.getItem(1);
        assertEquals("T1 null http://127.0.0.1/b.mp3 Album Artist 1999 URL", String.join(" ", itemCopy.title,
                itemCopy.description, itemCopy.uri, itemCopy.album, itemCopy.artist, itemCopy.year, itemCopy.type.name()));

        // The file is cut down to a single "{", which load still accepts but build must reject
        // with an IOException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write('{');
        }
        loader.load(context, "p.json");
        try {
            loader.build(context);
            fail();
        } catch (IOException expected) {
        }
    }
}
