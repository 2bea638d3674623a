/*
 * Plays a playlist with one reused MediaPlayer, as a service that screens both start and bind to.
 * Commands come in as start intents, from screens and from the notification's buttons, or as
 * direct calls through the binder. load() resets the player, picks the source (an asset, a cached
 * file or a URL) and prepares it asynchronously. onPrepared then starts playback through
 * setPlaybackState, which every state change goes through. That method copies the state to the
 * playlist and to the track's cache entry, and sends STATE_CHANGED. At the end of a track, the
 * playlist's advance decides what follows; if nothing does, the service stops and calls stopSelf.
 * Playlists loaded elsewhere reach the running instance through the static deliverPlaylist.
 */
package com.ixlerel.dev500880.app769356;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist it is given, one track after another, with MediaPlayer. Screens bind to it
 * and send it the actions below; it reports back through local broadcasts and shows a
 * notification with controls while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Every action, extra and broadcast name starts with this prefix, and receivers match them by
     * exact string.
     */
    static final String PREFIX = "com.ixlerel.dev500880.app769356.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The running service, so the playlist managers' static calls can reach it.
     */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /**
     * Preparing lasts from load() to onPrepared; only Playing and Paused count as prepared for
     * position, duration and seeking.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    public enum FocusState {
        NoFocus, Focused
    }

    public enum PlayerCommand {
        SEEK_TO
    }

    /**
     * Created on the first load and reset for later ones; it is released only in onDestroy.
     */
    Player player;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusChangeListener;
    /**
     * The track a playlist handed over with auto-play on starts at.
     */
    public int startIndex;
    /**
     * True only inside deliverPlaylist's hand-over, so other setPlaylist calls never start
     * playback.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String notificationText = "";
    /**
     * Recomputed on every load from the source actually given to the player.
     */
    private boolean streaming;
    /**
     * True only after a pause that the user did not ask for, so a returning focus gain resumes
     * playback.
     */
    private boolean resumeOnFocusGain;
    private AudioFocusRequest focusRequest;
    /**
     * The playlist id a play request is waiting for, with the track to start at; it is null when
     * nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Posts to the main thread; deliverPlaylist uses it to move work off the managers' thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A MediaPlayer that knows which commands fit its current track: a live stream has no
     * length and cannot seek.
     */
    final class Player extends MediaPlayer {
        boolean supports(PlayerCommand command) {
            // The command is not examined: SEEK_TO is the only one, and it needs a prepared track
            // with a positive duration.
            return (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) && this.getDuration() > 0;
        }
    }

    /**
     * Requests and gives up audio focus, and follows what other apps do with it: a short loss
     * pauses until focus comes back, a duck lowers the volume, a lasting loss pauses for good.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioManager audioManager() {
            return (AudioManager) AudioService.this.getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * API 26 and higher use the request object; the other overloads below use the older
         * listener-and-stream calls.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return this.audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int durationHint) {
            return this.audioManager().requestAudioFocus(this, AudioService.this.getStreamType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return this.audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return this.audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                AudioService.this.focusState = FocusState.Focused;
                if (AudioService.this.player != null) {
                    // Full volume is restored on every gain, which undoes a duck.
                    AudioService.this.player.setVolume(1.0f, 1.0f);
                }
                // A pause the user asked for set resumeOnFocusGain to false, so it stays paused.
                if (AudioService.this.resumeOnFocusGain && AudioService.this.playbackState == PlaybackState.Paused) {
                    AudioService.this.resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (AudioService.this.player != null) {
                    // Ducking lowers both channels to 0.2 of full volume until focus returns.
                    AudioService.this.player.setVolume(0.2f, 0.2f);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // focusState stays Focused here, so the later resume does not ask for focus again.
                AudioService.this.pause(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Marking NoFocus makes the next play ask for focus again, and pause(true) stops
                // any automatic resume.
                AudioService.this.focusState = FocusState.NoFocus;
                AudioService.this.pause(true);
            }
        }
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * A play request that waited for its playlist to be loaded goes on once the manager hands the
     * playlist over. The managers call from their own thread, so the work moves to the main one.
     */
    private static void deliverPlaylist(final Playlist loaded) {
        // With no running service, the loaded playlist is dropped.
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist the waiting request named is taken; other hand-overs are
                    // ignored.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                        service.pendingPlaylistId = null;
                        service.startIndex = service.pendingTrackIndex;
                        // Example: a request waiting for "a" at track 3 sets startIndex to 3, and
                        // setPlaylist plays track 3 if it is valid; auto-play is then turned off
                        // again.
                        service.setAutoPlay(true);
                        service.setPlaylist(loaded);
                        service.setAutoPlay(false);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.focusChangeListener = new FocusListener();
        // Replaced by every new instance, so the static calls always reach the latest one.
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.abandonAudioFocus();
        this.stopForeground(true);
        if (running.get() == this) {
            // Cleared only if it still points to this instance, so a newer instance is not lost.
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are compared by exact string, and unknown actions are ignored.
            if (this.getPlayAction().equals(action)) {
                this.play(intent);
            } else if (this.getPauseAction().equals(action)) {
                this.pause(true);
            } else if (this.getStopAction().equals(action)) {
                this.stop();
            } else if (this.getPreviousAction().equals(action)) {
                this.previous();
            } else if (this.getNextAction().equals(action)) {
                this.next();
            }
        }
        // Not restarted by the system after being killed; a new start or bind brings it back.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    int getStreamType() {
        // The legacy focus request and the player's audio attributes both use this stream.
        return AudioManager.STREAM_MUSIC;
    }

    int getNotificationId() {
        // The same id on every call, so each update replaces the shown notification.
        return 1;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(this.getStreamType()).build();
    }

    AudioFocusRequest getFocusRequest() {
        // Kept, so abandoning passes the same request that was granted.
        if (this.focusRequest == null) {
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(this.getAudioAttributes()).setOnAudioFocusChangeListener(this.focusChangeListener).build();
        }
        return this.focusRequest;
    }

    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asked only when not already focused; the state changes only when focus is granted,
            // and load() plays either way.
            if (this.focusState != FocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.requestFocus(this.getFocusRequest())) {
                this.focusState = FocusState.Focused;
            }
        } else if (this.focusState != FocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            this.focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state returns to NoFocus only when the system confirms it.
            if (this.focusState == FocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.abandonFocus(this.getFocusRequest())) {
                this.focusState = FocusState.NoFocus;
            }
        } else if (this.focusState == FocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.abandonFocus()) {
            this.focusState = FocusState.NoFocus;
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Takes the playlist without interrupting the track that plays. With auto-play on, its track
     * at startIndex starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes the service's current repeat mode and state, so both agree from
            // the start.
            playlist.repeatMode = this.repeatMode;
            playlist.playbackState = this.playbackState;
            // An invalid startIndex leaves the playlist set without playing anything.
            if (this.autoPlay && playlist.isValidIndex(this.startIndex)) {
                this.playTrack(this.startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    public boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getCurrentTitle() {
        if (this.currentItem == null) {
            return this.getString(R.string.no_track);
        }
        // An item with an empty title shows its uri instead.
        return this.currentItem.title != null && this.currentItem.title.length() > 0 ? this.currentItem.title : this.currentItem.uri;
    }

    private boolean isPrepared() {
        return this.player != null && (this.playbackState == PlaybackState.Playing || this.playbackState == PlaybackState.Paused);
    }

    public int getPosition() {
        // -1 while stopped or preparing.
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (this.isPrepared()) {
            // Seeking happens only when prepared, and the screens are sent the requested position.
            this.player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            this.broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A playlist's own repeat mode takes priority over the service's.
        return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the TRACK_INDEX track unless it already is the loaded one, which then resumes. A
     * request for a playlist the service does not hold first has the playlist loaded.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Example: a request for playlist "a" with a load intent, while "b" is held, waits for "a"
        // to load; otherwise a valid index either plays or resumes.
        if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            // A missing index (-1) waits for track 0.
            this.pendingTrackIndex = Math.max(index, 0);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A load that can no longer be sent leaves nothing waiting.
                this.pendingPlaylistId = null;
            }
        } else if (index >= 0 && this.playlist != null && (this.playbackState == PlaybackState.Stopped || !AudioItem.isSame(this.currentItem, this.playlist.getItem(index)))) {
            this.playTrack(index);
        } else {
            this.resume();
        }
    }

    private void resume() {
        if (this.playbackState == PlaybackState.Paused) {
            this.requestAudioFocus();
            this.setPlaybackState(PlaybackState.Playing);
            this.updateNotification();
        } else if (this.playbackState == PlaybackState.Stopped && this.playlist != null) {
            // Example: a current index of -1 is not valid, so startIndex is played instead.
            int index = this.playlist.getCurrentIndex();
            this.playTrack(this.playlist.isValidIndex(index) ? index : this.startIndex);
        }
    }

    /**
     * Pauses a playing track. A pause the user did not ask for (a short focus loss) resumes when
     * focus comes back.
     */
    void pause(boolean byUser) {
        if (this.playbackState == PlaybackState.Playing) {
            // The player exists here, because only load() sets a state that leads to Playing.
            this.player.pause();
            this.resumeOnFocusGain = !byUser;
            this.setPlaybackState(PlaybackState.Paused);
            this.updateNotification();
            this.onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (this.isPlaying()) {
            this.pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (this.isPaused()) {
            this.play(intent);
        }
    }

    void stop() {
        // Also runs when already Stopped but a track is still set, for example after a failed
        // load.
        if (this.playbackState != PlaybackState.Stopped || this.currentItem != null) {
            if (this.player != null) {
                this.player.reset();
            }
            // The state is set before currentItem is cleared, so a remote track's cache entry
            // still gets STOPPED.
            this.setPlaybackState(PlaybackState.Stopped);
            this.currentItem = null;
            this.setNotificationText("");
            this.abandonAudioFocus();
            // Removing the foreground state also takes the notification down.
            this.stopForeground(true);
            this.onPlaybackStopped();
        }
    }

    void previous() {
        // Nothing happens when the playlist has no earlier track to move to.
        if (this.playlist != null && this.playlist.moveToPrevious()) {
            this.playTrack(this.playlist.getCurrentIndex());
        }
    }

    void next() {
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            this.playTrack(this.playlist.getCurrentIndex());
        }
    }

    /**
     * Ends the loaded track as if it had played to its end.
     */
    void skip() {
        if (this.currentItem != null) {
            // Goes through the completion path, so repeat and shuffle choose what follows, and the
            // service stops when nothing does.
            this.onCompletion(this.player);
        }
    }

    /**
     * Goes back to the start of the loaded track.
     */
    void rewind() {
        if (this.player != null && this.player.supports(PlayerCommand.SEEK_TO)) {
            this.seekTo(0);
        }
    }

    /**
     * Plays the address in the intent's data, titled by its TITLE extra.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            AudioItem item = new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, Playlist.TrackType.URL);
            // Played outside the playlist, so its folder is null and TRACK_CHANGED carries index
            // -1.
            this.load(item, null, -1);
        }
    }

    private void playTrack(int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            // The index is set before loading, so advancing from this track starts at it.
            this.playlist.setCurrentIndex(index);
            this.load(this.playlist.getItem(index), this.playlist.folder, index);
        }
    }

    /**
     * Resets the player and prepares the item: an asset from the playlist's folder, else a file
     * path or URL. onPrepared starts it.
     */
    private void load(AudioItem item, String folder, int index) {
        if (this.player == null) {
            this.player = new Player();
            this.player.setOnPreparedListener(this);
            this.player.setOnCompletionListener(this);
            this.player.setOnErrorListener(this);
        } else {
            // Reset clears the previous source, and onPlaybackReset sends position 0 to the
            // screens.
            this.player.reset();
            this.onPlaybackReset();
        }
        this.currentItem = item;
        // Set after each reset and before the data source, so it applies to this track.
        this.player.setAudioAttributes(this.getAudioAttributes());
        String source = item.uri;
        try {
            if (item.isAsset()) {
                // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; with no folder,
                // the path is "a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = this.getAssets().openFd(path);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A track the cache holds as downloaded is played from its file.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
                if (cacheMap != null && cacheMap.isCached(item.uri)) {
                    // A cached remote track plays from its local file, so onDataSourceSet marks it
                    // as not streaming.
                    source = cacheMap.getPath(item.uri);
                }
                this.player.setDataSource(source);
            }
            this.onDataSourceSet(source);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure is reported through onError, which stops and sends ERROR; returning here
            // skips focus and Preparing.
            this.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Focus is asked before Preparing is set, and TRACK_CHANGED is sent last, with the title
        // of the new item.
        this.requestAudioFocus();
        this.setPlaybackState(PlaybackState.Preparing);
        this.onTrackUpdate(this.getCurrentTitle(), index);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Setting Playing starts the prepared player.
        this.setPlaybackState(PlaybackState.Playing);
        this.setNotificationText(this.getCurrentTitle());
        this.updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion may load a following track, which sets Preparing. Example: the last track
        // with repeat OFF loads nothing, the state is still Playing, and the service stops.
        this.onPlaybackCompleted();
        // Nothing followed the track: the service stops.
        if (this.playbackState == PlaybackState.Playing || this.playbackState == PlaybackState.Paused) {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Read before stop(), which clears the current item.
        String title = this.getCurrentTitle();
        this.stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", this.getString(R.string.error_unable_to_play, title));
        this.broadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Sets the state; Playing also starts the prepared player. Screens hear of each change, and the
     * current track's cache entry follows it, so the row menus offer what fits.
     */
    void setPlaybackState(PlaybackState state) {
        // Both onPrepared and resume start playback here; a player that is already playing is not
        // started again.
        if (state == PlaybackState.Playing && this.player != null && !this.player.isPlaying()) {
            this.player.start();
        }
        this.playbackState = state;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && this.currentItem != null && this.currentItem.isRemote() && state != PlaybackState.Preparing) {
            // Paused maps to PAUSED, Stopped to STOPPED, and Playing to STREAMING from the network
            // or PLAYING from a file; Preparing is skipped above.
            cacheMap.setStatus(this.currentItem.uri, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : state == PlaybackState.Stopped
                    ? CacheItem.CacheState.STOPPED : this.streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        this.broadcast(intent);
    }

    void setNotificationText(String text) {
        this.notificationText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        this.broadcast(intent);
    }

    /**
     * Shows the playing notification, with previous, play or pause, next and stop, and keeps the
     * service in the foreground while it shows.
     */
    void updateNotification() {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing only while playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_play).setContentTitle(this.getString(R.string.app_name)).setContentText(this.notificationText).setOngoing(this.isPlaying());
        String screenName = this.playlist == null ? null : this.playlist.ownerName != null ? this.playlist.ownerName : this.playlist.id;
        if (screenName != null) {
            // The screen that built the playlist: its owner, else its id (the one screen that sets
            // no owner gives its class name as the id).
            Intent screen = new Intent().setClassName(this, screenName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        builder.addAction(R.drawable.ic_prev, this.getString(R.string.audio_previous), this.controlIntent(this.getPreviousAction()));
        // The middle button switches between pause and play with the state.
        if (this.isPlaying()) {
            builder.addAction(R.drawable.ic_pause, this.getString(R.string.audio_pause), this.controlIntent(this.getPauseAction()));
        } else {
            builder.addAction(R.drawable.ic_play, this.getString(R.string.audio_play), this.controlIntent(this.getPlayAction()));
        }
        builder.addAction(R.drawable.ic_next, this.getString(R.string.audio_next), this.controlIntent(this.getNextAction()));
        builder.addAction(R.drawable.ic_stop, this.getString(R.string.audio_stop), this.controlIntent(this.getStopAction()));
        Notification notification = builder.build();
        // Called on every update, so the service stays in the foreground while a track is loaded;
        // stop() ends it.
        this.startForeground(this.getNotificationId(), notification);
    }

    private PendingIntent controlIntent(String action) {
        // An explicit intent to this service with the action, handled by onStartCommand.
        Intent intent = new Intent(action, null, this, this.getClass());
        // The request code comes from the action's hash.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts go only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A new track is loaded: screens hear its title and index.
     */
    protected void onTrackUpdate(String title, long index) {
        Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        intent.putExtra(EXTRA_TITLE, title);
        // The index is sent as an int, so a long value is cut to int here.
        intent.putExtra(EXTRA_TRACK_INDEX, (int) index);
        this.broadcast(intent);
    }

    /**
     * Notes the source the player was given: an address on the web streams.
     */
    protected void onDataSourceSet(String source) {
        this.streaming = source != null && (source.startsWith("http:") || source.startsWith("https:"));
    }

    /**
     * The position a pause left the track at goes to the screens.
     */
    protected void onPlaybackPaused() {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", this.getPosition());
        this.broadcast(intent);
    }

    /**
     * With nothing to play, the service ends once no screen is bound.
     */
    protected void onPlaybackStopped() {
        this.stopSelf();
    }

    /**
     * A finished track is followed as the playlist's repeat and shuffle modes say: the same track
     * again, the next one, or after the last one the first again (ALL_TRACKS) or nothing (OFF).
     */
    protected void onPlaybackCompleted() {
        // When advance gives no next track, onCompletion stops the service.
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            this.playTrack(this.playlist.getCurrentIndex());
        }
    }

    /**
     * The player was reset for another track: its position starts at 0 again.
     */
    protected void onPlaybackReset() {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", 0);
        this.broadcast(intent);
    }
}
