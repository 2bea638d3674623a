/*
 * Unit tests for Playlist, built through its builder in three ways: from screen resource arrays,
 * from plain uri lists, and with a podcast entry expanded from a feed served on a local port. The
 * playlist helper makes every track an asset whose uri, title and description are the same string,
 * so the order and sameness tests depend only on uris and the id. The order tests set repeatMode
 * and shuffleMode by assigning the fields directly. They then step with advance and
 * moveToPrevious, checking both the returned flag and getCurrentIndex after each move.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same strings serve as uri, title and description, and the id doubles as the title. Two
     * calls with equal arguments therefore give playlists with matching items, which
     * samenessChecks relies on.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder(id, id).addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void screenArraysBuildAnAssetPlaylistInTheKeyFolder() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The key is set before fromResources, and the assertion below expects the built
        // playlist's id to equal it.
        builder.key = "Audioplayer_1591109982_735004081f/playlist_0";
        Playlist built = builder.fromResources(context, R.array.Audioplayer_1591109982_735004081f_track_files,
                R.array.Audioplayer_1591109982_735004081f_track_titles,
                R.array.Audioplayer_1591109982_735004081f_track_descriptions,
                R.array.Audioplayer_1591109982_735004081f_track_types).build();
        assertEquals(2, built.size());
        assertEquals(builder.key, built.id);
        AudioItem first = built.getItem(0);
        assertEquals("Track One", first.title);
        assertTrue(first.isAsset());
        assertFalse(first.isRemote());
        // The same type and file arrays are expected not to be expandable, unlike a list with a
        // podcast entry as in the last test.
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1591109982_735004081f_track_types,
                R.array.Audioplayer_1591109982_735004081f_track_files));
    }

    @Test
    public void sequentialOrderFollowsRepeatMode() {
        // Trace over three tracks. The first advance lands on 0. From 2, a COMPLETED advance fails
        // with repeat untouched. ONE_TRACK stays on 2. ALL_TRACKS wraps 2 to 0 and back again. OFF
        // at 0 refuses to go back.
        Playlist list = playlist("p", "a", "b", "c");
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // At the end without repeat, advance returns false and leaves the index where it was
        // instead of clearing it.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK on a COMPLETED advance reports success but keeps the index, so the same track
        // plays again.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist("p", "a", "b", "c", "d", "e");
        // Shuffling starts from index 3 of five tracks, and that index is the first one recorded
        // as played.
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // The loop ends when advance returns false at the end of the shuffled order; a false from
        // HashSet.add would mean a track came twice.
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        // One step back and one forward must return to the last shuffled track, so moveToPrevious
        // walks the shuffled order and not the index order.
        int last = list.getCurrentIndex();
        assertTrue(list.moveToPrevious());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, list.getCurrentIndex());
    }

    @Test
    public void samenessChecks() {
        Playlist list = playlist("p", "a", "b");
        Playlist reloaded = playlist("p", "a", "b");
        Playlist grown = playlist("p", "a", "b", "c");
        // A playlist that only grew still counts as the same one when ids match, while a different
        // id or null does not.
        assertTrue(list.isSameAs(grown));
        assertFalse(list.isSameAs(playlist("q", "a", "b")));
        assertFalse(list.isSameAs(null));
        // Content sameness compares the items, so the extra track in grown breaks it while an
        // equal rebuild passes.
        assertTrue(list.isSameContent(reloaded));
        assertFalse(list.isSameContent(grown));
        // isIdentical holds only for the same object here, not for an equal rebuild.
        assertFalse(list.isIdentical(reloaded));
        assertTrue(list.isIdentical(list));
        // The item comes from another playlist object, so indexOf finds it by matching rather than
        // by reference.
        assertEquals(1, grown.indexOf(reloaded.getItem(1)));
        assertEquals(2, grown.indexOfUri("c"));
        assertTrue(AudioItem.empty().matches(AudioItem.empty()) && !list.getItem(0).matches(AudioItem.empty()));
    }

    @Test
    public void podcastEntryExpandsIntoItsEpisodes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the feed url below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The second episode has no description element, and the feed title matches the
            // playlist name.
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
                    + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist expanded = new Playlist.PlaylistBuilder("p", "Show").addTracks(
                    new String[] {"intro.wav", feed + "/feed.xml"}, new String[] {"Intro", "Feed"},
                    new String[] {"", ""}, new String[] {"asset", "podcast"}).build();
            // The podcast entry is replaced in place by its two episodes after the asset, giving 1
            // + 2 = 3 items with Ep 1 at index 1.
            assertEquals(3, expanded.size());
            assertEquals("Ep 1", expanded.getItem(1).title);
            assertEquals("First", expanded.getItem(1).description);
            // The enclosure url becomes the episode's uri.
            assertEquals("http://127.0.0.1/2.mp3", expanded.getUri(2));
            assertTrue(expanded.getItem(2).isRemote() && !expanded.getItem(2).source.isLive());
            // No context serves /missing, so HttpServer answers 404, and the builder returns null
            // for a playlist whose only feed fails.
            assertNull(new Playlist.PlaylistBuilder("p", "Show").addTracks(new String[] {feed + "/missing"},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
