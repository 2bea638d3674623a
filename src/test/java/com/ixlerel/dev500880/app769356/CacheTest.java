/*
 * Tests the audio cache services and the cache map directly, without a screen. AudioCacheService
 * is built as a Robolectric service; the workers it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) only run when run() takes their start intents in order and
 * builds them, as the system would. Results come back as local broadcasts that the receiver
 * collects, and await idles the main looper so they are delivered while workers run on other
 * threads. A local HTTP server provides a good file, a 404, a non-audio page and a slow endless
 * stream. Cache maps are kept statically by file name, so setUp clears them before each test.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix with a trailing dot, shared by the actions and extra keys below.
     */
    private static final String P = "com.ixlerel.dev500880.app769356.";
    /**
     * Filled in setUp with the index cast to byte, so the content wraps every 256 bytes (index 300
     * holds 44) and a byte compare catches any misplaced chunk.
     */
    private static final byte[] BODY = new byte[3000];

    private Application app;
    private HttpServer server;
    /**
     * Written by a server thread and read by await on the test thread, hence volatile.
     */
    private volatile boolean slowStarted;
    /**
     * Appended to on the main looper while await reads it, and cleared between loop rounds, so a
     * copy-on-write list is used.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Every service built here is destroyed in tearDown; a test that destroys one itself removes
     * it first so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> services = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Clears the static map for each cache file name the tests use, so a map left by an
        // earlier test in the same process is not seen.
        for (String name : new String[]{"", "audio_cache.dat", "Screen_cache.dat"})
            AudioCacheService.putCacheMap(name, null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        for (String a : new String[]{"CANCELLED", "ERROR", "FILE_NOT_FOUND"})
            filter.addAction(P + "AudioCacheLoader.broadcast." + a);
        filter.addAction(AudioCacheUpdater.BROADCAST_CANCELLED);
        // An intent filter fails to match an intent whose categories it lacks, so DEFAULT is added
        // in case a sender sets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool is used so that the slow handler cannot block the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ok.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.createContext("/missing.mp3", ex -> {
            // -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A 200 response that is not audio; the failure test expects it to be reported as an
            // error like the 404.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("<p/>".getBytes());
            ex.close();
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 makes the response chunked, so the client cannot know its size; 500 chunks
            // of 100 bytes every 20 ms last about 10 s, long enough to cancel.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            try {
                for (int i = 0; i < 500; i++) { // until the client hangs up
                    out.write(BODY, 0, 100);
                    out.flush();
                    // Set only after the first chunk has been flushed, so a waiting test knows
                    // data is really flowing.
                    slowStarted = true;
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // the broadcast manager outlives the test: no receiver of this test may stay registered
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service still listed, so no worker outlives the test.
        for (ServiceController<AudioCacheService> controller : services) controller.destroy();
    }

    private ServiceController<AudioCacheService> startCacheService() {
        // Only created; whether and how the service is started is left to each test.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the next service the code started, as the system would. */
    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Start intents come back in the order they were sent, so checking the class catches a
        // worker started out of order.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Start id 1; later intents to the same controller use 2, 3 and so on.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier done) {
        // Each round gives up after 10 s in total, idles the main looper so posted work and
        // broadcasts get delivered, then sleeps 10 ms to let worker threads run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Keeps the last matching intent, or null if none arrived.
        for (Intent i : broadcasts) if (i.getAction().equals(P + action)) found = i;
        return found;
    }

    private AudioCacheService download(String uri) {
        return download(startCacheService(), uri);
    }

    private AudioCacheService download(ServiceController<AudioCacheService> controller, String uri) {
        // The DOWNLOAD request makes the cache service start a FileDownloader, which run() then
        // executes.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
        run(FileDownloader.class);
        return controller.get();
    }

    @Test
    public void downloadSavesTheFileAndMarksTheItemCached() throws IOException {
        String uri = url("/ok.mp3");
        AudioCacheService service = download(uri);
        await(() -> lastBroadcast("AudioCache.broadcast.DOWNLOADED") != null);

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        File file = new File(service.getItemPath(uri));
        assertEquals(file.getAbsolutePath(), lastBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // the screens ask for the path by the item's file name
        assertEquals(file.getAbsolutePath(), service.getItemPath(service.getCacheItem(uri).fileName));

        // a second request finds the file in the cache
        assertTrue(service.startDownload(uri, false, false, null));
        await(() -> lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(uri, lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped()); // no download notification left
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = url("/slow.mp3");
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService service = controller.get();
        // requestDownload only queues the item and starts the downloader; run() executes it.
        assertTrue(service.requestDownload(uri));
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await(() -> slowStarted && service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        // Cancelling sends a second start intent to the FileDownloader, delivered to the same
        // controller with start id 2.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        // the worker stops and reports once more, then skips the queued cancel request
        await(() -> broadcasts.stream().filter(i -> i.getAction().equals(FileDownloader.BROADCAST_CANCELLED)).count() == 2);
        long end = System.currentTimeMillis() + 300;
        // Gives the worker time to finish the queued request and clean up before the state and the
        // file are checked.
        await(() -> System.currentTimeMillis() > end);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertNull(lastBroadcast("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void aCancelWithoutExtrasStopsTheRunningDownload() {
        String uri = url("/slow.mp3");
        AudioCacheService service = startCacheService().get();
        assertTrue(service.requestDownload(uri));
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await(() -> slowStarted && service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        // A cancel with no URI extra must still stop whatever download is running.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 2);
        await(() -> broadcasts.stream().filter(i -> i.getAction().equals(FileDownloader.BROADCAST_CANCELLED)).count() == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void aLoaderSkipsAQueuedCancelAndReportsARequestWithoutExtras() {
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
        // A cancel with nothing running is skipped, so only the extras-less request after it
        // yields an ERROR, as the count checks.
        loader.withIntent(new Intent(P + "AudioCacheLoader.action.CANCEL")).startCommand(0, 1);
        loader.withIntent(new Intent()).startCommand(0, 2);
        loader.withIntent(new Intent().putExtra(P + "extra.FILENAME", "none.dat")).startCommand(0, 3);
        await(() -> lastBroadcast("AudioCacheLoader.broadcast.FILE_NOT_FOUND") != null);
        assertEquals(1, broadcasts.stream().filter(i -> i.getAction().equals(P + "AudioCacheLoader.broadcast.ERROR")).count());
    }

    @Test
    public void aCancelThatDestroysTheLoaderOrUpdaterMidWayIsReported() throws Exception {
        // The files directory must exist before mkfifo can make the pipe in it; this step needs a
        // host with mkfifo.
        app.getFilesDir().mkdirs();
        // a pipe holds the load, then the save, until the service has been cancelled and destroyed
        File pipe = app.getFileStreamPath("held.dat");
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class,
                new Intent().putExtra(P + "extra.FILENAME", "held.dat")).create().startCommand(0, 1);
        // Opening a pipe for writing blocks until a reader opens it, so this line returns only
        // once the loader is blocked reading.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) { // the load has opened it
            loader.withIntent(new Intent(P + "AudioCacheLoader.action.CANCEL")).startCommand(0, 2);
            loader.destroy();
            // Writing unblocks the loader after it has been cancelled and destroyed, so it must
            // report CANCELLED.
            out.writeInt(1);
        }
        await(() -> lastBroadcast("AudioCacheLoader.broadcast.CANCELLED") != null);
        pipe.delete();

        AudioCacheMap map = new AudioCacheMap(); // more than the pipe holds, so the save waits for the reader
        // Each key is the index zero-padded to 300 digits, so 1000 keys make a file far larger
        // than a pipe buffers and the save blocks until read.
        for (int i = 0; i < 1000; i++) map.setStatus(String.format("%0300d", i), CacheItem.CacheState.QUEUED);
        // held.dat is written as a plain file again, since the pipe at that path was deleted
        // above.
        map.save(app, "held.dat", new CancelFlag());
        // The updater saves through held.dat.tmp, which is a pipe here so the save hangs until
        // drained.
        new ProcessBuilder("mkfifo", pipe.getPath() + ".tmp").start().waitFor();
        ServiceController<AudioCacheUpdater> updater = Robolectric.buildService(AudioCacheUpdater.class,
                new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED).putExtra(AudioCacheUpdater.EXTRA_CACHE_FILENAME, "held.dat")
                        .putExtra(AudioCacheUpdater.EXTRA_KEY, "k").putExtra(AudioCacheUpdater.EXTRA_PATH, "/k.mp3"))
                .create().startCommand(0, 1);
        try (InputStream in = new FileInputStream(pipe.getPath() + ".tmp")) { // the save has opened it
            long end = System.currentTimeMillis() + 300; // and has filled it
            await(() -> System.currentTimeMillis() > end);
            // Cancel and destroy happen while the save is blocked on the full pipe; draining it
            // afterwards lets the save finish and report CANCELLED.
            updater.withIntent(new Intent(AudioCacheUpdater.ACTION_CANCEL)).startCommand(0, 2);
            updater.destroy();
            while (in.read() != -1) ;
        }
        await(() -> lastBroadcast("AudioCacheUpdater.broadcast.CANCELLED") != null);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("/ok.mp3");
        AudioCacheService service = download(uri);
        await(() -> service.isCached(uri));
        String path = service.getItemPath(uri);

        // Called directly with start id 2, so the DELETE needs no second controller.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        await(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(path, lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aFailingDownloadReportsItsErrorAndLeavesNoFile() {
        ServiceController<AudioCacheService> controller = startCacheService();
        // Both paths run on one controller; broadcasts are cleared per round so each ERROR seen
        // belongs to that path.
        for (String path : new String[]{"/missing.mp3", "/page.mp3"}) {
            broadcasts.clear();
            String uri = url(path);
            AudioCacheService service = download(controller, uri);
            await(() -> lastBroadcast("AudioCache.broadcast.ERROR") != null);

            Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void aScreenCacheFileIsMergedOnceAndSurvivesARestart() throws IOException {
        String uri = url("/ok.mp3");
        AudioCacheMap screenMap = new AudioCacheMap();
        // Written as another screen's cache file, with a path and a cached flag to be merged in.
        screenMap.setPath(uri, "/somewhere/track.mp3");
        screenMap.setCached(uri, true);
        screenMap.save(app, "Screen_cache.dat", new CancelFlag());

        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService service = controller.get();
        service.switchFile("audio_cache.dat");
        // audio_cache.dat does not exist yet, so the load ends in an AudioCache ERROR broadcast.
        run(AudioCacheLoader.class); // no audio_cache.dat yet
        await(() -> lastBroadcast("AudioCache.broadcast.ERROR") != null);
        service.loadAndMerge("Screen_cache.dat");
        run(AudioCacheLoader.class);
        await(() -> service.isCached(uri));
        // Once merged, the screen's cache file is deleted.
        await(() -> !app.getFileStreamPath("Screen_cache.dat").exists());
        // With the file gone, a second merge starts no loader at all.
        service.loadAndMerge("Screen_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        services.remove(controller);
        // Destroying the service starts an AudioCacheSaver that writes the merged map to
        // audio_cache.dat.
        controller.destroy(); // saves the merged map
        run(AudioCacheSaver.class);
        await(() -> app.getFileStreamPath("audio_cache.dat").exists());

        // Clearing the static map stands for a new process, so the restarted service must read the
        // saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process holds no maps
        AudioCacheService restarted = startCacheService().get();
        restarted.switchFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        await(() -> restarted.isCached(uri));
        // The file name kept is the last segment of the merged path.
        assertEquals("track.mp3", restarted.getItemFileName(uri));
    }

    @Test
    public void cacheMapRoundTripAndMissingFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("a", "/x/a.mp3");
        map.setCached("a", true);
        map.setStatusAndProgress("a", 1234, CacheItem.CacheState.PAUSED);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        map.save(app, "map.dat", new CancelFlag());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "map.dat", new CancelFlag());
        CacheItem a = loaded.getItem("a");
        assertTrue(a.cached);
        // The file name is derived from the saved path, so "/x/a.mp3" comes back as "a.mp3".
        assertEquals("a.mp3", a.fileName);
        assertEquals(1234, a.progress);
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("b"));
        // An item given only a status is not cached.
        assertFalse(loaded.isCached("b"));

        try {
            // A missing map file throws instead of leaving an empty map.
            loaded.load(app, "none.dat", new CancelFlag());
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException e) {
            // the loader turns this into FILE_NOT_FOUND
        }
    }

    @Test
    public void aFullMapDropsItsOldestItemAndDeletesItsFile() throws IOException {
        final List<String> deleted = new CopyOnWriteArrayList<>();
        // A map that holds one item, with a listener that records each deletion as the URI and the
        // ok flag.
        AudioCacheMap map = new AudioCacheMap(1, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + ok));
        // createPath gives the cache location for the URI; its folder may not exist yet, hence the
        // mkdirs.
        File file = new File(map.createPath("http://h/old.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        map.setPath("http://h/old.mp3", file.getPath());
        map.setCached("http://h/old.mp3", true);

        // Adding a second item to the full map drops the oldest, deletes its file and reports it
        // with ok true.
        map.setStatus("http://h/new.mp3", CacheItem.CacheState.QUEUED);

        assertFalse(map.contains("http://h/old.mp3"));
        assertFalse(file.exists());
        assertEquals("http://h/old.mp3 true", deleted.get(0));
    }
}
