/*
 * Tests the asset and remote metadata tasks and the ringtone service under Robolectric, sending
 * every AsyncTask to a single-thread executor the test can wait on, and answering remote requests
 * from a local HTTP server. The server handler and every callback append to the shared calls list,
 * so each assertion reads what happened by its index in arrival order. finish() drains the
 * executor and then idles the main looper so callbacks run, after which that executor takes no
 * more work. The requested and release latches let one test hold a request open on the server.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Track info tasks and SetRingtoneService, through the real classes. */
@RunWith(RobolectricTestRunner.class)
public class MetaTest {
    /**
     * Used both as the asset path prefix and as the AUDIO_FOLDER extra, so the service is expected
     * to look up the track under this folder.
     */
    private static final String FOLDER = "Audioplayer_1591110759_30c700b97b/playlist_3";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds request paths, MediaResult and TrackInfo objects, "uri code" error strings and
     * broadcast action names, in the order they arrive.
     */
    private final List<Object> calls = new ArrayList<>();
    private ExecutorService executor;
    private HttpServer server;
    /**
     * Each test sets page and status before its request, and the handler reads them only when a
     * request comes in.
     */
    private String page;
    private int status;
    /**
     * Both latches stay null except in the cancel test, so in every other test the handler replies
     * at once.
     */
    private CountDownLatch requested;
    private CountDownLatch release;

    @Before
    public void setUp() throws Exception {
        executor = Executors.newSingleThreadExecutor();
        // Background work must run on this executor, because finish() can only wait for work it
        // owns.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Port 0 lets the system pick a free port, which streamUri() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().getPath());
            // The handler records the path first, then signals that the request arrived and blocks
            // for up to 5 s until the test releases it, so the task is still mid-request when it
            // is cancelled.
            if (requested != null) {
                requested.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page.getBytes("UTF-8");
            // The body length is given in bytes, so the declared length matches what is written
            // next.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Waits for the task's background work, then runs its main-thread callback. */
    private void finish() throws InterruptedException {
        executor.shutdown();
        // awaitTermination is true only after every queued task has finished, and only then can
        // idling the main looper deliver the task's main-thread callback.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    private String streamUri() {
        // The remote test shows the task requests "/7.html" on this host and port, not the path
        // given here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void fetch(String uri) throws InterruptedException {
        // A fresh executor is needed because the previous finish() shut the old one down.
        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        new RemoteMetadataTask(recorder()).execute(uri);
        finish();
    }

    private RemoteMetadataTask.MediaCallback recorder() {
        return new RemoteMetadataTask.MediaCallback() {
            @Override
            public void onResult(MediaResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        };
    }

    @Test
    public void assetTaskReturnsTheAssetsTags() throws Exception {
        AssetFileDescriptor afd = context.getAssets().openFd(FOLDER + "/eight.wav");
        // The shadow matches tags by descriptor, offset and length, so the task has to read this
        // same asset range to see them.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Eight");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Voice");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Numbers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        new AssetMetadataTask(calls::add).execute(afd);
        finish();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Eight The Voice Numbers 2020 Speech",
                info.title + " " + info.artist + " " + info.album + " " + info.year + " " + info.genre);
    }

    @Test
    public void remoteTaskReadsTheStreamsStatusPage() throws Exception {
        // The assertion below maps the values in order, 5,1,9,100,4,128: current listeners 5,
        // online 1, peak 9, max 100, unique 4, bitrate 128. The rest becomes the description, with
        // its inner comma kept and &amp; decoded.
        page = "<html><head><title>Status</title></head><body>5,1,9,100,4,128,Morning Show, Tom &amp; Jerry</body></html>";
        status = 200;
        new RemoteMetadataTask(recorder()).execute(streamUri());
        finish();

        // The server path is recorded before the callback runs, so it comes first.
        assertEquals("/7.html", calls.get(0));
        MediaResult result = (MediaResult) calls.get(1);
        assertEquals("Morning Show, Tom & Jerry", result.getDescription());
        assertEquals("1 5 4 9 100 128", result.online + " " + result.currentListeners + " " + result.uniqueListeners
                + " " + result.peakListeners + " " + result.maxListeners + " " + result.bitrate);
    }

    @Test
    public void failingFetchReportsTheErrorThenAnEmptyResult() throws Exception {
        // Each fetch adds the request path when the server is reachable, then an error string,
        // then the shared empty result. The 404 fills indices 0 to 2 with code -3, the page with
        // no status fills 3 to 5 with -1, and the stopped server adds no path and fills 6 and 7
        // with -2.
        String uri = streamUri();
        page = "not found";
        status = 404;
        fetch(uri);
        page = "<html><body>no status here</body></html>";
        status = 200;
        fetch(uri);
        server.stop(0);
        fetch(uri);

        assertEquals(uri + " -3", calls.get(1));
        // assertSame requires empty() to return one shared instance.
        assertSame(MediaResult.empty(), calls.get(2));
        assertEquals(uri + " -1", calls.get(4));
        assertSame(MediaResult.empty(), calls.get(5));
        assertEquals(uri + " -2", calls.get(6));
        assertSame(MediaResult.empty(), calls.get(7));
    }

    @Test
    public void cancelStopsTheTask() throws Exception {
        page = "<html><body>5,1,9,100,4,128,Song</body></html>";
        status = 200;
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);
        RemoteMetadataTask task = new RemoteMetadataTask(recorder());
        task.execute(streamUri());
        // The task is cancelled only once the handler is known to be holding its request.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        // The handler is released only after the cancel, so the reply arrives for a task that is
        // already cancelled.
        release.countDown();
        finish();

        // Only the request path is expected, so neither onResult nor onError may run after a
        // cancel.
        assertEquals(1, calls.size());
    }

    private Intent ringtoneIntent(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(uri, "Eight", "", Playlist.TrackType.ASSET));
        intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Starts the service as the screens do and waits for its worker and the broadcasts. */
    private void startRingtoneService(Intent intent) {
        // The service does its work on a looper other than the main one, so every other looper is
        // idled before the main one, where local broadcasts are delivered.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheDefaultOfEachType() throws IOException {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                calls.add(intent.getAction().replace("com.ixlerel.dev500880.app769356.SetRingtoneService.", ""));
            }
        }, new IntentFilter("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_SET"));
        // The two arrays are parallel, and each ringtone type is expected to land in its matching
        // standard folder.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            startRingtoneService(ringtoneIntent("eight.wav", types[i]));
            // The default URI for the type must name a MediaStore row with the expected folder and
            // file name, and its bytes must equal the asset's.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                 InputStream copy = context.getContentResolver().openInputStream(uri);
                 InputStream asset = context.getAssets().open(FOLDER + "/eight.wav")) {
                assertTrue(cursor.moveToFirst());
                assertEquals(folders[i] + " eight.wav", cursor.getString(0) + " " + cursor.getString(1));
                assertTrue(Arrays.equals(readAll(asset), readAll(copy)));
            }
        }
        // One RINGTONE_SET per start is expected, since the receiver stays registered across all
        // three types.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", calls.toString());
    }

    @Test
    public void setRingtoneServiceReportsAFailureAndSetsNothing() {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                calls.add(intent.getAction());
            }
        }, new IntentFilter("com.ixlerel.dev500880.app769356.SetRingtoneService.ERROR"));
        // With an asset that is not there, the test expects exactly one ERROR broadcast and no
        // alarm default set.
        startRingtoneService(ringtoneIntent("missing.wav", RingtoneManager.TYPE_ALARM));

        assertEquals(1, calls.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
