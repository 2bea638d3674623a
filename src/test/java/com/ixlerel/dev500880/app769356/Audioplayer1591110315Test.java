/*
 * Drives the audio player screen under Robolectric against the live AudioService, cache and
 * sound-setting services, checking playback controls, shuffle and repeat, the options and row
 * menus, track-info dialogs, default sounds with their permission paths, and downloads. Each test
 * calls open() first, then acts with click, tapRow, menu or pick(row, action), where the second
 * argument of pick selects the row-menu action by number. Background work must be drained with
 * finishTasks or await before asserting. The stream tests depend on statusPage, which the local
 * server serves, and on loadWebPlaylist, which replaces the asset playlist.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The screen Audioplayer_1591110315_5b7af00f3f with the real AudioService, AudioCacheService and
 * SetRingtoneService behind it; web tracks and stream status pages come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591110315Test extends ScreenTestSupport<Audioplayer_1591110315_5b7af00f3f> {
    /**
     * Prefix for the playlist manager's intents; joined with "broadcast.PLAYLIST_LOADED" it forms
     * the full action that loadWebPlaylist sends.
     */
    private static final String PM = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.";

    public Audioplayer1591110315Test() {
        super(Audioplayer_1591110315_5b7af00f3f.class);
    }

    @Before
    public void setUp() throws IOException {
        // Comma-separated stream status that the server serves; the stream test below maps it as 7
        // listeners, 6 unique, peak 12, max 50 and 96 kbps, with the last field as the show title.
        // The test that sets "no status" after setup shows the field is read when a request
        // arrives, not when the server starts.
        statusPage = "7,1,12,50,6,96,Evening News";
        startServer();
    }

    /**
     * Idles after the click so that work posted by the menu handler has run before the caller
     * asserts.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    /** The manager hands the screen a web playlist: a live stream and a downloadable track. */
    private void loadWebPlaylist() {
        // The four arrays run in parallel as URIs, titles, descriptions and types, so index 0 is
        // the live stream "/;stream.mp3" and index 1 is the downloadable song.
        Audioplayer_1591110315_5b7af00f3f_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("web", "Web").addTracks(
                new String[]{url("/;stream.mp3"), url("/song.mp3")}, new String[]{"Radio", "Song"},
                new String[]{"Live radio", "A song"}, new String[]{"stream", "url"}).build());
        // The broadcast must follow setCurrentPlaylist, because the screen only picks up the new
        // playlist when the broadcast arrives, and idle() delivers it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED"));
        idle();
    }

    @Test
    public void opensWithItsPlaylistAndTappingARowPlaysIt() {
        open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track Three", ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());
        // The title bar reads "No track" until a row is played.
        assertEquals("No track", text(R.id.track_title));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Four", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        open();
        // Play with no track chosen starts the first row.
        click(R.id.play);
        assertEquals("Track Three", service.getCurrentTitle());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track Four", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track Three", text(R.id.track_title));
        // Dragging to 1200 ms shows "0:01", so the label drops the partial second rather than
        // rounding.
        dragSeekBarTo(1200);
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        open();
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The repeat button cycles: the first press gives one-track repeat with this toast, and
        // the second press gives all-tracks repeat.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu items set the modes directly instead of cycling.
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        open();
        // the screen's tracks are its own assets: nothing to refresh
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.share);
        // With nothing played, the share text names the app instead of a track.
        assertEquals("Listening to Audio Player", sharedText());
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to Track Three", sharedText());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void leavingAndReopeningKeepsTrackAndState() {
        open();
        tapRow(1);
        click(R.id.pause);
        // Tearing the screen down fully leaves the service's track and paused state for the new
        // screen to pick up.
        controller.pause().stop().destroy();
        idle();
        open();
        assertEquals("Track Four", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Track Four", service.getCurrentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void launchExtraPlaysItsTrackAndToolbarColoursTheControls() {
        // The AutoPlayTrack extra is a row index, so 1 starts Track Four as soon as the screen
        // opens.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Track Four", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        assertEquals(ThemeUtils.resolveColorAttr(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndSurvivesRecreation() throws Exception {
        // each opening of the asset gives a new descriptor: the asset is known by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audioplayer_1591110315_5b7af00f3f/playlist_1/three.wav");
        // The metadata key is built from the asset's offset, which matches the transform above, so
        // the retriever finds "Numbers" whichever descriptor the screen opens.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Numbers");
        open();
        // Action 6 is track info: a ProgressDialog shows first, and the info dialog only replaces
        // it once finishTasks has run the load.
        pick(0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        finishTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Track Three", text(info, R.id.title_text));
        assertEquals("Numbers", text(info, R.id.album_text));
        // A tag with no value hides its row instead of showing it empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The spoken word three.", text(info, R.id.description_text));
        // the recreated screen keeps what the dialog shows
        controller.recreate();
        screen = controller.get();
        idle();
        // Dialog id 2 is the info dialog; the recreated screen rebuilds it from the state it kept.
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
        // The title joins the track title and the status page's last field with a blank line
        // between them.
        assertEquals("Radio\n\nEvening News", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 7 (6 unique)\nPeak listeners: 12\nMax listeners: 50\nBitrate: 96 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // A page that is not in the comma format gives no status, and the screen remembers this
        // for the stream.
        statusPage = "no status";
        open();
        loadWebPlaylist();
        pick(0, 6);
        finishTasks();
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        pick(0, 6);
        // On the second pick no load task is started, and the info dialog opens straight away from
        // the playlist item's own fields.
        assertNull(screen.metadataTask);
        assertEquals("Live radio", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }

    @Test
    public void failingLoadClosesTheProgressAndSaysSo() {
        open();
        // Pointing row 1 at a missing asset makes the metadata load fail.
        service.getPlaylist().getItem(1).uri = "gone.wav";
        pick(1, 6);
        // Robolectric's removeDialog drops the dialog without dismissing it; no info dialog follows
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        // The latch at one count keeps the load from finishing before the cancel; counting it down
        // afterwards lets the load end, and the task must then report cancelled with no dialog
        // showing.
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
        // Each pair is an action number and a RingtoneManager type; the ringtone is taken from row
        // 0 and the other two from row 1.
        int[][] jobs = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] job : jobs) {
            // Each default starts unset, so a non-null value afterwards can only come from the
            // action.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, job[1]));
            pick(job[0] == 1 ? 0 : 1, job[0]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, job[1]));
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemScreen() {
        // With the write-settings op errored, the action shows an explanation first, and its
        // positive button opens the system screen for this package.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(0, 2);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        open();
        // Showing a rationale makes the screen explain before it asks; the request code it then
        // uses is the action number, 3 for the alarm.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(1, 3);
        assertEquals(screen.getString(R.string.file_save_permission_request),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // A refusal starts no service and leaves the alarm unset.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() {
        allowStorage();
        open();
        loadWebPlaylist();
        // Action 2 on the stream row is refused with a toast naming the notification sound.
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
        // Sharing a web track appends its URL to the title.
        assertEquals("Listening to Song " + url("/song.mp3"), sharedText());
    }

    @Test
    public void downloadThenPlayFromTheCachedFileThenDelete() throws Exception {
        open();
        loadWebPlaylist();
        // The download action (12) is absent for a stream, and absent again once the track is
        // cached.
        assertNull(contextItem(0, 12));
        pick(1, 12);
        await(() -> cache.isCached(url("/song.mp3")));
        assertTrue(cache.isCached(url("/song.mp3")));
        File file = new File(cache.getItemPath(url("/song.mp3")));
        assertTrue(file.exists());
        assertNull(contextItem(1, 12));
        // Action 14 plays the cached file, so the service does not stream.
        pick(1, 14);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        pick(1, 17); // a playing track is stopped before its download is deleted
        // Action 19 deletes the download, and its file must go with it.
        pick(1, 19);
        await(() -> !cache.isCached(url("/song.mp3")));
        assertFalse(cache.isCached(url("/song.mp3")));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlay() throws Exception {
        open();
        loadWebPlaylist();
        // Action 11 downloads the track and then plays it, so once playback starts the file is
        // already cached.
        pick(1, 11);
        await(() -> service.isPlaying());
        assertTrue(cache.isCached(url("/song.mp3")));
        assertEquals("Song", service.getCurrentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        // A non-null list keeps download intents instead of running them; the queued download is
        // the first entry and the cancel the second.
        heldDownloads = new ArrayList<>();
        open();
        loadWebPlaylist();
        pick(1, 12);
        assertNull(contextItem(1, 12));
        // Action 13 cancels the queued download, and the cancel intent names the track by its URL.
        pick(1, 13);
        assertEquals(FileDownloader.ACTION_CANCEL, heldDownloads.get(1).getAction());
        assertEquals(url("/song.mp3"), heldDownloads.get(1).getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI"));
    }
}
