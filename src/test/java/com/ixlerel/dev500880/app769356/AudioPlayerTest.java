/*
 * Robolectric tests for the player screen and the SoundboardService. They open the screen through
 * ScreenTestSupport, act on views and menus, and check the results on both the views and the
 * service field. Each test starts from a fresh screen. The soundboard tests instead build the
 * service directly and deliver actions through send, which runs the main looper after each one.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RobolectricTestRunner;

/**
 * The player screen Audioplayer_1591110759_30c700b97b with the real AudioService behind it, and
 * the SoundboardService's actions. Every track is made known to Robolectric's media player as a
 * two-second sound.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest extends ScreenTestSupport<Audioplayer_1591110759_30c700b97b> {
    /**
     * The package prefix of the soundboard action and extra names, e.g. "PLAY" becomes P +
     * "soundboard.action.PLAY".
     */
    private static final String P = "com.ixlerel.dev500880.app769356.";

    public AudioPlayerTest() {
        // The screen class is handed to the base class, which opens that screen.
        super(Audioplayer_1591110759_30c700b97b.class);
    }

    @Test
    public void screenShowsPlaylistAndTappingRowPlaysIt() {
        open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The screen's playlist resources hold two tracks, and no track is shown until one is
        // chosen.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("No track", text(R.id.track_title));
        // Row 1 is the second track, Track Eight.
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Eight", text(R.id.track_title));
        // The two-second sound is 2000 ms, which TimeFormatter shows as "0:02"; the seek bar's max
        // is the length in milliseconds.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // While a track plays, pause is shown and play is hidden; pausing swaps them.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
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
        // next moves from Track Seven to Track Eight, and prev moves back.
        click(R.id.next);
        assertEquals("Track Eight", service.getCurrentTitle());
        assertEquals("Track Eight", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track Seven", service.getCurrentTitle());
        // A drag to 1500 ms seeks the service, and 1500 ms truncates to "0:01".
        dragSeekBarTo(1500);
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        open();
        tapRow(0);
        // Each button tap changes the mode on the service and announces it in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The repeat button's icon follows the mode, here the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // A finished track plays again under ONE_TRACK.
        service.skip();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The title is still Track Seven, so the repeat did not advance to Track Eight.
        assertEquals("Track Seven", service.getCurrentTitle());
        // Menu entries set the modes directly, and the icon changes with them.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Under OFF the last track ends the playing.
        service.next();
        idle();
        service.skip();
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        open();
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the current title.
        assertEquals("Listening to Track Seven", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With this playlist the entry answers with a toast, even though a track is playing.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stopping clears the shown title and brings the play button back.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void leavingAndReopeningKeepsTrackAndState() {
        open();
        tapRow(1);
        click(R.id.pause);
        // The screen is fully destroyed while the service keeps its track and paused state for the
        // new screen that open() creates.
        controller.pause().stop().destroy();
        idle();
        open();
        assertEquals("Track Eight", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        // Play resumes the kept track rather than starting the first one.
        assertEquals("Track Eight", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void notificationControlsActOnTheService() {
        open();
        tapRow(0);
        // Playing puts the service in the foreground with a notification that names the track and
        // opens this screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Track Seven", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Audioplayer_1591110759_30c700b97b.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // previous, pause, next, stop
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        notification = shadowOf(service).getLastForegroundNotification();
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 3);
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        service.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 4);
        idle();
        assertEquals("Track Eight", service.getCurrentTitle());
        // Stop also ends the foreground state, not only the playback.
        service.onStartCommand(shadowOf(notification.actions[3].actionIntent).getSavedIntent(), 0, 5);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackInfoFromTheRowMenuShowsTheTrack() throws Exception {
        open();
        // An item with id 0 in group 6 leads to the info dialog of the first track, Track Seven,
        // as the assertions show.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // The asset's tags are read on a background thread; the dialog follows on the main one.
        for (int i = 0; i < 50 && !screen.showingTrackInfo; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // getRootView from a view inside the dialog lets the later lookups search the whole
        // dialog.
        View infoView = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertEquals("Track Seven", ((TextView) infoView.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The spoken word seven.", ((TextView) infoView.findViewById(R.id.description_text)).getText().toString());
        assertNull(screen.pendingItem); // a recreation does not load it again
    }

    private void send(SoundboardService board, String action, Intent intent) {
        // Builds the full action name, e.g. "PAUSE" becomes P + "soundboard.action.PAUSE".
        intent.setAction(P + "soundboard.action." + action);
        board.onStartCommand(intent, 0, 1);
        // Running the main looper lets work posted by the command finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundboardActions() {
        // Built directly rather than bound through a screen, so the test owns its lifecycle.
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        // The board gets the same four resource arrays as the player screen, with its key set by
        // hand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audioplayer_1591110759_30c700b97b_track_files,
                R.array.Audioplayer_1591110759_30c700b97b_track_titles, R.array.Audioplayer_1591110759_30c700b97b_track_descriptions, R.array.Audioplayer_1591110759_30c700b97b_track_types);
        builder.key = "Audioplayer_1591110759_30c700b97b/playlist_3";
        board.setPlaylist(builder.build());
        send(board, "PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 0));
        assertEquals(AudioService.PlaybackState.Playing, board.getPlaybackState());
        // The soundboard notification adds " (playing)" after the title.
        assertEquals("Track Seven (playing)", shadowOf(board).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        board.seekTo(1200);
        send(board, "PLAY", new Intent());
        // PLAY without an index on the playing sound restarts it, so 1200 ms becomes 0.
        assertEquals(0, board.getPosition());
        send(board, "PAUSE", new Intent());
        assertEquals(AudioService.PlaybackState.Paused, board.getPlaybackState());
        // PAUSE_IF_PLAYING while already paused changes nothing, so the next PLAY_IF_PAUSED
        // resumes.
        send(board, "PAUSE_IF_PLAYING", new Intent());
        send(board, "PLAY_IF_PAUSED", new Intent());
        assertEquals(AudioService.PlaybackState.Playing, board.getPlaybackState());
        send(board, "PAUSE_IF_PLAYING", new Intent());
        assertEquals(AudioService.PlaybackState.Paused, board.getPlaybackState());
        send(board, "PLAY", new Intent());
        board.seekTo(1500);
        send(board, "REWIND", new Intent());
        // REWIND returns to 0 from 1500 ms without stopping the sound.
        assertEquals(0, board.getPosition());
        // The system broadcast sent when audio output is about to become loud, e.g. on unplugging
        // headphones, pauses the board.
        app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, board.getPlaybackState());
        // A finished sound is not followed by the next one on the board.
        send(board, "SKIP", new Intent());
        // The board is Stopped rather than playing the second sound.
        assertEquals(AudioService.PlaybackState.Stopped, board.getPlaybackState());
        // URL plays any uri; the TITLE extra becomes its current title.
        send(board, "URL", new Intent().setData(android.net.Uri.parse("file:///sdcard/Ringtones/bell.wav")).putExtra(P + "extra.TITLE", "Bell"));
        assertEquals(AudioService.PlaybackState.Playing, board.getPlaybackState());
        assertEquals("Bell", board.getCurrentTitle());
        send(board, "STOP", new Intent());
        assertEquals(AudioService.PlaybackState.Stopped, board.getPlaybackState());
    }

    @Test
    public void soundboardNotificationButtonsRewindAndSkip() {
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        // Without a TITLE extra the sound still plays from the given uri.
        send(board, "URL", new Intent().setData(android.net.Uri.parse("file:///sdcard/Ringtones/bell.wav")));
        board.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, board.getPosition());
        Notification notification = shadowOf(board).getLastForegroundNotification();
        // previous, pause, next, stop
        board.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, board.getPosition());
        // The third button ends the sound, and since nothing follows on a board, the state is
        // Stopped.
        board.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 3);
        assertEquals(AudioService.PlaybackState.Stopped, board.getPlaybackState());
    }
}
