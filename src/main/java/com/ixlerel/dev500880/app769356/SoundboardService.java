/*
 * Plays sounds as a started and bound service built on AudioService, driven by action strings in
 * intents. onStartCommand maps each action to a base-class call. A noisy-audio broadcast receiver,
 * registered for the service's lifetime, turns that event into a PAUSE intent fed to the same
 * method. Audio focus uses a cached transient-may-duck request on API 26 and later, and a plain
 * listener call below that.
 */
package com.ixlerel.dev500880.app769356;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The intent is handed straight to onStartCommand on this instance, so its class
                // target plays no part in delivery, and that branch calls pause(true).
                Intent pauseIntent = new Intent("com.ixlerel.dev500880.app769356.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.ixlerel.dev500880.app769356.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    final void play(Intent intent) {
        // A play request while a sound is already playing first rewinds it to 0, if the player
        // supports seeking, before the base class handles the request.
        if (this.playbackState == PlaybackState.Playing && this.player != null && this.player.supports(PlayerCommand.SEEK_TO)) {
            this.player.seekTo(0);
        }
        super.play(intent);
    }

    protected final void onTrackUpdate(String title, long index) {
    }

    final int getStreamType() {
        return AudioManager.STREAM_SYSTEM;
    }

    final int getNotificationId() {
        return 2;
    }

    protected final void onDataSourceSet(String source) {
    }

    /**
     * Each action string matches a literal that onStartCommand tests, so the two must change
     * together.
     */
    public final String getPlayAction() {
        return "com.ixlerel.dev500880.app769356.soundboard.action.PLAY";
    }

    public final String getPauseAction() {
        return "com.ixlerel.dev500880.app769356.soundboard.action.PAUSE";
    }

    public final String getStopAction() {
        return "com.ixlerel.dev500880.app769356.soundboard.action.STOP";
    }

    public final String getSkipAction() {
        return "com.ixlerel.dev500880.app769356.soundboard.action.SKIP";
    }

    public final String getRewindAction() {
        return "com.ixlerel.dev500880.app769356.soundboard.action.REWIND";
    }

    // The notification's Previous and Next buttons rewind and skip the sound.
    public final String getPreviousAction() {
        return this.getRewindAction();
    }

    public final String getNextAction() {
        return this.getSkipAction();
    }

    final AudioFocusRequest getFocusRequest() {
        // Built once and cached, so abandonFocus receives the same request object that
        // requestFocus was given. It accepts a delayed grant, and with setWillPauseWhenDucked the
        // system does not duck the stream itself; ducking is left to the focus listener.
        if (this.audioFocusRequest == null) {
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusChangeListener).build();
        }
        return this.audioFocusRequest;
    }

    final void abandonAudioFocus() {
        // AudioFocusRequest exists only from API 26 onward. On both paths, focusState drops to
        // NoFocus only when the listener reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState == FocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.abandonFocus(this.getFocusRequest())) {
                this.focusState = FocusState.NoFocus;
            }
        } else if (this.focusState == FocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.abandonFocus()) {
            this.focusState = FocusState.NoFocus;
        }
    }

    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    public void onCreate() {
        super.onCreate();
        // Registered on the application context from onCreate to onDestroy, and any exception from
        // registering or unregistering is swallowed.
        try {
            this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception ex) {
        }
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception ex) {
        }
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        this.setPlaybackState(PlaybackState.Playing);
        // For a title of Bell, the text is Bell followed by the playing string in parentheses.
        this.setNotificationText(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.updateNotification();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY stops the system from
        // recreating the service after it is killed, unless new start intents are pending.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app769356.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if ("com.ixlerel.dev500880.app769356.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if ("com.ixlerel.dev500880.app769356.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if ("com.ixlerel.dev500880.app769356.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if ("com.ixlerel.dev500880.app769356.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if ("com.ixlerel.dev500880.app769356.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            } else if ("com.ixlerel.dev500880.app769356.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.ixlerel.dev500880.app769356.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * These playback hooks have empty bodies, so pause, stop, completion and reset do nothing here
     * beyond what the base class does.
     */
    protected final void onPlaybackPaused() {
    }

    protected final void onPlaybackStopped() {
    }

    protected final void onPlaybackCompleted() {
    }

    protected final void onPlaybackReset() {
    }

    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusState != FocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.requestFocus(this.getFocusRequest())) {
                this.focusState = FocusState.Focused;
            }
        } else if (this.focusState != FocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            this.focusState = FocusState.Focused;
        }
    }
}
