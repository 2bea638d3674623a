package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.os.Process;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The screen Audioplayer_1591110315_5b7af00f3f with the real AudioService, AudioCacheService and
 * SetRingtoneService behind it; web tracks and stream status pages come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591110315Test {
    private static final String PM = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.";
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1591110315_5b7af00f3f> controller;
    private Audioplayer_1591110315_5b7af00f3f screen;
    private HttpServer server;
    private ExecutorService executor;
    private volatile CountDownLatch release;
    private volatile String statusPage = "7,1,12,50,6,96,Evening News";
    private List<Intent> heldDownloads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                if (release != null) release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = status ? ("<html><body>" + statusPage + "</body></html>").getBytes() : new byte[3000];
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
        if (controller != null) controller.pause().stop().destroy();
        cache.onDestroy();
        audio.onDestroy();
        server.stop(0);
        executor.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audioplayer_1591110315_5b7af00f3f.class, intent).setup();
        screen = controller.get();
        idle();
    }

    private void open() {
        open(new Intent(app, Audioplayer_1591110315_5b7af00f3f.class));
    }

    /** Runs the main looper and hands the services the intents the app started for them. */
    private void idle() {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.onStartCommand(started, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName()) && started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                } else if (heldDownloads != null && name.equals(FileDownloader.class.getName())) {
                    heldDownloads.add(started);
                } else if (name.equals(FileDownloader.class.getName()) || name.equals(SetRingtoneService.class.getName())) {
                    Class<? extends android.app.Service> type = name.equals(FileDownloader.class.getName())
                            ? FileDownloader.class : SetRingtoneService.class;
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                    for (Looper looper : ShadowLooper.getAllLoopers()) {
                        if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
                    }
                }
            }
        }
    }

    /** Lets the running background task end and delivers its result. */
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

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The entry of one group in a row's context menu; null when the menu lacks it. */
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
        Audioplayer_1591110315_5b7af00f3f_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("web", "Web").addTracks(
                new String[]{url("/;stream.mp3"), url("/song.mp3")}, new String[]{"Radio", "Song"},
                new String[]{"Live radio", "A song"}, new String[]{"stream", "url"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED"));
        idle();
    }

    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void allowStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void opensWithItsPlaylistAndTappingARowPlaysIt() {
        open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track Three", ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        row(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Track Four", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        open();
        click(R.id.play);
        assertEquals("Track Three", audio.getCurrentTitle());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Track Four", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track Three", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
        idle();
        assertEquals(1200, audio.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        open();
        row(0).performClick();
        idle();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        open();
        // the screen's tracks are its own assets: nothing to refresh
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.share);
        assertEquals("Listening to Audio Player", sharedText());
        row(0).performClick();
        idle();
        menu(R.id.share);
        assertEquals("Listening to Track Three", sharedText());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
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
        assertEquals("Track Four", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Track Four", audio.getCurrentTitle());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void launchExtraPlaysItsTrackAndToolbarColoursTheControls() {
        open(new Intent(app, Audioplayer_1591110315_5b7af00f3f.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Track Four", audio.getCurrentTitle());
        assertTrue(audio.isPlaying());
        assertEquals(ThemeUtils.resolveColorAttr(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndSurvivesRecreation() throws Exception {
        // each opening of the asset gives a new descriptor: the asset is known by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audioplayer_1591110315_5b7af00f3f/playlist_1/three.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Numbers");
        open();
        pick(0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        finishTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Track Three", text(info, R.id.title_text));
        assertEquals("Numbers", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The spoken word three.", text(info, R.id.description_text));
        // the recreated screen keeps what the dialog shows
        controller.recreate();
        screen = controller.get();
        idle();
        screen.showDialog(2);
        assertEquals("Numbers", text(ShadowDialog.getLatestDialog(), R.id.album_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusLines() throws Exception {
        open();
        loadWebPlaylist();
        pick(0, 6);
        finishTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nEvening News", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 7 (6 unique)\nPeak listeners: 12\nMax listeners: 50\nBitrate: 96 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        statusPage = "no status";
        open();
        loadWebPlaylist();
        pick(0, 6);
        finishTasks();
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        pick(0, 6);
        assertNull(screen.metadataTask);
        assertEquals("Live radio", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }

    @Test
    public void failingLoadClosesTheProgressAndSaysSo() {
        open();
        audio.getPlaylist().getItem(1).uri = "gone.wav";
        pick(1, 6);
        // Robolectric's removeDialog drops the dialog without dismissing it; no info dialog follows
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        release = new CountDownLatch(1);
        open();
        loadWebPlaylist();
        pick(0, 6);
        LoadTask task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        idle();
        release.countDown();
        finishTasks();
        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaults() {
        allowStorage();
        open();
        int[][] jobs = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] job : jobs) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, job[1]));
            pick(job[0] == 1 ? 0 : 1, job[0]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, job[1]));
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemScreen() {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        pick(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        open();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(1, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() {
        allowStorage();
        open();
        loadWebPlaylist();
        pick(0, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowSharesItsTrack() {
        open();
        pick(0, 4);
        assertEquals("Listening to Track Three", sharedText());
        loadWebPlaylist();
        pick(1, 4);
        assertEquals("Listening to Song " + url("/song.mp3"), sharedText());
    }

    @Test
    public void downloadThenPlayFromTheCachedFileThenDelete() throws Exception {
        open();
        loadWebPlaylist();
        assertNull(contextItem(0, 12));
        pick(1, 12);
        finishTasks();
        assertTrue(cache.isCached(url("/song.mp3")));
        File file = new File(cache.getItemPath(url("/song.mp3")));
        assertTrue(file.exists());
        assertNull(contextItem(1, 12));
        pick(1, 14);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        pick(1, 19);
        finishTasks();
        assertFalse(cache.isCached(url("/song.mp3")));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlay() throws Exception {
        open();
        loadWebPlaylist();
        pick(1, 11);
        finishTasks();
        assertTrue(cache.isCached(url("/song.mp3")));
        assertEquals("Song", audio.getCurrentTitle());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        heldDownloads = new ArrayList<>();
        open();
        loadWebPlaylist();
        pick(1, 12);
        assertNull(contextItem(1, 12));
        pick(1, 13);
        assertEquals(FileDownloader.ACTION_CANCEL, heldDownloads.get(1).getAction());
        assertEquals(url("/song.mp3"), heldDownloads.get(1).getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI"));
    }
}
