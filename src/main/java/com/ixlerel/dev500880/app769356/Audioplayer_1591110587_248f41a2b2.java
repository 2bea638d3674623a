/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService keeps track of downloaded copies of tracks. onStart binds both
 * services and registers local broadcast receivers. From then on, service callbacks and broadcasts
 * keep the seek bar, play and pause buttons, title and list rows in step; onStop saves the
 * playlist, unbinds and unregisters. The playlist is built from resource arrays or comes from the
 * PlaylistManager service, whose load and expand broadcasts hand back a new Playlist that is then
 * synced into the player. Context menu actions open a track info dialog, set ringtones after
 * permission steps, share text or manage cached copies.
 */
package com.ixlerel.dev500880.app769356;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item click and
 * context menu callback, so list taps and long presses come back here carrying a row position that
 * indexes playlist.
 */
public class Audioplayer_1591110587_248f41a2b2 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {

    private static boolean initialized = true;

    /**
     * One checker shared by every instance of the activity; isParentReachable is its only user
     * here.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Background color of the music controls bar, taken from onToolbarSwatchReady when it reports
     * a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a service title may overwrite it, and
     * it is saved as StatusText so a recreated activity shows the same title.
     */
    private String statusText;
    /**
     * Null until playerConnection delivers the service and null again after onDestroy, so nearly
     * every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache connection's onServiceConnected and an unbind in onStop or a
     * disconnect; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. Context menu cases fall back to startService intents when this is null,
     * and CacheSyncTask reads it from a background thread.
     */
    private AudioCacheService cacheService;
    /**
     * Registered in onStart and unregistered and cleared in onStop; a null value is what tells
     * onStart to register it again.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the PlaylistManager broadcasts. Like the other receivers it is non-null exactly
     * while registered between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Task started each time the cache service connects and cancelled in onStop, so a stopped
     * activity does not keep reconciling cache states.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog (id 2), inflated once in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is restored from instance state, reset
     * to 0 for each newly fetched track, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog sections. setTrackInfo fills title, Shoutcast text and
     * description and empties artist, album and year, and onPrepareDialog hides any section whose
     * text is null or empty. All six are carried through instance state under their TrackInfo
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), cleared when the load
     * finishes or is cancelled, and saved as GettingTrackInfo, so a recreated activity with a
     * non-null value prepares dialog 3 again and restarts the load.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task now running for the track info dialog. Cancelling the spinner or destroying
     * the activity cancels it with interruption and clears it.
     */
    LoadTask currentLoadTask;
    /**
     * Address whose live metadata is not queried again; the dialog for it opens with empty
     * metadata instead. Being volatile, a write from another thread is seen by the UI thread. It
     * is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadUri;

    /**
     * Whether the track arrays need expanding by the PlaylistManager rather than being read
     * directly. It decides between loading and building in onCreate and whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both playlist and service are available.
     * onServiceConnected and refreshPlaylistView both consume it, and it stays true while the
     * service is still missing.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists need it; it is
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until it is dismissed with OK or
     * cancelled. onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingOperation cacheOperation;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int appLabelRes = -1;
    /**
     * Ringtone request waiting for a permission answer: the code is 1 for ringtone, 2 for
     * notification sound and 3 for alarm, and the index is the playlist row. -1 in either means
     * nothing is pending, and every path clears both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;
    /**
     * Starts as Color.WHITE minus 0x20000000, that is 0xFFFFFFFF - 0x20000000 = 0xDFFFFFFF: white
     * with its alpha lowered to 0xDF. applyToolbarTheme replaces both colors with the theme or
     * toolbar swatch values.
     */
    private int defaultIconColor = Color.WHITE - 0x20000000;
    private int secondaryIconColor = Color.WHITE - 0x20000000;
    /**
     * serviceBound follows the player connection callbacks, while serviceBindPending marks a
     * bindService call already made. onStart binds only when both are false, and onStop unbinds
     * when either is set, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Gates for the context menu entries and for their handlers in onContextItemSelected; the two
     * checks have to agree for an entry to work.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean optionsShareVisible = true;
    /**
     * Visibility that the blinker applies to the current time text on its next tick; each tick
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler on the thread that constructs the activity, the main thread, so posted runnables may
     * touch views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, or -1 for none. The first
     * of onServiceConnected or refreshPlaylistView that can act on it plays it and resets it to
     * -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService. On connect it records the service, shares or hands over the
     * playlist and carries out any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; what serviceRef yields may be null,
            // which is why the checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and title
            // reflect whatever the service is doing at this moment.
            refreshPlaybackUi();

            // A service paused on this playlist gets the blinking time text right away rather than
            // only on the next Paused broadcast.
            if (audioService != null && isServiceOnThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Playlists are reconciled three ways. If the service holds a non-empty playlist that
            // isSameAs reports equal to ours, the service's instance is adopted so both sides
            // share one current index and state. If it holds none or an empty one, ours is handed
            // over. If it holds a different playlist, nothing changes, so playback started from
            // elsewhere keeps going.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off are set whenever this activity changes or
                        // adopts the service playlist, so the service does not start playing on
                        // its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launch intent wins over the generic auto play of
                // track 0, and both flags are cleared once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn here because getShuffleMode and getRepeatMode
            // may now fall back to the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. switchFile and loadAndMerge run before CacheSyncTask is
     * created, so the task only starts after both calls have returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audioplayer_1591110587_248f41a2b2_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // activity is assigned before execute because doInBackground dereferences it at once.
            cacheSyncTask.activity = Audioplayer_1591110587_248f41a2b2.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache service went away, so cacheOperation is dropped along with it.
            cacheOperation = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Before setTrackTitle or a similar call has looked up the time view, the tick does
            // nothing.
            if (Audioplayer_1591110587_248f41a2b2.this.currentTimeView != null) {
                Audioplayer_1591110587_248f41a2b2.this.currentTimeView.setVisibility(Audioplayer_1591110587_248f41a2b2.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audioplayer_1591110587_248f41a2b2.this.blinkVisible = !Audioplayer_1591110587_248f41a2b2.this.blinkVisible;
            }
        }
    });

    /**
     * Progress ticker. It is posted on the seek bar so it runs on the UI thread, and it reposts
     * itself every 1000 ms only while the service reports playing, so it stops by itself after a
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1591110587_248f41a2b2.this.audioService != null) {
                if (Audioplayer_1591110587_248f41a2b2.this.seekBar != null) {
                    final int position = Audioplayer_1591110587_248f41a2b2.this.audioService.getPosition();
                    // A position of -1 means the service has none. The seek bar still receives it,
                    // and the time text shows 0:00.
                    if (position != -1) {
                        Audioplayer_1591110587_248f41a2b2.this.seekBar.setProgress(position);
                        Audioplayer_1591110587_248f41a2b2.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audioplayer_1591110587_248f41a2b2.this.seekBar.setProgress(position);
                        Audioplayer_1591110587_248f41a2b2.this.setCurrentTimeText("0:00");
                    }

                    if (Audioplayer_1591110587_248f41a2b2.this.audioService.isPlaying()) {
                        Audioplayer_1591110587_248f41a2b2.this.seekBar.postDelayed(Audioplayer_1591110587_248f41a2b2.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the UI text showing what's currently playing based on the current track metadata.
     *
     * @param currentItem The currently playing item
     * @return Text indicating what is playing, or "" for an item with neither title nor path
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            final String itemTitle = currentItem.title;
            if (!TextUtils.isEmpty(itemTitle)) {
                nowPlayingText = itemTitle;

                // Append any available metadata in parentheses, e.g. (artist, album, year)
                final String artist = currentItem.artist;
                final String album = currentItem.album;
                final String year = currentItem.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); with
                // only an album B it gives Song (B).
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Append the URL if possible
                if (currentItem.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                // With no title the bare address is the whole text, or nothing when it is empty
                // too.
                final String itemPath = currentItem.uri;
                if (itemPath != null && itemPath.length() > 0) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string; callers test for the empty
        // result to pick their own fallback.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a ringtone, after WRITE_SETTINGS is granted. It remembers the code
     * and row, then asks for WRITE_EXTERNAL_STORAGE, showing the rationale dialog first when the
     * system asks for one. The answer arrives in onRequestPermissionsResult with the same code. If
     * the permission is already held, the ringtone is set at once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than the parameter because the
                                // button is pressed later; it still matches unless another request
                                // has replaced it in the meantime.
                                ActivityCompat.requestPermissions(Audioplayer_1591110587_248f41a2b2.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: // Treat all other events, such as cancel, as negative
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The ringtone code doubles as the permission request code, which
                // onRequestPermissionsResult maps back to the ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing, but they still clear the pending pair below.
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1591110587_248f41a2b2_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591110587_248f41a2b2_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track info load. The load state is cleared at once; then, on the main thread, spinner
     * dialog 3 is removed, the fields are filled, the scroll position is reset to the top and
     * dialog 2 is shown.
     */
    void postTrackInfo(final AudioItem item, final MediaResult metadata) {
        currentLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, MediaResult metadata) {
        String shoutcastText;
        // MediaResult.empty() is compared by reference as the "no metadata" marker. Anything
        // else is shown as status, listener counts and bitrate, one per line.
        if (metadata != null && metadata != MediaResult.empty()) {
            final String newline = System.getProperty("line.separator");
            // Example: a non-empty description Live set gives the title, two line separators, then
            // Live set; an empty description leaves the title alone.
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + newline + newline + metadata.getDescription()
                    : item.title;
            // online is read as a number, where 0 picks the offline status string and any other
            // value the online one. The listener counts and bitrate fill the format arguments of
            // their strings.
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer secondary color. SHUFFLE keeps the current
     * drawable and tints it with the full default color. Any other value takes the secondary color
     * and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * icon, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when there is no local playlist or isSameContent
            // reports that it differs from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameContent(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored under PLAYLIST_MODE and read back with valueOf, so
                // renaming a ShuffleMode constant makes old stored values throw
                // IllegalArgumentException on load.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full color and
     * ALL_TRACKS the plain repeat icon; any other value is dimmed and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the icon, stores the
     * mode under REPEAT_MODE and optionally shows a toast. The stored value is what getRepeatMode
     * returns first from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument, while back or
     * a tap outside goes to the cancel listener. Callers use this to clear the pending ringtone
     * request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing on this activity's own playlist; otherwise play is shown.
     * Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = (isPlaying && isServiceOnThisPlaylist());

        // Buttons are looked up lazily and cached, so this works whether or not onCreate found
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a cached file name to a full path through the cache service and checks that the file
     * exists. It returns false without a cache service or with an empty name, and CacheSyncTask
     * calls it from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * This is false for a null path, and for the path recorded as lastBadUri.
     */
    private boolean isDifferentFromLastBadUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * First step of setting a ringtone when Settings.System.canWrite is false. After the user
     * agrees, the system screen for managing this package's write-settings access opens, and it
     * returns to onActivityResult with request code 50, which continues with the storage
     * permission for the remembered code and row.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data names this application, so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev500880.app769356"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetRandom();
                // If the service is on a playlist other than ours, it is only updated when
                // isSameAs shows it holds the playlist that was just loaded; otherwise it is left
                // as it is.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept when its item still matches the
                    // service's current item. Otherwise the current item is searched in
                    // newPlaylist by item, then by address. Example: the service index is -1 but
                    // its current item b.mp3 sits at row 6 of newPlaylist, so row 6 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new playlist, so rows can show
                // playing or paused without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode pass null
     * for a silent change.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 means "take the color from the toolbar theme". Since -1 is also 0xFFFFFFFF, opaque
        // white coming from onToolbarSwatchReady takes this branch too. When the theme attribute
        // resolves to 0, the previous default color stays.
        if (color == -1) {
            final int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                defaultIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            defaultIconColor = color;
        }

        // Compute a secondary color in case it isn't specified by the toolbar theme
        secondaryIconColor = defaultIconColor;

        // The secondary color comes from the same toolbar theme, with defaultIconColor as its
        // fallback. Without a theme, both colors end up equal.
        final int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), defaultIconColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultIconColor);
        }

        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(defaultIconColor);
        }

        final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the dimmer color here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the full color when their mode is active.
        final ImageView indicatorShuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorRepeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony present for the ringtone type. Any failure shows a long toast, often
     * naming the type through getRingtoneTypeLabel. The work itself is handed to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex also rejects the -1 left by a cleared pendingTrackIndex, which then
                // shows the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone: without a phone radio only notification and alarm
                    // sounds can be set.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Let the service set the track as the ringtone
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time text.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays a row. The row becomes current locally, and its item is taken from the adapter, so the
     * adapter must already be set. Without an item or a service only the local index changes.
     * Otherwise the service gets our playlist and a play intent carrying TRACK_INDEX through
     * startService, so playback as a started service can outlast the binding.
     */
    private void playTrackAt(int itemIndex) {
        final Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // titleView is cleared so that refreshPlaybackUi sees a null view and takes the new
            // title from the service instead of keeping the old one.
            titleView = null;
            // If not yet bound, the play intent itself is used to bind, and the connection
            // callback refreshes the UI instead of the call below.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so callers pass one of those constants.
     */
    private String getRingtoneTypeLabel(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the PlaylistManager service to expand the track resource arrays into a full playlist
     * and save it afterwards. Beforehand, a new Playlist carrying the storage key, source, current
     * modes and owner class name is published through setCurrentPlaylist. The result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, each of which stops the refresh spinner started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591110587_248f41a2b2_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1591110587_248f41a2b2/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audioplayer_1591110587_248f41a2b2_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591110587_248f41a2b2_track_files);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591110587_248f41a2b2_track_titles);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591110587_248f41a2b2_track_descriptions);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591110587_248f41a2b2_track_types);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591110587_248f41a2b2_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the playlist and then carries out any pending auto play. The adapter is created on
     * first use and otherwise only given the new playlist, and the saved scroll position is
     * applied. Without a recycler view nothing happens.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1591110587_248f41a2b2));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||: playback starts when the service is stopped, or
                // when it is paused on another playlist. A playing service is left alone, and so
                // is one paused on this playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The explicit index is consumed even when playback did not start, so it plays at
                // most once.
                autoPlayTrackIndex = -1;
            } else {
                // autoPlayPending is cleared only when the service and playlist both exist;
                // otherwise it waits for onServiceConnected.
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev500880.app769356.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because loadRepeatMode defaults to OFF when nothing is stored, the
     * playlist, service and OFF fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * getPreferences uses a file private to this activity class. The saved listIndex, or 0 when
     * none is stored, is scrolled into view.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex; -1, when no row is fully visible, is stored
     * as 0. The playlist's playback state name and current index go into the same file.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // True when the audio service is working on this activity's playlist
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so only newer releases need the system
     * screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on devices
     * without a phone radio, counts as absent. It hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * startProgressPending means "start when the menu item exists". onCreateOptionsMenu checks it,
     * and it is saved as StartProgressWhenActionReady so a recreated activity resumes the spinner.
     */
    void startRefreshAnimation() {
        boolean pending;
        // Expanding the refresh item's action view shows the progress display;
        // stopRefreshAnimation collapses it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start once the menu item has been created
            pending = true;
        }
        startProgressPending = pending;
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up anew each time
     * because onStop clears it. While the service is on this playlist the controls are enabled and
     * filled in; otherwise everything is reset to 0:00 with the no_track title, the blinker is
     * stopped and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceOnThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when no title view is cached or the text is
                    // missing or no_track, so titles set by broadcasts are not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    final int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    final int duration = audioService.getDuration();
                    // A duration of -1 means none is known and is shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second ticker only while playing; progressUpdater keeps
                        // itself going from then on.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinker();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591110587_248f41a2b2_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591110587_248f41a2b2_playlist.json");
        Audioplayer_1591110587_248f41a2b2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stopping the blinker also makes the time text visible, so a tick that hid it is undone.
     * Before the time view is looked up nothing happens.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 the ringtone types, 4
     * share. The info entry is added only when the row has an item.
     */
    @Override
    public final void createContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, which matches the check in
            // setRingtoneOfType.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries follow the track's cache state; onContextItemSelected handles them.
            if (item != null && cacheService != null && item.isRemote() && !item.source.isLive()) {
                cacheService.addMenuEntries(menu, position, item.uri);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591110587_248f41a2b2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not consulted;
     * canWriteSettings is asked again, and if allowed, the remembered request moves on to the
     * storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and its current index (0 without a playlist), which
     * also switches the service away from any other playlist. Pause and stop send service actions.
     * Previous and next go to the service only when it is on this playlist; otherwise they just
     * move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the value every play and start intent in this activity
                    // sends.
                    intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, naming the
                // new mode in a toast. Example: from ONE_TRACK it switches to ALL_TRACKS with
                // repeating_all_songs.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 cannot be a row position, so such items go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // The info entry stores the track and shows dialog 3; preparing that spinner dialog is
        // what starts the metadata load.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        // Ringtone groups 1 to 3 go first through WRITE_SETTINGS when it is missing and then
        // through the storage permission; each group number is also the request code that maps
        // back to its type. Groups 11 to 19 act on cached copies and playback of the row.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            final String text = buildNowPlayingText(track);
                            // A track without title or address is shared as listening_to with the
                            // app name.
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11: download the track, then play it. A PendingIntent carries the PLAY intent
            // with row, playlist id, manager prefix, title and a PendingIntent for reloading the
            // playlist file, so playback can start after the download even if this activity is
            // gone.
            case 11:
                // Download the track and play it once cached
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isRemote() && !track.source.isLive()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist list = playlist;
                        final String title = track.title;
                        // The PLAY intent names AudioService and its action explicitly instead of
                        // asking audioService, which may be null here.
                        final Intent playIntent = new Intent("com.ixlerel.dev500880.app769356.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591110587_248f41a2b2_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.TITLE", title);
                        }
                        // The load intent and the play intent each get their own request code from
                        // RequestCodes.next(). PendingIntent.getService without FLAG_UPDATE_CURRENT
                        // returns an existing match and keeps that match's extras, so a shared code
                        // could hand back a stale track index or title.
                        final Intent loadIntent = Audioplayer_1591110587_248f41a2b2_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1591110587_248f41a2b2_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent carries the same address, the autoplay flag and the
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12: download only, with AUTOPLAY false when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isRemote() && !track.source.isLive()) {
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, which requires a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                break;
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service is on; otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current row, rewinding seeks playback to 0 and resets the stored
            // progress. For any other row only the stored progress is reset, which needs the cache
            // service. Rows are redrawn only if something changed.
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1591110587_248f41a2b2_activity_title);
        // The music controls are inflated from their stub; with NO_ID the inflated root keeps its
        // layout id, which onToolbarSwatchReady finds as R.id.music_controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id it has in its layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks "not yet set". The value comes from AppInfo.getNameResId() and is only passed
        // back into AppInfo.getAppName().
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getNameResId(this);
        }
        boolean restoringTrackInfo;
        // Track info is being restored when the dialog was showing or a fetch was pending; the
        // flag decides the age limit for the playlist load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // A launch extra of AutoPlayTrack picks a row to play once the playlist and service
            // are ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the PlaylistManager is idle, an expandable playlist is loaded from its saved JSON
        // with an age limit of one day, or 0 when track info is being restored; otherwise the
        // playlist is built right here from the resource arrays. When the manager is busy, its
        // broadcast will deliver the playlist instead.
        if (!Audioplayer_1591110587_248f41a2b2_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1591110587_248f41a2b2_track_types,
                    R.array.Audioplayer_1591110587_248f41a2b2_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1591110587_248f41a2b2/playlist_2";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1591110587_248f41a2b2_track_files,
                        R.array.Audioplayer_1591110587_248f41a2b2_track_titles,
                        R.array.Audioplayer_1591110587_248f41a2b2_track_descriptions,
                        R.array.Audioplayer_1591110587_248f41a2b2_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after a restore they already came
                // from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591110587_248f41a2b2_track_types,
                        R.array.Audioplayer_1591110587_248f41a2b2_track_files);
            }
            // A running expansion resumes the refresh spinner, or queues it until the menu exists.
            if (Audioplayer_1591110587_248f41a2b2_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded in displayRotation.
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog: created once and reused, while onPrepareDialog fills it
     * on each show. Closing it with OK or cancel clears showingTrackInfo. Dialog 3 is the spinner;
     * cancelling it cancels the load and removes the dialog, so the next showDialog(3) builds and
     * prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (currentLoadTask != null) {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share entry sits in the toolbar with its share icon; otherwise it is
        // removed.
        if (optionsShareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Once it exists, a spinner queued
        // by startRefreshAnimation starts on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) may interrupt the metadata task's thread; the service reference is dropped,
     * while unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track shows no_current_track and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, since expanding replaces the list.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // The repeat menu entries need a playlist; without one they are not handled and fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text prefers the service's current title plus its address when showsUri is
            // true, then the local current item, and finally listening_to with the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply silently and still report unhandled, so the superclass
            // also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListScroll return to the same rows after recreation or
        // a new playlist.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section, made of heading, divider line and text, is shown only when its string is
        // non-empty and hidden otherwise, since a reused dialog may still show the previous
        // track's sections. A missing title becomes track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the "getting track info" spinner. Preparing it starts the metadata load
            // for pendingTrackItem. Each load swaps the spinner for dialog 2 when done.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried for Shoutcast metadata. A path equal to lastBadUri is
                // not queried again; its info dialog opens with empty metadata instead.
                if (item.source.isLive()) {
                    if (isDifferentFromLastBadUri(item.uri)) {
                        pendingTrackItem = item;
                        final RemoteMetadataTask task = new RemoteMetadataTask(new Audioplayer_1591110587_248f41a2b2_TrackInfoMediaCallback(this, item));
                        currentLoadTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose address matches lastBadUri skips the query and opens the
                    // dialog without a Shoutcast section.
                    postTrackInfo(item, MediaResult.empty());
                    return;
                }
                pendingTrackItem = item;
                final TrackInfoListener listener = new Audioplayer_1591110587_248f41a2b2_TrackInfoLoadedListener(this, item);
                // Asset tracks are opened relative to the playlist folder when one is set. For
                // example, folder "music" and path "a.mp3" open "music/a.mp3". While the playlist
                // still loads, the storage key that names its folder stands in for it.
                if (item.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentLoadTask = task;
                    try {
                        final String path = item.uri;
                        final String folder = playlist != null ? playlist.folder : "Audioplayer_1591110587_248f41a2b2/playlist_2";
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentLoadTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1591110587_248f41a2b2_TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Anything neither live nor an asset is read by FileMetadataTask from its address.
                final FileMetadataTask task = new FileMetadataTask(listener);
                currentLoadTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a restore that had none, the spinner is
            // removed and the failure shown. That is posted rather than done here because the
            // dialog is still being prepared.
            if (handler != null) {
                handler.post(new Audioplayer_1591110587_248f41a2b2_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries follow modes
        // changed through the buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only one permission is requested, so only the first result is checked. The
                // ringtone is set for the remembered row; a denial sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including unrelated codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists talk to the manager here. A status of EXPANDED starts another
        // expansion, SAVED reloads the file with a one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audioplayer_1591110587_248f41a2b2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with PLAYER_TYPE 0; the flags prevent a second bind while
        // one is connected or pending.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            final Intent intent = new Intent("com.ixlerel.dev500880.app769356.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null, and onStop unregisters and nulls them, so
        // every start registers each one exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app769356.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev500880.app769356.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The UI is refreshed with whatever audioService already holds; the connection callback
        // refreshes it again when the bind completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved before the activity stops, unless the manager is saving
        // or expanding it.
        if (playlistExpandable && !Audioplayer_1591110587_248f41a2b2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled so its loop stops at the next isCancelled check and
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when only a bind is pending releases a connection that has not been delivered
        // yet.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the refresh spinner
        // is collapsed.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // A background of -1 means the swatch has none, and the controls bar keeps its color; the
        // icon color goes to applyToolbarTheme, where -1 likewise means the theme colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles PlaylistManager broadcasts: a loaded or expanded playlist replaces the current one
     * and is synced into the service; a failed load starts an expansion; an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updateService is decided before playlist is replaced. It becomes false when
                // there is no service, or when the service is on a playlist other than the current
                // one; a service with no playlist or the same one gets the new list.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap because getRepeatMode and getShuffleMode may
                // fall back to the old playlist; the new playlist then takes on the user's modes.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audioplayer_1591110587_248f41a2b2_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved again so the file carries the modes just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        // audioService is non-null here, since updateService can only be true when
                        // a service exists.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded from the file is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            // An expanded playlist was already saved by the manager through SAVE_AFTER_EXPANDING,
            // so it is not saved here. The spinner stops even when the manager has no playlist.
            if ("com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expanded = Audioplayer_1591110587_248f41a2b2_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Of the remaining actions only ERROR reaches this branch; the status extra must be a
            // PlaylistStatus name, and only ERROR_EXPANDING has an effect.
            if (!"com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String status = intent.getStringExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but drops all of them while the service
     * is not on this playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServiceOnThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev500880.app769356.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.STATE");
                // Preparing shows the coming title with the pause button and zeroes the time.
                // Stopped resets the seek bar and blanks any real title. Playing does a full
                // refresh. Paused shows the play button and starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing and paused marks
                // follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev500880.app769356.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev500880.app769356.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text shows no_track. While the service is stopped and a real title is showing,
            // incoming text is blanked instead, matching what the Stopped branch does.
            if ("com.ixlerel.dev500880.app769356.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Of the remaining actions only ERROR does something here: its message, when present,
            // replaces the title.
            if (!"com.ixlerel.dev500880.app769356.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev500880.app769356.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity is read directly from the background thread; the cache connection sets it
         * before execute.
         */
        Audioplayer_1591110587_248f41a2b2 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean onServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent counts only together with onServicePlaylist, so rows of a playlist
                    // the service is not on are never marked as playing or paused.
                    final AudioItem currentItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String path = track.uri;
                            final boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.hasItem(path)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.source.isLive()) {
                                        activity.cacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!onServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, and PAUSED while paused; it is left alone when
                            // stopped.
                            if (onServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(path, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String path = track.uri;
                            if (activity.cacheService.hasItem(path)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed to Boolean and tells onPostExecute whether any cache entry was
            // changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // The redraw runs on the UI thread and is skipped after cancellation or when nothing
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
