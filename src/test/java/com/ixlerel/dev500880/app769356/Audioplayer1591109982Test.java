package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
 * The screen Audioplayer_1591109982_735004081f with the real AudioService, AudioCacheService,
 * metadata tasks and SetRingtoneService behind it. Every track is a two-second sound to
 * Robolectric's media player; web tracks and stream status pages come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591109982Test {
    private static final String P = "com.ixlerel.dev500880.app769356.";
    private static final String PM = P + "Audioplayer_1591109982_735004081f.PlaylistManager.";
    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1591109982_735004081f> controller;
    private Audioplayer_1591109982_735004081f screen;
    private HttpServer server;
    private ServiceController<FileDownloader> downloader;
    private ExecutorService executor;
    private volatile String statusPage = "5,1,9,100,4,128,Morning Show";
    private volatile CountDownLatch release;
    private volatile boolean requested;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requested = true;
            try {
                if (release != null) release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = status ? ("<html><body>" + statusPage + "</body></html>").getBytes() : new byte[2000];
            exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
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

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open() {
        open(new Intent(app, Audioplayer_1591109982_735004081f.class));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audioplayer_1591109982_735004081f.class, intent).setup();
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
                    // one downloader, as the system keeps one running service: cancels reach it
                    if (downloader != null && shadowOf(downloader.get()).isStoppedBySelf()) downloader.destroy();
                    if (downloader == null || shadowOf(downloader.get()).isStoppedBySelf()) {
                        downloader = Robolectric.buildService(FileDownloader.class).create();
                    }
                    downloader.withIntent(started).startCommand(0, 1);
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
        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Picks the entry of one group from a row's context menu; null when the menu lacks it. */
    private MenuItem contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void pick(int index, int group) {
        assertTrue(screen.onContextItemSelected(contextItem(index, group)));
        idle();
    }

    /** The manager hands the screen a web playlist: a live stream and a downloadable track. */
    private void loadWebPlaylist() {
        Playlist web = new Playlist.PlaylistBuilder("web", "Web").addTracks(
                new String[]{url("/;stream.mp3"), url("/song.mp3")}, new String[]{"Radio", "Song"},
                new String[]{"Live radio", "A song"}, new String[]{"stream", "url"}).build();
        Audioplayer_1591109982_735004081f_PlaylistManager.setPlaylist(web);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED"));
        idle();
    }

    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void screenShowsPlaylistAndTappingRowPlaysIt() {
        open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track One", ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        row(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        open();
        click(R.id.play);
        assertEquals("Track One", service.getCurrentTitle());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.next);
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track One", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        open();
        row(0).performClick();
        idle();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // the modes are kept for the next opening
        controller.pause().stop().destroy();
        open();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        open();
        // the screen's own tracks are fixed: no refresh entry
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Player", sharedText());
        row(1).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track Two", sharedText());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void controlsTakeTheToolbarColours() {
        open();
        assertEquals(ThemeUtils.resolveColorAttr(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // the dark action bar's white text comes as -1 (none): the controls keep their light default
        assertEquals(0xDFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void leavingAndReopeningKeepsTrackAndState() {
        open();
        row(1).performClick();
        idle();
        click(R.id.pause);
        controller.pause().stop().destroy();
        idle();
        open();
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Track Two", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void launchExtraPlaysTheGivenTrackOnce() {
        open(new Intent(app, Audioplayer_1591109982_735004081f.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Track Two", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // used once: coming back to the screen leaves the paused track alone
        click(R.id.pause);
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // the screen opens its own descriptor: the asset is known by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audioplayer_1591109982_735004081f/playlist_0/one.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Voice");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        pick(0, 6);
        finishTasks();
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Voice", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("The spoken word one.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusLines() throws Exception {
        open();
        loadWebPlaylist();
        pick(0, 6);
        finishTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nMorning Show", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void recreationRestoresTheShownTrackInfo() throws Exception {
        open();
        pick(1, 6);
        finishTasks();
        controller.recreate();
        screen = controller.get();
        idle();
        // the system shows the managed dialog again, filled from the saved state
        screen.showDialog(2);
        TextView title = shadowOf(screen).getDialogById(2).findViewById(R.id.title_text);
        assertEquals("Track Two", title.getText().toString());
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        statusPage = "no status";
        open();
        loadWebPlaylist();
        pick(0, 6);
        finishTasks();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // the second time the dialog opens at once, without a task
        pick(0, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(screen.trackInfoLoader);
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
        release = new CountDownLatch(1);
        open();
        loadWebPlaylist();
        pick(0, 6);
        LoadTask task = screen.trackInfoLoader;
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        shadowOf(screen).getDialogById(3).cancel();
        idle();
        release.countDown();
        finishTasks();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsTheTrackAsDefaultRingtoneNotificationAndAlarmSound() {
        shadowOf(app).grantPermissions(STORAGE);
        open();
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            pick(1, groups[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmationLeadsToTheSystemScreen() {
        shadowOf(app).grantPermissions(STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set the sound, allow this app to modify system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        // allowed there: the sound is set on return
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        open();
        pick(0, 2);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set the sound, allow this app to save the audio file to storage.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        shadowOf(app).grantPermissions(STORAGE);
        open();
        loadWebPlaylist();
        pick(0, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rowMenuSharesTheTrack() {
        open();
        pick(1, 4);
        assertEquals("Listening to Track Two", sharedText());
        loadWebPlaylist();
        pick(1, 4);
        assertEquals("Listening to Song " + url("/song.mp3"), sharedText());
    }
    @Test
    public void aDownloadedTrackPlaysFromTheCachedFile() throws Exception {
        String song = url("/song.mp3");
        open();
        loadWebPlaylist();
        assertNull(contextItem(0, 12));
        pick(1, 12);
        await(() -> cache.isCached(song));
        assertNull(contextItem(1, 12));
        pick(1, 14);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song", service.getCurrentTitle());
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadAndPlayFromTheRowMenu() throws Exception {
        open();
        loadWebPlaylist();
        pick(1, 11);
        await(() -> service.isPlaying());
        assertTrue(cache.isCached(url("/song.mp3")));
        assertEquals("Song", service.getCurrentTitle());
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelAndDeleteFromTheRowMenu() throws Exception {
        String song = url("/song.mp3");
        release = new CountDownLatch(1);
        open();
        loadWebPlaylist();
        pick(1, 12);
        await(() -> requested && cache.getCacheItem(song).state == CacheItem.CacheState.DOWNLOADING);
        pick(1, 13);
        release.countDown();
        await(() -> cache.getCacheItem(song).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(song));
        pick(1, 12);
        await(() -> cache.isCached(song));
        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());
        pick(1, 19);
        await(() -> !cache.isCached(song));
        assertFalse(file.exists());
        assertNotNull(contextItem(1, 12));
    }
}
