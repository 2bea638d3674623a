package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Track info, ringtones, share and the cache entries of the screen Audioplayer_1591110759_30c700b97b's
 * row context menu, with the real AudioService, AudioCacheService, FileDownloader, metadata tasks and
 * SetRingtoneService. Web tracks and the stream's status page come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591110759Test {
    private static final String PM = "com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.";
    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;
    private ServiceController<?>[] services;
    private ActivityController<Audioplayer_1591110759_30c700b97b> controller;
    private Audioplayer_1591110759_30c700b97b screen;
    private HttpServer server;
    private ExecutorService executor;
    private volatile CountDownLatch release;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        services = new ServiceController<?>[]{Robolectric.buildService(AudioService.class).create(), Robolectric.buildService(AudioCacheService.class).create()};
        service = (AudioService) services[0].get();
        cache = (AudioCacheService) services[1].get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (release != null) release.await(5, TimeUnit.SECONDS);
                if (path.equals("/missing.mp3")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                boolean status = path.equals("/7.html");
                byte[] body = status ? "<html><body>5,1,9,100,4,128,Morning Show</body></html>".getBytes() : new byte[2000];
                exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(200, path.equals("/slow.mp3") ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < (path.equals("/slow.mp3") ? 500 : 1); i++) { // slow: until the client hangs up
                        out.write(body, 0, path.equals("/slow.mp3") ? 100 : body.length);
                        out.flush();
                        if (path.equals("/slow.mp3")) Thread.sleep(20);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client hung up
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        executor.shutdownNow();
        // the local broadcast manager outlives the test: the screen and services unregister
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<?> running : services) running.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open() {
        controller = Robolectric.buildActivity(Audioplayer_1591110759_30c700b97b.class).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the main looper and hands the services the intents the app started for them. */
    private void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    service.onStartCommand(started, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName()) && started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                } else if (name.equals(FileDownloader.class.getName())) {
                    if (FileDownloader.ACTION_CANCEL.equals(started.getAction())) {
                        downloader.withIntent(started).startCommand(0, 2);
                    } else {
                        downloader = Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
                    }
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1);
                    for (Looper looper : ShadowLooper.getAllLoopers()) {
                        if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
                    }
                }
            }
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** Lets the running track-info task end and delivers its result. */
    private void finishTasks() throws InterruptedException {
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        idle();
    }

    /** Picks the entry of one group from a row's context menu; null when the menu lacks it. */
    private MenuItem contextItem(int index, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void pick(int index, int group) {
        assertTrue(screen.onContextItemSelected(contextItem(index, group)));
        idle();
    }

    /** The manager hands the screen a web playlist: a live stream and three downloadable tracks. */
    private void loadWebPlaylist() {
        Playlist web = new Playlist.PlaylistBuilder("web", "Web").addTracks(
                new String[]{url("/;stream.mp3"), url("/song.mp3"), url("/slow.mp3"), url("/missing.mp3")},
                new String[]{"Radio", "Song", "Slow", "Missing"}, new String[]{"Live radio", "A song", "", ""},
                new String[]{"stream", "url", "url", "url"}).build();
        Audioplayer_1591110759_30c700b97b_PlaylistManager.setCurrentPlaylist(web);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED"));
        idle();
    }

    private void allow(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The user's write-settings access, as the system screen sets it. */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private String defaultSoundName(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) return null;
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusLines() throws Exception {
        open();
        loadWebPlaylist();
        pick(0, 6);
        finishTasks();
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nMorning Show", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals("Live radio", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /** The progress dialog shown with no track to load (as when restored after its load). */
    @Test
    public void progressDialogWithoutATrackClosesAndSaysSo() {
        open();
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        open();
        release = new CountDownLatch(1);
        loadWebPlaylist();
        pick(0, 6);
        LoadTask task = screen.pendingTask;
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        shadowOf(screen).getDialogById(3).cancel();
        idle();
        release.countDown();
        finishTasks();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void rowSetsRingtoneNotificationSoundAndAlarm() {
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(1, 1);
        pick(0, 2);
        pick(1, 3);
        assertEquals("eight.wav", defaultSoundName(RingtoneManager.TYPE_RINGTONE));
        assertEquals("seven.wav", defaultSoundName(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("eight.wav", defaultSoundName(RingtoneManager.TYPE_ALARM));
        // a device without a phone is offered no ringtone
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, 1));
        assertNotNull(contextItem(0, 2));
    }

    @Test
    public void withoutWriteSettingsTheConfirmationLeadsToTheSystemScreen() {
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(0, 2);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        pick(0, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // back from the system screen with the access granted, the sound is set
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals("seven.wav", defaultSoundName(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        pick(1, 3);
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aLiveStreamIsNotSetAndSharingSendsTheTrack() {
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(0, 4);
        assertEquals("Listening to Track Seven", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        loadWebPlaylist();
        pick(0, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pick(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + url("/song.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadThenPlayFromTheCachedFileThenDelete() throws Exception {
        open();
        loadWebPlaylist();
        assertNull(contextItem(0, 12)); // a live stream is not downloaded
        pick(1, 12);
        String song = url("/song.mp3");
        await(() -> cache.isCached(song));
        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());
        assertNull(contextItem(1, 12));
        pick(1, 14);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        pick(1, 19);
        await(() -> !cache.isCached(song));
        assertFalse(file.exists());
        assertNotNull(contextItem(1, 12));
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenDone() throws Exception {
        open();
        loadWebPlaylist();
        pick(1, 11);
        await(() -> service.isPlaying());
        assertEquals("Song", service.getCurrentTitle());
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        open();
        loadWebPlaylist();
        pick(2, 12);
        String slow = url("/slow.mp3");
        await(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        pick(2, 13);
        await(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // the worker stops and drops its part of the file
        await(() -> !new File(cache.getItemPath(slow)).exists());
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void aFailingDownloadLeavesNoFileAndOffersTheDownloadAgain() throws Exception {
        open();
        loadWebPlaylist();
        pick(3, 12);
        String missing = url("/missing.mp3");
        await(() -> cache.getCacheItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isCached(missing));
        assertFalse(new File(cache.getItemPath(missing)).exists());
        assertNotNull(contextItem(3, 12));
    }
}
