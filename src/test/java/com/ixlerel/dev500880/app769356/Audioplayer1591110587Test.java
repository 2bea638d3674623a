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
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The screen Audioplayer_1591110587_248f41a2b2 with the real AudioService behind it. Every track
 * is made known to Robolectric's media player as a two-second sound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591110587Test {
    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private ServiceController<?>[] services;
    private ServiceController<FileDownloader> downloader;
    private ActivityController<Audioplayer_1591110587_248f41a2b2> controller;
    private Audioplayer_1591110587_248f41a2b2 screen;

    private HttpServer server;
    private final Map<String, String> pages = new HashMap<>();
    private final AtomicInteger hits = new AtomicInteger();
    private CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app = RuntimeEnvironment.getApplication();
        services = new ServiceController<?>[]{Robolectric.buildService(AudioService.class).create(),
                Robolectric.buildService(AudioCacheService.class).create()};
        service = (AudioService) services[0].get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = (AudioCacheService) services[1].get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Receivers left registered would hear the next test's broadcasts.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> running : services) {
            running.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** A URL on this test's own server, which answers each path with its page or 404. */
    private String url(String path) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                hits.incrementAndGet();
                try {
                    hold.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                String page = pages.get(exchange.getRequestURI().getPath());
                byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The service holds this screen's playlist with these tracks; the screen takes it over. */
    private void tracks(String[] files, String... types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(files,
                new String[]{"Radio", "Song"}, new String[]{"Live talk", "A song"}, types);
        builder.key = "Audioplayer_1591110587_248f41a2b2/playlist_2";
        service.setPlaylist(builder.build());
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audioplayer_1591110587_248f41a2b2.class, intent).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the main looper and hands the service the intents the screen started for it. */
    private void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 1);
                } else if (AudioCacheService.class.getName().equals(started.getComponent().getClassName()) && started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                } else if (FileDownloader.class.getName().equals(started.getComponent().getClassName())) {
                    // One downloader runs at a time, as on a device, so a cancel reaches it.
                    if (downloader == null || shadowOf(downloader.get()).isStoppedBySelf()) {
                        downloader = Robolectric.buildService(FileDownloader.class).create();
                    }
                    downloader.withIntent(started).startCommand(0, 1);
                } else if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1);
                    for (Looper looper : ShadowLooper.getAllLoopers()) {
                        shadowOf(looper).idle();
                    }
                }
            }
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Runs the looper until the background task's result has arrived. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Long-presses the row and picks the context menu entry of that group. */
    private boolean select(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                idle();
                return true;
            }
        }
        return false;
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void opensWithItsPlaylistAndTappingRowPlaysIt() {
        open(null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track Six", ((TextView) row(1).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        row(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Six", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The controls take the toolbar's colour.
        int primary = ThemeUtils.resolveColorAttr(screen, R.attr.colorPrimary);
        assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        open(null);
        row(0).performClick();
        idle();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.next);
        assertEquals("Track Six", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track Five", service.getCurrentTitle());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        idle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        open(null);
        row(0).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track Five", share.getStringExtra(Intent.EXTRA_TEXT));
        // The refresh action is only there for a playlist that expands from a feed.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void leavingAndReopeningKeepsTrackAndState() {
        open(null);
        row(1).performClick();
        idle();
        click(R.id.pause);
        controller.pause().stop().destroy();
        idle();
        open(null);
        assertEquals("Track Six", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Track Six", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Six", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescriptionAndSurvivesRecreation() throws Exception {
        open(null);
        assertTrue(select(0, 6));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Track Five", dialogText(R.id.title_text));
        assertEquals("The spoken word five.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.shoutcast_text));
        // The recreated screen restores the shown info (Robolectric does not re-show the dialog).
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertEquals("Track Five", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusLines() throws Exception {
        pages.put("/7.html", "<html><body>3,1,10,100,7,128,Morning show</body></html>");
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        open(null);
        select(0, 6);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Radio\n\nMorning show", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (7 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("Live talk", dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsAskedOnceAndShowsItsTitle() throws Exception {
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        open(null);
        select(0, 6);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        select(0, 6);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, hits.get());
    }

    @Test
    public void spinnerWithNothingToLoadClosesAndSaysSo() {
        open(null);
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheSpinnerCancelsTheLoad() throws Exception {
        pages.put("/7.html", "3,1,10,100,7,128,Morning show");
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        hold = new CountDownLatch(1);
        open(null);
        select(0, 6);
        Dialog spinner = shadowOf(screen).getDialogById(3);
        assertTrue(spinner instanceof ProgressDialog);
        waitFor(() -> hits.get() == 1);
        spinner.cancel();
        hold.countDown();
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    /** The file name the default sound of that type points at, or null. */
    private String defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void allowSettingSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheTrack() {
        allowSettingSounds();
        open(null);
        select(0, 1);
        select(1, 2);
        select(0, 3);
        assertEquals("five.wav", defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals("six.wav", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("five.wav", defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemScreen() {
        allowSettingSounds();
        canWriteSettings(false);
        open(null);
        select(1, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.ixlerel.dev500880.app769356", settings.getDataString());
        // Back from the system screen with the grant, the alarm is set.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals("six.wav", defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        allowSettingSounds();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        select(0, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionAfterItsRationaleSetsTheSound() {
        allowSettingSounds();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open(null);
        select(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set the sound, allow this app to save the audio file to storage.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("five.wav", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotMadeARingtoneAndSharesCarryTheUrl() throws Exception {
        allowSettingSounds();
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        open(null);
        select(0, 1);
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        select(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + url("/song.wav"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCachedFile() throws Exception {
        pages.put("/song.wav", new String(new char[2000]));
        String song = url("/song.wav");
        tracks(new String[]{url("/live"), song}, "stream", "url");
        open(null);
        assertFalse(select(0, 12));
        select(1, 12);
        waitFor(() -> cache.isCached(song));
        assertFalse(select(1, 12));
        select(1, 14);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song", service.getCurrentTitle());
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadAndPlayFromTheRowMenu() throws Exception {
        pages.put("/song.wav", new String(new char[2000]));
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        open(null);
        select(1, 11);
        waitFor(() -> service.isPlaying());
        assertTrue(cache.isCached(url("/song.wav")));
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelAndDeleteFromTheRowMenu() throws Exception {
        pages.put("/song.wav", new String(new char[2000]));
        String song = url("/song.wav");
        tracks(new String[]{url("/live"), song}, "stream", "url");
        hold = new CountDownLatch(1);
        open(null);
        select(1, 12);
        waitFor(() -> hits.get() == 1);
        AtomicInteger cancels = new AtomicInteger();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancels.incrementAndGet();
            }
        }, filter);
        assertTrue(select(1, 13));
        hold.countDown();
        // One report comes from the cancel, one from the stopped download.
        waitFor(() -> cancels.get() == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(song).state);
        assertFalse(cache.isCached(song));
        select(1, 12);
        waitFor(() -> cache.isCached(song));
        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());
        select(1, 19);
        waitFor(() -> !cache.isCached(song));
        assertFalse(file.exists());
    }
}
