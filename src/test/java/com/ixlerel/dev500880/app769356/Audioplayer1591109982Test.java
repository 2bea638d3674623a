/*
 * Robolectric tests for the screen whose playlist also comes from its PlaylistManager. The screen
 * is driven through ScreenTestSupport helpers: open, pick for the row menu, finishTasks, await and
 * the release latch. A local server, started before each test, serves web tracks and a stream
 * status page. They cover playback, the row menu, track info dialogs across recreation and
 * cancelling, setting system sounds with their permission steps, and downloads in the audio cache.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * The screen Audioplayer_1591109982_735004081f with the real AudioService, AudioCacheService,
 * metadata tasks and SetRingtoneService behind it. Every track is a two-second sound to
 * Robolectric's media player; web tracks and stream status pages come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591109982Test extends ScreenTestSupport<Audioplayer_1591109982_735004081f> {
    /**
     * Prefix of the manager's names. loadWebPlaylist appends the loaded-broadcast name to it, and
     * one test drops its trailing dot.
     */
    private static final String PM = "com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.";

    public Audioplayer1591109982Test() {
        super(Audioplayer_1591109982_735004081f.class);
    }

    @Before
    public void setUp() throws IOException {
        // Runs before each test, so the url() addresses resolve to a live server.
        startServer();
    }

    /** The manager hands the screen a web playlist: a live stream and a downloadable track. */
    private void loadWebPlaylist() {
        // The track types mark row 0 as a live stream and row 1 as a track that can be downloaded
        // and set as a sound.
        Playlist web = new Playlist.PlaylistBuilder("web", "Web").addTracks(
                new String[]{url("/;stream.mp3"), url("/song.mp3")}, new String[]{"Radio", "Song"},
                new String[]{"Live radio", "A song"}, new String[]{"stream", "url"}).build();
        // The manager holds the playlist; the broadcast makes the open screen take it, and idle()
        // lets that happen before the test goes on.
        Audioplayer_1591109982_735004081f_PlaylistManager.setPlaylist(web);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED"));
        idle();
    }

    @Test
    public void screenShowsPlaylistAndTappingRowPlaysIt() {
        open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track One", ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // the notification opens this screen, the playlist's owner
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(screen.getClass().getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        open();
        // Play with no track chosen starts the first track.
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
        // 1500 ms truncates to "0:01", as in TimeFormatter.
        dragSeekBarTo(1500);
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        open();
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A second tap moves on from ONE_TRACK to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // the modes are kept for the next opening
        controller.pause().stop().destroy();
        open();
        // After reopening, the menu still acts on the service's modes.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        open();
        // the screen's own tracks are fixed: no refresh entry
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.share);
        // With no track playing, the share text uses the screen's own title.
        assertEquals("Listening to Audio Player", sharedText());
        tapRow(1);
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
        // The controls' background is the colorPrimary that ThemeUtils.resolveColorAttr reads from
        // the screen's theme.
        assertEquals(ThemeUtils.resolveColorAttr(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // the dark action bar's white text comes as -1 (none): the controls keep their light default
        assertEquals(0xDFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void leavingAndReopeningKeepsTrackAndState() {
        open();
        tapRow(1);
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
        // The launch extra names a track index: 1 is Track Two.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Track Two", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // used once: coming back to the screen leaves the paused track alone
        click(R.id.pause);
        // The controller reruns the screen's lifecycle with the same launch intent; staying Paused
        // shows the extra is not acted on again.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // the screen opens its own descriptor: the asset is known by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The same asset and descriptor values that the screen passes to TrackInfo.read, so the
        // metadata registered below matches its source.
        AssetFileDescriptor afd = app.getAssets().openFd("Audioplayer_1591109982_735004081f/playlist_0/one.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only artist and year are registered. The title and description come from the playlist,
        // and the missing album hides its line.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Voice");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        pick(0, 6);
        finishTasks();
        // Dialog 3, the progress dialog, is gone once the load ends, and dialog 2 shows the info.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track One", text(info, R.id.title_text));
        assertEquals("The Voice", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("The spoken word one.", text(info, R.id.description_text));
        assertNull(screen.pendingTrackItem); // a recreation does not load it again
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusLines() throws Exception {
        open();
        loadWebPlaylist();
        pick(0, 6);
        finishTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        // The stream's title is followed by a blank line and the current song from the server's
        // status page.
        assertEquals("Radio\n\nMorning Show", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void recreationRestoresTheShownTrackInfo() throws Exception {
        open();
        pick(1, 6);
        finishTasks();
        // The old instance is gone after recreation, so screen is read again from the controller.
        controller.recreate();
        screen = controller.get();
        idle();
        // the system shows the managed dialog again, filled from the saved state
        screen.showDialog(2);
        TextView title = shadowOf(screen).getDialogById(2).findViewById(R.id.title_text);
        // The title comes back from the saved state without the tags being read again.
        assertEquals("Track Two", title.getText().toString());
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // Set before the screen opens, so the server answers this stream's status request without
        // listener figures.
        statusPage = "no status";
        open();
        loadWebPlaylist();
        pick(0, 6);
        finishTasks();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // the second time the dialog opens at once, without a task
        pick(0, 6);
        // The second request shows the AlertDialog directly and starts no loader, so the stream is
        // remembered as having no status page.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(screen.trackInfoLoader);
    }

    /** Recreated while an asset's tags are being read and the manager still loads the playlist. */
    @Test
    public void aPendingTrackInfoSurvivesRecreationWhileThePlaylistLoads() {
        // The manager's name without its trailing dot.
        recreateWithTrackInfoPendingWhileThePlaylistLoads(PM.substring(0, PM.length() - 1));
        assertNotNull(screen.trackInfoLoader); // the asset was found in the playlist's folder
    }

    /** The progress dialog shown with no track to load (as when restored after its load). */
    @Test
    public void progressDialogWithoutATrackClosesAndSaysSo() {
        open();
        // Dialog 3 shown with no track loading closes itself and reports that it failed.
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        // The latch is counted down only after the dialog has been cancelled, so the load cannot
        // end first.
        release = new CountDownLatch(1);
        open();
        loadWebPlaylist();
        pick(0, 6);
        // Kept in a local so that it can still be checked after the load ends.
        LoadTask task = screen.trackInfoLoader;
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        shadowOf(screen).getDialogById(3).cancel();
        idle();
        release.countDown();
        finishTasks();
        // The task is cancelled, and neither dialog appears once the held answer arrives.
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void setsTheTrackAsDefaultRingtoneNotificationAndAlarmSound() {
        // Storage access is granted first, so choosing a sound type goes straight to setting it.
        allowStorage();
        open();
        // Groups 1, 2 and 3 pair index by index with the ringtone, notification and alarm types.
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Each default starts unset and is set after its row menu choice.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            pick(1, groups[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmationLeadsToTheSystemScreen() {
        allowStorage();
        // With the write-settings operation refused, the screen asks before it sets anything.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(0, 3);
        assertEquals("To set the sound, allow this app to modify system settings.",
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        // The positive answer opens the system screen for this package's setting and waits for its
        // result.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        // allowed there: the sound is set on return
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The returned result makes the screen try again; with the operation now allowed, the
        // alarm sound is set.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        // With a rationale due, the screen explains the need in a dialog before it asks for the
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        pick(0, 2);
        assertEquals("To set the sound, allow this app to save the audio file to storage.",
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request is answered as denied, so the notification sound stays unset.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        allowStorage();
        open();
        loadWebPlaylist();
        pick(0, 2);
        // Row 0 is the live stream, so only a toast results.
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aWebTrackBecomesTheNotificationSound() {
        allowStorage();
        open();
        loadWebPlaylist();
        pick(1, 2);
        // The sound is named after the last segment of the web address, as copyToMediaStore
        // derives it: /song.mp3 gives song.mp3.
        assertEquals("song.mp3", defaultSoundName(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rowMenuSharesTheTrack() {
        open();
        pick(1, 4);
        assertEquals("Listening to Track Two", sharedText());
        loadWebPlaylist();
        pick(1, 4);
        // For a web track the shared text adds its address after the title.
        assertEquals("Listening to Song " + url("/song.mp3"), sharedText());
    }
    @Test
    public void aDownloadedTrackPlaysFromTheCachedFile() throws Exception {
        String song = url("/song.mp3");
        open();
        loadWebPlaylist();
        // The stream row has no group 12 entry, so no download is offered for a live stream.
        assertNull(contextItem(0, 12));
        // Group 12 starts the download, and await waits until the cache holds the file.
        pick(1, 12);
        await(() -> cache.isCached(song));
        // Once the track is cached, group 12 is gone from its menu.
        assertNull(contextItem(1, 12));
        pick(1, 14);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song", service.getCurrentTitle());
        // The cached file is played, so the service is not streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void rowMenuFollowsPlayPauseAndStopOfADownloadedTrack() throws Exception {
        open();
        loadWebPlaylist();
        pick(1, 12);
        await(() -> cache.isCached(url("/song.mp3")));
        pick(1, 14);
        assertNotNull(contextItem(1, 16)); // pause, stop
        pick(1, 16);
        assertNotNull(contextItem(1, 15)); // resume, stop, rewind
        pick(1, 17);
        assertNotNull(contextItem(1, 19)); // play, delete download
    }

    @Test
    public void downloadAndPlayFromTheRowMenu() throws Exception {
        open();
        loadWebPlaylist();
        pick(1, 11);
        // Group 11 downloads first and then plays, so the track is cached by the time it plays.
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
        // Waits until the server has the request and the item is DOWNLOADING, so the cancel hits a
        // running transfer.
        await(() -> requested && cache.getCacheItem(song).state == CacheItem.CacheState.DOWNLOADING);
        pick(1, 13);
        // The held answer is released only after the cancel, and the item ends CANCELLED without a
        // cached file.
        release.countDown();
        await(() -> cache.getCacheItem(song).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(song));
        pick(1, 12);
        await(() -> cache.isCached(song));
        // The path of the second download, checked on disk before and after the delete.
        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());
        pick(1, 19);
        await(() -> !cache.isCached(song));
        assertFalse(file.exists());
        // After the delete, the download entry is offered again.
        assertNotNull(contextItem(1, 12));
    }
}
