/*
 * Drives the real screen through its row context menu under Robolectric: each test opens the
 * screen, sometimes swaps in a web playlist through the playlist manager and its loaded broadcast,
 * then picks a menu item by row and item id and checks the dialogs, toasts, started activities and
 * services, default sounds or cache state that result. Tracks and the stream status page come from
 * the local server started before each test. Work that runs off the main thread is waited for with
 * await or finishTasks rather than asserted straight away.
 */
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Track info, ringtones, share and the cache entries of the screen Audioplayer_1591110759_30c700b97b's
 * row context menu, with the real AudioService, AudioCacheService, FileDownloader, metadata tasks and
 * SetRingtoneService. Web tracks and the stream's status page come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591110759Test extends ScreenTestSupport<Audioplayer_1591110759_30c700b97b> {
    /**
     * Playlist manager class name plus a trailing dot, so its broadcast actions can be appended;
     * with the dot cut off it is the class name itself.
     */
    private static final String PM = "com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.";

    public Audioplayer1591110759Test() {
        // Hands the screen class to the support base so that open() builds this screen.
        super(Audioplayer_1591110759_30c700b97b.class);
    }

    @Before
    public void setUp() throws IOException {
        // Started before every test so that url() paths in the web playlist resolve to this run's
        // port.
        startServer();
    }

    /** The manager hands the screen a web playlist: a live stream and three downloadable tracks. */
    private void loadWebPlaylist() {
        // The four arrays are parallel, so list position is the row used by pick: 0 is the live
        // stream, 1 the song, 2 the slow track and 3 the missing one; only row 0 has the "stream"
        // type.
        Playlist web = new Playlist.PlaylistBuilder("web", "Web").addTracks(
                new String[]{url("/;stream.mp3"), url("/song.mp3"), url("/slow.mp3"), url("/missing.mp3")},
                new String[]{"Radio", "Song", "Slow", "Missing"}, new String[]{"Live radio", "A song", "", ""},
                new String[]{"stream", "url", "url", "url"}).build();
        Audioplayer_1591110759_30c700b97b_PlaylistManager.setCurrentPlaylist(web);
        // Setting the playlist alone does not change the screen; the loaded broadcast makes it
        // reread the current playlist, and idle() delivers that broadcast before any row is
        // picked.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED"));
        idle();
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusLines() throws Exception {
        open();
        loadWebPlaylist();
        // Item 6 on the stream row asks for track info, which shows progress dialog 3 while the
        // status page is read.
        pick(0, 6);
        finishTasks();
        // By now the progress dialog must be gone and the info dialog must have replaced it.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        // The title line is followed by a blank line and then the title the status page gives for
        // the stream.
        assertEquals("Radio\n\nMorning Show", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("Live radio", text(info, R.id.description_text));
    }

    /** Recreated while an asset's tags are being read and the manager still loads the playlist. */
    @Test
    public void aPendingTrackInfoSurvivesRecreationWhileThePlaylistLoads() {
        // Cutting the trailing dot from the prefix gives the manager's class name itself.
        recreateWithTrackInfoPendingWhileThePlaylistLoads(PM.substring(0, PM.length() - 1));
        assertNotNull(screen.pendingTask); // the asset was found in the playlist's folder
    }

    /** The progress dialog shown with no track to load (as when restored after its load). */
    @Test
    public void progressDialogWithoutATrackClosesAndSaysSo() {
        open();
        // Dialog 3 shown with no track chosen must close itself and report a toast instead of
        // loading.
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        open();
        // Set before the load so that the background work cannot finish until the latch is counted
        // down after the cancel.
        release = new CountDownLatch(1);
        loadWebPlaylist();
        pick(0, 6);
        // The task is kept before the cancel so that its state can still be checked after the
        // screen lets it go.
        LoadTask task = screen.pendingTask;
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        shadowOf(screen).getDialogById(3).cancel();
        idle();
        // Released only after the cancel has run on the main looper, so the load is cancelled
        // mid-way rather than after it ended.
        release.countDown();
        finishTasks();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        // Neither the progress dialog nor dialog 2 may be left showing after a cancelled load.
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void rowSetsRingtoneNotificationSoundAndAlarm() {
        allowStorage();
        open();
        // Items 1, 2 and 3 set the ringtone, notification sound and alarm; the asserts below show
        // that row 0 is seven.wav and row 1 is eight.wav.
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
        allowStorage();
        // With write-settings access refused, setting a sound first asks for confirmation.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(0, 2);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer opens nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        pick(0, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // back from the system screen with the access granted, the sound is set
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from the system screen makes the screen check access again and set the sound
        // it was asked for before.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals("seven.wav", defaultSoundName(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        // With a rationale required, the screen explains the storage request in a dialog before
        // asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        pick(1, 3);
        assertEquals(app.getString(R.string.file_save_permission_request),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The permission request uses request code 3, the code answered below.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so no sound may be set and no service may be
        // started.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aLiveStreamIsNotSetAndSharingSendsTheTrack() {
        allowStorage();
        open();
        // Item 4 shares; for a local track the text is the title alone, while for a web track the
        // URL is appended.
        pick(0, 4);
        assertEquals("Listening to Track Seven", sharedText());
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
        // Item 12 downloads; it is absent for the live stream and for a track already cached, and
        // offered again once the file is deleted.
        assertNull(contextItem(0, 12)); // a live stream is not downloaded
        pick(1, 12);
        String song = url("/song.mp3");
        await(() -> cache.isCached(song));
        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());
        assertNull(contextItem(1, 12));
        // Item 14 plays the cached copy, so the service is playing without streaming.
        pick(1, 14);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Item 19 deletes the download; the cache entry and the file must both be gone before item
        // 12 comes back.
        pick(1, 17); // a playing track is stopped before its download is deleted
        pick(1, 19);
        await(() -> !cache.isCached(song));
        assertFalse(file.exists());
        assertNotNull(contextItem(1, 12));
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenDone() throws Exception {
        open();
        loadWebPlaylist();
        // Item 11 downloads and then plays; await polls until playback starts from the downloaded
        // file rather than the stream.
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
        // Row 2 is the slow track, so the state is still DOWNLOADING when item 13 cancels it.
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
        // Row 3 fails to download, so its state ends as ERROR, no file is kept and item 12 is
        // offered again.
        await(() -> cache.getCacheItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isCached(missing));
        assertFalse(new File(cache.getItemPath(missing)).exists());
        assertNotNull(contextItem(3, 12));
    }
}
