/*
 * Exercises the second player screen against the live AudioService and cache through this test's
 * own HTTP handler. The handler serves pages by path, counts every request in hits, and waits on
 * hold before answering, so tests can stall a load, see that it reached the server and then
 * release it. tracks() puts a web playlist into the service under the screen's playlist key before
 * open(). dialogText reads the latest dialog and gives null for hidden fields, so the tests can
 * assert that a field is absent.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen Audioplayer_1591110587_248f41a2b2 with the real AudioService behind it. Every track
 * is made known to Robolectric's media player as a two-second sound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591110587Test extends ScreenTestSupport<Audioplayer_1591110587_248f41a2b2> {
    /**
     * Path to response body; a path with no entry gets a 404.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Counts requests as they arrive, before the hold; tests wait on it to know a load is in
     * flight, or to prove that a status page was asked for only once.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A latch at zero lets every request through at once; tests that need a stalled server replace
     * it with a count of one before open().
     */
    private CountDownLatch hold = new CountDownLatch(0);

    public Audioplayer1591110587Test() {
        super(Audioplayer_1591110587_248f41a2b2.class);
    }

    /** This test's own server answers each path with its page or 404. */
    @Before
    public void setUp() throws IOException {
        startServer(exchange -> {
            hits.incrementAndGet();
            try {
                // The wait is bounded, so a stalled request is answered after five seconds even if
                // the test never counts down.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted handler returns without sending any response.
                return;
            }
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // A length of -1 tells the HTTP server there is no body, which is used for the 404;
            // every response, including status pages, is labelled audio/wav.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** The service holds this screen's playlist with these tracks; the screen takes it over. */
    private void tracks(String[] files, String... types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(files,
                new String[]{"Radio", "Song"}, new String[]{"Live talk", "A song"}, types);
        // The key names this screen's own playlist folder, so the screen treats the service's
        // playlist as its own.
        builder.key = "Audioplayer_1591110587_248f41a2b2/playlist_2";
        service.setPlaylist(builder.build());
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsPlaylistAndTappingRowPlaysIt() {
        open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track Six", ((TextView) row(1).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Six", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, only the pause button is visible.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The controls take the toolbar's colour.
        int primary = ThemeUtils.resolveColorAttr(screen, R.attr.colorPrimary);
        assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void playPausePreviousNextAndSeek() {
        open();
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.next);
        assertEquals("Track Six", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track Five", service.getCurrentTitle());
        dragSeekBarTo(1500);
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        // Modes chosen before anything plays are carried into the service once a row is tapped.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        // The check marks are only refreshed by onPrepareOptionsMenu, so it is called before they
        // are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        open();
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track Five", share.getStringExtra(Intent.EXTRA_TEXT));
        // The refresh action is only there for a playlist that expands from a feed.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop is handled after posting, so idle() runs before the state is checked.
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void leavingAndReopeningKeepsTrackAndState() {
        open();
        tapRow(1);
        click(R.id.pause);
        controller.pause().stop().destroy();
        idle();
        open();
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
        open();
        pick(0, 6);
        // Waits up to 5000 ms for the info dialog to replace the spinner, whose id is 3 and which
        // is gone by then.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Track Five", dialogText(R.id.title_text));
        assertEquals("The spoken word five.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(screen.pendingTrackItem); // a recreation does not load it again
        // The recreated screen restores the shown info (Robolectric does not re-show the dialog).
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertEquals("Track Five", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusLines() throws Exception {
        // The status page path is /7.html, and the HTML wrapper is tolerated; mapped fields give 3
        // listeners with 7 unique, peak 10, max 100 and 128 kbps.
        pages.put("/7.html", "<html><body>3,1,10,100,7,128,Morning show</body></html>");
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        open();
        pick(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        assertEquals("Radio\n\nMorning show", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (7 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("Live talk", dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsAskedOnceAndShowsItsTitle() throws Exception {
        // With no page at /7.html the status request gets a 404, and the second info request is
        // answered without going to the server, so hits stays at 1.
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        open();
        pick(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        pick(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals(1, hits.get());
    }

    @Test
    public void spinnerWithNothingToLoadClosesAndSaysSo() {
        open();
        // Showing the spinner with no track pending makes it close itself and report the failure.
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheSpinnerCancelsTheLoad() throws Exception {
        pages.put("/7.html", "3,1,10,100,7,128,Morning show");
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        // The stalled server keeps the status request open; waiting for hits == 1 makes sure the
        // cancel lands mid-load, and the sleep gives the released response time to come back
        // before the test checks that neither dialog was left.
        hold = new CountDownLatch(1);
        open();
        pick(0, 6);
        Dialog spinner = shadowOf(screen).getDialogById(3);
        assertTrue(spinner instanceof ProgressDialog);
        await(() -> hits.get() == 1, 5000);
        spinner.cancel();
        hold.countDown();
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    private void allowSettingSounds() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        allowStorage();
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheTrack() {
        allowSettingSounds();
        open();
        pick(0, 1);
        pick(1, 2);
        pick(0, 3);
        // Rows 0 and 1 hold five.wav and six.wav, so the ringtone and alarm come from row 0 and
        // the notification from row 1.
        assertEquals("five.wav", defaultSoundName(RingtoneManager.TYPE_RINGTONE));
        assertEquals("six.wav", defaultSoundName(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("five.wav", defaultSoundName(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemScreen() {
        allowSettingSounds();
        // The second call overrides the allowed write-settings op, leaving only storage allowed.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        pick(1, 3);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.ixlerel.dev500880.app769356", settings.getDataString());
        // Back from the system screen with the grant, the alarm is set.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from the system screen with the op now allowed finishes the pending action,
        // setting six.wav as the alarm from row 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals("six.wav", defaultSoundName(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        allowSettingSounds();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(0, 2);
        // The permission request code equals the action number, 2 for the notification.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(defaultSoundName(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionAfterItsRationaleSetsTheSound() {
        allowSettingSounds();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a rationale due, the screen shows its explanation first, and the positive button
        // triggers the permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        pick(0, 2);
        assertEquals("To set the sound, allow this app to save the audio file to storage.",
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result finishes the pending action and sets five.wav as the notification.
        idle();
        assertEquals("five.wav", defaultSoundName(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotMadeARingtoneAndSharesCarryTheUrl() throws Exception {
        allowSettingSounds();
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        open();
        pick(0, 1);
        // The stream row refuses action 1, leaving the ringtone unset, while sharing row 1 carries
        // the song's URL.
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSoundName(RingtoneManager.TYPE_RINGTONE));
        pick(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + url("/song.wav"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCachedFile() throws Exception {
        // A 2000-character body gives the download something to write.
        pages.put("/song.wav", new String(new char[2000]));
        String song = url("/song.wav");
        tracks(new String[]{url("/live"), song}, "stream", "url");
        open();
        assertNull(contextItem(0, 12));
        pick(1, 12);
        await(() -> cache.isCached(song), 5000);
        assertNull(contextItem(1, 12));
        pick(1, 14);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song", service.getCurrentTitle());
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadAndPlayFromTheRowMenu() throws Exception {
        pages.put("/song.wav", new String(new char[2000]));
        tracks(new String[]{url("/live"), url("/song.wav")}, "stream", "url");
        open();
        pick(1, 11);
        await(() -> service.isPlaying(), 5000);
        assertTrue(cache.isCached(url("/song.wav")));
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelAndDeleteFromTheRowMenu() throws Exception {
        pages.put("/song.wav", new String(new char[2000]));
        String song = url("/song.wav");
        tracks(new String[]{url("/live"), song}, "stream", "url");
        // The stall keeps the download open long enough for the cancel to land while it is in
        // flight.
        hold = new CountDownLatch(1);
        open();
        pick(1, 12);
        await(() -> hits.get() == 1, 5000);
        AtomicInteger cancels = new AtomicInteger();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        // The filter carries the default category alongside the cancel action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancels.incrementAndGet();
            }
        }, filter);
        pick(1, 13);
        hold.countDown();
        // One report comes from the cancel, one from the stopped download.
        await(() -> cancels.get() == 2, 5000);
        // After the cancel the item is recorded as CANCELLED and is not cached.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(song).state);
        assertFalse(cache.isCached(song));
        // Downloading again succeeds, because hold was counted down and stays at zero.
        pick(1, 12);
        await(() -> cache.isCached(song), 5000);
        File file = new File(cache.getItemPath(song));
        assertTrue(file.exists());
        // Action 19 deletes the cached file.
        pick(1, 19);
        await(() -> !cache.isCached(song), 5000);
        assertFalse(file.exists());
    }
}
