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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the control buttons and also the adapter's row-click
 * and context-menu callback, which is why refreshPlaylistView passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audioplayer_1591110759_30c700b97b extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {
    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether a parent screen can
     * be reached under the "material" tag.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * Set only by onToolbarSwatchReady, and only for a colour other than -1; it becomes the
     * background of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists yet. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a title may be replaced.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection; stays null until the first connection and is
     * cleared in onDestroy, so every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection until onStop unbinds or the service disconnects; onStart
     * binds the cache service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is made for each cache connection; onStop cancels it and drops the reference so a
     * later connection starts a fresh one.
     */
    private Audioplayer_1591110759_30c700b97b.CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and then filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll offset of its scrollview.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info scrollview, saved as "TrackInfoScrollY" and reapplied by a
     * posted scrollTo when the description is shown; showTrackInfoDialog resets it to 0 for a new
     * track.
     */
    int trackInfoScrollY;
    /**
     * The texts below fill dialog 2. Each is saved and restored by its own key, so the dialog
     * reappears with the same content after recreation; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched for progress dialog 3. A non-null value found in saved
     * state counts as a dialog in progress; it is cleared when the result arrives, the dialog is
     * cancelled, the asset cannot be opened, or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, so that cancelling dialog 3 or destroying the activity can cancel
     * it with interruption.
     */
    LoadTask pendingTask;
    /**
     * A live stream uri equal to this skips the network metadata fetch. It is volatile so a write
     * made on another thread is seen by the UI thread, and it survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadUri;
    /**
     * True when the resource track list must be expanded by the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first place that holds both a playlist and a service starts track 0 and then
     * clears it.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only non-null while the refresh entry is kept in the menu; its action view is expanded and
     * collapsed to show refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; set by showTrackInfoDialog, cleared by the
     * dialog's OK and cancel listeners, and saved so onCreate can force a fresh load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingOperation infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app-name resource once; share text falls back to that name
     * when a track gives no text.
     */
    int appLabelRes = -1;
    /**
     * Together with pendingTrackIndex this holds a sound request while permission dialogs, the
     * settings screen or the runtime permission callback are pending; -1 in either means no
     * request is waiting.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced on each showToast call, instead of making a new
     * Toast per message.
     */
    private Toast toast = null;
    /**
     * Start value for both tints until applyToolbarColors replaces them from the theme or the
     * toolbar swatch.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound follows the player connection's callbacks, while bindRequested records that
     * bindService was called; onStart binds only when both are false and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * All four feature flags start true; each gates its context-menu entry in createContextMenu
     * and the matching branch of onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Toggled on each blinker tick so the elapsed-time label alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the activity; metadata
     * task callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is played once both
     * the playlist and the service exist, then reset to -1 so it runs only once.
     */
    private int pendingAutoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, the screen first shows the service's state, then reconciles playlists: a
        // non-empty service playlist that matches this one replaces the local object, while an
        // empty or missing one receives the local playlist. Auto-play and refresh requests are
        // then served, and the shuffle and repeat icons redrawn last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service whose get() can yield null, which is
            // why audioService is tested before use below.
            Audioplayer_1591110759_30c700b97b.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audioplayer_1591110759_30c700b97b.this.serviceBound = true;
            // Runs before the playlist hand-off so the controls match the service even when no
            // playlist has loaded yet.
            Audioplayer_1591110759_30c700b97b.this.refreshPlaybackUi();
            // A service paused on this same playlist restarts the elapsed-time blinking, as the
            // Paused broadcast does.
            if(Audioplayer_1591110759_30c700b97b.this.audioService != null && Audioplayer_1591110759_30c700b97b.this.isActivePlaylist() && Audioplayer_1591110759_30c700b97b.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audioplayer_1591110759_30c700b97b.this.blinker != null) {
                Audioplayer_1591110759_30c700b97b.this.blinker.start();
            }

            if(Audioplayer_1591110759_30c700b97b.this.playlist != null && Audioplayer_1591110759_30c700b97b.this.audioService != null) {
                Playlist servicePlaylist = Audioplayer_1591110759_30c700b97b.this.audioService.getPlaylist();
                // A null or empty service playlist takes the branch that hands over the local
                // playlist instead.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = Audioplayer_1591110759_30c700b97b.this.playlist.isSameAs(servicePlaylist);
                    if(samePlaylist) {
                        // Adopting the service's object means screen and service share the same
                        // current index and playback state from here on.
                        Audioplayer_1591110759_30c700b97b.this.playlist = servicePlaylist;
                        // Every hand-off of a playlist to the service resets startIndex to 0
                        // and turns auto-start off. playTrack, onClick and the context actions use
                        // the same pattern.
                        Audioplayer_1591110759_30c700b97b.this.audioService.startIndex = 0;
                        Audioplayer_1591110759_30c700b97b.this.audioService.setAutoPlay(false);
                        // The adapter may not exist yet, when the playlist is still loading, so it
                        // is updated only when present.
                        PlaylistAdapter adapter = (PlaylistAdapter)Audioplayer_1591110759_30c700b97b.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audioplayer_1591110759_30c700b97b.this.audioService.setPlaylist(Audioplayer_1591110759_30c700b97b.this.playlist);
                    Audioplayer_1591110759_30c700b97b.this.audioService.startIndex = 0;
                    Audioplayer_1591110759_30c700b97b.this.audioService.setAutoPlay(false);
                }

                // An explicit auto-play track from the intent wins over a pending refresh; either
                // way both requests are cleared so neither fires again on a later connect.
                if(Audioplayer_1591110759_30c700b97b.this.pendingAutoPlayTrack >= 0) {
                    Audioplayer_1591110759_30c700b97b.this.playTrack(Audioplayer_1591110759_30c700b97b.this.pendingAutoPlayTrack);
                    Audioplayer_1591110759_30c700b97b.this.pendingAutoPlayTrack = -1;
                    Audioplayer_1591110759_30c700b97b.this.needsPlaylistRefresh = false;
                } else if(Audioplayer_1591110759_30c700b97b.this.needsPlaylistRefresh) {
                    Audioplayer_1591110759_30c700b97b.this.playTrack(0);
                    Audioplayer_1591110759_30c700b97b.this.needsPlaylistRefresh = false;
                }
            }

            // Icons are redrawn after the hand-off because the mode getters may read from the
            // playlist or the service.
            Audioplayer_1591110759_30c700b97b.this.updateShuffleIcon(Audioplayer_1591110759_30c700b97b.this.getShuffleMode());
            Audioplayer_1591110759_30c700b97b.this.updateRepeatIcon(Audioplayer_1591110759_30c700b97b.this.getRepeatMode());
        }

        // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind again,
        // and onStop still unbinds this connection.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audioplayer_1591110759_30c700b97b.this.serviceBound = false;
        }
    };
    /**
     * Binds the cache service that tracks download and cache state; each connection prepares the
     * cache data and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audioplayer_1591110759_30c700b97b.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audioplayer_1591110759_30c700b97b.this.cacheBound = true;
            // Both cache-file calls run on the UI thread before the sync task starts, so the task
            // reads the cache only after the switch and the merge.
            Audioplayer_1591110759_30c700b97b.this.audioCacheService.switchFile("audio_cache.dat");
            Audioplayer_1591110759_30c700b97b.this.audioCacheService.loadAndMerge("Audioplayer_1591110759_30c700b97b_cache.dat");
            Audioplayer_1591110759_30c700b97b.this.cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            Audioplayer_1591110759_30c700b97b.this.cacheTask.owner = Audioplayer_1591110759_30c700b97b.this;
            Audioplayer_1591110759_30c700b97b.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // infoLoader is dropped together with the binding.
            Audioplayer_1591110759_30c700b97b.this.cacheBound = false;
            Audioplayer_1591110759_30c700b97b.this.infoLoader = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label between VISIBLE and INVISIBLE; stopBlinking stops the
     * ticks and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the label has been looked up by setCurrentTime.
            if(Audioplayer_1591110759_30c700b97b.this.currentTimeView != null) {
                if(Audioplayer_1591110759_30c700b97b.this.blinkVisible) {
                    Audioplayer_1591110759_30c700b97b.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audioplayer_1591110759_30c700b97b.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audioplayer_1591110759_30c700b97b.this.blinkVisible = !Audioplayer_1591110759_30c700b97b.this.blinkVisible;
            }

        }
    });
    /**
     * Polls the service once a second while it plays and moves the seek bar and elapsed label; a
     * position of -1 from the service shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audioplayer_1591110759_30c700b97b.this.audioService != null) {
                // onStop sets seekBar to null, so a pending tick that runs after that stops here
                // and does not post again.
                if(Audioplayer_1591110759_30c700b97b.this.seekBar != null) {
                    int position = Audioplayer_1591110759_30c700b97b.this.audioService.getPosition();
                    if(position != -1) {
                        Audioplayer_1591110759_30c700b97b.this.seekBar.setProgress(position);
                        Audioplayer_1591110759_30c700b97b.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audioplayer_1591110759_30c700b97b.this.seekBar.setProgress(position);
                        Audioplayer_1591110759_30c700b97b.this.setCurrentTime("0:00");
                    }

                    // The loop reposts only while playing, so a pause or stop ends it;
                    // refreshPlaybackUi starts it again when playback resumes.
                    if(Audioplayer_1591110759_30c700b97b.this.audioService.isPlaying()) {
                        Audioplayer_1591110759_30c700b97b.this.seekBar.postDelayed(Audioplayer_1591110759_30c700b97b.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state, such as
     * removed or read-only, counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sets up the controls, restores saved state, then gets the playlist in one of three ways:
     * asking the manager to load an expandable list, building a fixed list straight from
     * resources, or, when the manager is already busy, waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1591110759_30c700b97b_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout. If
            // inflation gives no view, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet known; the same lazy lookup is repeated in
        // updatePlayPauseButtons.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize is allowed because row changes do not change the list's own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getNameResId(this);
        }

        boolean showingDialog = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the info fetch was under way; it counts as an open dialog,
            // which makes the load below use a max age of 0.
            if(this.pendingItem != null) {
                showingDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored text is put back on the title view so the control bar shows the same
            // status as before recreation.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            // -1 is the default when the extra is missing, which means no auto-play.
            this.pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        this.needsPlaylistRefresh = false;
        // When the manager is not busy, the playlist is requested now; otherwise the running load
        // or expansion will broadcast its result to PlaylistManagerReceiver.
        if(!Audioplayer_1591110759_30c700b97b_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591110759_30c700b97b_track_types, R.array.Audioplayer_1591110759_30c700b97b_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day in milliseconds is the max age sent as
                // MAX_AGE_MILLISECS. A track-info dialog that was showing or pending sends 0
                // instead.
                this.loadPlaylist(this.showingTrackInfo || showingDialog?0L:DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed list is built synchronously from the four resource arrays, so the view
                // can be filled at once with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1591110759_30c700b97b/playlist_3";
                builder = builder.fromResources(this, R.array.Audioplayer_1591110759_30c700b97b_track_files, R.array.Audioplayer_1591110759_30c700b97b_track_titles, R.array.Audioplayer_1591110759_30c700b97b_track_descriptions, R.array.Audioplayer_1591110759_30c700b97b_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences first, so the new list starts
                // in the modes the user last chose.
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only on a fresh start are the flags computed again; after recreation the restored
            // values are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591110759_30c700b97b_track_types, R.array.Audioplayer_1591110759_30c700b97b_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows refresh progress now, or once the menu exists
            // through startProgressWhenReady.
            if(Audioplayer_1591110759_30c700b97b_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch colour yet, so tints come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Binds the player service, binds the cache service, registers the three local receivers and
     * refreshes the controls. Each step is guarded so a repeated onStart without onStop does not
     * bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a preference changed elsewhere takes effect when the screen
        // returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindRequested) {
            // Set before bindService so a second onStart during the connection delay does not bind
            // again.
            this.bindRequested = true;
            Intent playerIntent = new Intent("com.ixlerel.dev500880.app769356.audio.action.START", null, this, AudioService.class);
            // The same player-type extra value 0 is sent by the play button and the
            // download-and-play context action.
            playerIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
            // Context.BIND_AUTO_CREATE: binding creates the service if needed.
            this.bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are made and registered only when null; onStop unregisters and nulls them, so
        // each start registers exactly one of each.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app769356.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.ERROR");
            // The category is added to the filter; the matched broadcasts come from the service
            // and the ring and playlist managers in this app.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev500880.app769356.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows the current service state right away; before the binding connects this resets the
        // controls to "no track".
        this.refreshPlaybackUi();
    }

    /**
     * Called with the toolbar's derived colours. A colour of -1 leaves the control bar background
     * as it is, and an active colour of -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int activeColor) {
        if(color != -1) {
            this.toolbarColor = color;
            LinearLayout playerControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(activeColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, status and refresh state that onCreate restores. The pending item is
     * stored only when a fetch is running, and the scroll offset only when dialog 2 is showing
     * with its view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if(this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // The offset is read from the live view at save time, so the restored dialog
                // reopens at the same place in a long description.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * retainingInstance is true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row and the playlist position in the activity's private
     * preferences before the screen may go away.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Tears down in reverse of onStart: saves an expandable playlist, cancels the cache sync,
     * unbinds both services, unregisters receivers, drops cached views and collapses refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding, since that work writes the
        // playlist itself.
        if(this.playlistExpandable && !Audioplayer_1591110759_30c700b97b_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            // Cancelling with interruption also ends the task's row loop, which checks isCancelled
            // on each pass.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A binding still connecting or disconnected is released too. Clearing bindRequested with
        // serviceBound lets the next onStart bind again.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these views makes the next setTrackTitle and refreshPlaybackUi look them up
        // again, and a null seekBar stops the progress loop.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * Cancels a metadata fetch still running and drops the item and service references before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The parent check goes through the shared static checker under the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1591110759_30c700b97b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from the background an expandable list is refreshed to match the manager's
     * recorded status: EXPANDED runs a fresh expansion and SAVED reloads the file with a one-day
     * max age; any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audioplayer_1591110759_30c700b97b_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Builds the options menu: the share entry is placed in the toolbar or removed, and the
     * refresh entry is kept only when needRefreshAction is set, which also starts any refresh
     * progress that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.shareInMenu) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // With MenuItem.SHOW_AS_ACTION_ALWAYS, share always sits in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set here or nulled here, so startRefreshProgress knows whether an
        // item exists to expand.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the "listening to" text. Title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". A title alone stays "Song". A web link adds " " plus the uri. Without a title the
     * uri alone is used, and with neither the text is empty.
     */
    private String formatTrackText(AudioItem audioItem) {
        // Album without artist gives "Song (Alb)" and album with year "Song (Alb, 1999)"; a year
        // alone gives "Song (1999)".
        String displayName = "";
        if(audioItem != null) {
            String aiTitle = audioItem.title;
            if(aiTitle != null && aiTitle.length() > 0) {
                String aiArtist = audioItem.artist;
                String aiAlbum = audioItem.album;
                String aiYear = audioItem.year;
                boolean hasArtist = aiArtist != null && aiArtist.length() > 0;
                boolean hasAlbum = aiAlbum != null && aiAlbum.length() > 0;
                boolean hasYear = aiYear != null && aiYear.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    displayName = aiTitle + " (";
                    if(hasArtist) {
                        displayName = displayName + aiArtist;
                        if(hasAlbum) {
                            displayName = displayName + ", " + aiAlbum;
                        }

                        if(hasYear) {
                            displayName = displayName + ", " + aiYear;
                        }
                    } else if(hasAlbum) {
                        displayName = displayName + aiAlbum;
                        if(hasYear) {
                            displayName = displayName + ", " + aiYear;
                        }
                    } else if(hasYear) {
                        displayName = displayName + aiYear;
                    }

                    displayName = displayName + ")";
                } else {
                    displayName = aiTitle;
                }

                // The uri is appended only when the item reports that it shows its uri, so file
                // tracks do not expose their paths.
                if(audioItem.showsUri()) {
                    if(displayName.length() > 0) {
                        displayName = displayName + " ";
                    }

                    displayName = displayName + audioItem.uri;
                }
            } else {
                String aiUrl = audioItem.uri;
                if(aiUrl != null && aiUrl.length() > 0) {
                    displayName = audioItem.uri;
                }
            }
        }

        // An empty result stays empty rather than becoming an empty "listening to" text, so
        // callers can swap in the app name.
        return displayName.length() == 0 ? "" : this.getString(R.string.listening_to, displayName);
    }

    /**
     * Handles the options menu. Items marked handled return true at once; the rest, including both
     * shuffle items, also pass to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list can return to the same
                // row in refreshPlaylistView.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists; otherwise the item falls through
                // to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's current track: its title, unless it equals the
                // "no track" text, plus its uri when the item shows one.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String currentTitle = this.audioService.getCurrentTitle();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(this.getString(R.string.no_track)))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.showsUri())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = this.formatTrackText(this.playlist.getCurrentItem());
                }
                // An empty text falls back to "listening to" followed by the app name, so the
                // share intent never carries an empty message.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as an intent to the service's own stop action; with no service bound
            // nothing is sent but the item still counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Routes control-bar clicks: play, pause and stop go to the service as action intents;
     * previous and next go to the service only when it plays this list and otherwise just move the
     * local cursor; the indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent;
            if(view.getId() == R.id.play) {
                if(this.audioService != null) {
                    // Play first hands the whole playlist to the service, then asks it to play the
                    // playlist's current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if(view.getId() == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(view.getId() == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(view.getId() == R.id.prev) {
                // Prev and next act on the service only when it is playing this same list, because
                // its own index must move; otherwise only the local cursor moves and the list is
                // redrawn.
                if(this.isActivePlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(view.getId() == R.id.next) {
                if(this.isActivePlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(view.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each of artist, album, year, stream status and
     * description shows its heading, divider and text when the value is non-empty and hides all
     * three otherwise. Dialog 3 starts the metadata fetch that later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the track_has_no_title text rather than a
                    // blank line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null) {
                            // The scroll is posted so it runs after the new description text is
                            // laid out; an offset applied before layout would be lost.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Audioplayer_1591110759_30c700b97b.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // The item is captured in a final local because pendingItem may be cleared before the
            // fetch callback runs.
            final AudioItem audioItem = this.pendingItem;
            if(audioItem != null) {
                if(audioItem.source.isLive()) {
                    // A live stream's metadata is fetched over the network only when its uri
                    // differs from lastBadUri. Otherwise the dialog opens at once with empty
                    // metadata.
                    if(this.isNotLastBadUri(audioItem.uri)) {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(new TrackInfoMediaCallback(this, audioItem));
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfoDialog(audioItem, MediaResult.empty());
                    }
                } else {
                    // Non-live tracks are read from a packaged asset or from a file, both
                    // reporting to one listener that opens the info dialog.
                    TrackInfoLoadedListener fileTaskCallback = new TrackInfoLoadedListener(this, audioItem);
                    if(audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileTaskCallback);
                        this.pendingTask = assetTask;

                        try {
                            String assetPath = audioItem.uri;
                            // While the playlist still loads, the storage key that names its
                            // folder stands in for it.
                            String folder = this.playlist != null ? this.playlist.folder : "Audioplayer_1591110759_30c700b97b/playlist_3";
                            // An empty or null folder leaves the uri as the asset path; for
                            // example folder "songs" and uri "a.mp3" give "songs/a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch below then clears the pending state and posts
                            // TrackInfoRunnable with the item.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(fileTaskCallback);
                        this.pendingTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Creates the managed dialogs: 2 is an alert holding the inflated track-info view and 3 an
     * indeterminate progress dialog. Closing dialog 2 either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audioplayer_1591110759_30c700b97b.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1591110759_30c700b97b.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 cancels the fetch and removes the dialog, so a later
                // showDialog(3) builds a new one; with no pending task the cancel changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audioplayer_1591110759_30c700b97b.this.pendingTask != null) {
                            Audioplayer_1591110759_30c700b97b.this.pendingTask.cancel(true);
                            Audioplayer_1591110759_30c700b97b.this.pendingTask = null;
                            Audioplayer_1591110759_30c700b97b.this.pendingItem = null;
                            Audioplayer_1591110759_30c700b97b.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean isNotLastBadUri(String uri) {
        // False for a null uri or one equal to lastBadUri. lastBadUri is kept across recreation
        // under "LastBad7Html".
        return (uri != null) && (!uri.equals(this.lastBadUri));
    }

    /**
     * Clears the pending fetch at once, then on the handler's thread removes progress dialog 3 and
     * opens dialog 2. A result other than null or MediaResult.empty() adds its description under
     * the title and a status block, while artist, album and year are blanked because a stream has
     * none.
     */
    void showTrackInfoDialog(final AudioItem item, final MediaResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1591110759_30c700b97b.this.removeDialog(3);
                    String shoutcastText;
                    // The empty result is recognised by identity with MediaResult.empty(), not by
                    // content.
                    if ((result != null) && (result != MediaResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            // A non-empty description is placed after two line separators, e.g.
                            // title "Radio" and description "News" give "Radio", a blank line,
                            // then "News".
                            Audioplayer_1591110759_30c700b97b.this.trackInfoTitle = (item.title + lineSeparator + lineSeparator + result.getDescription());
                        } else {
                            Audioplayer_1591110759_30c700b97b.this.trackInfoTitle = item.title;
                        }
                        // An online value other than 0 reads as online. Current and unique listeners
                        // share one line, followed by the peak, maximum and bitrate lines.
                        shoutcastText = (getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate));
                    } else {
                        Audioplayer_1591110759_30c700b97b.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The item's own description always fills the description section, whatever
                    // the metadata result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the sections for this item.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The manager reads the playlist from its static setter, so setCurrentPlaylist must run before
     * the save intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.action.SAVE", null, this, Audioplayer_1591110759_30c700b97b_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", "Audioplayer_1591110759_30c700b97b_playlist.json");
        Audioplayer_1591110759_30c700b97b_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Records the request, then either asks for storage write access, with a rationale dialog when
     * the platform asks for one, or calls setTrackSound right away and clears the request. Sound
     * types 1, 2 and 3 double as permission request codes.
     */
    private void requestTrackSound(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // This branch runs while storage write access is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int pressed) {
                        // One listener serves both buttons, so it branches on the button constant:
                        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Any other value, and a
                        // cancel, drop the pending request.
                        switch (pressed) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audioplayer_1591110759_30c700b97b.this.pendingSoundType = -1;
                            Audioplayer_1591110759_30c700b97b.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audioplayer_1591110759_30c700b97b.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audioplayer_1591110759_30c700b97b.this.pendingSoundType);
                            return;
                        default:
                            Audioplayer_1591110759_30c700b97b.this.pendingSoundType = -1;
                            Audioplayer_1591110759_30c700b97b.this.pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audioplayer_1591110759_30c700b97b.this.pendingSoundType = -1;
                        Audioplayer_1591110759_30c700b97b.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is the sound type, so onRequestPermissionsResult can tell ringtone,
            // notification and alarm apart; the pending fields stay set until that callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Sound type 3 (alarm) maps to RingtoneManager.TYPE_ALARM. getSoundTypeName accepts only
        // the three RingtoneManager types and throws for anything else.
        switch (soundType) {
        case 1:
            setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // After a direct call the request is done, so both pending fields return to -1.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks, through a dialog, to open the system screen for modifying settings. OK starts that
     * screen for this package with request code 50 and keeps the request pending; Cancel, another
     * button or a dismiss drop it.
     */
    private void requestSettingsPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int pressed) {
                switch (pressed) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audioplayer_1591110759_30c700b97b.this.pendingSoundType = -1;
                    Audioplayer_1591110759_30c700b97b.this.pendingTrackIndex = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ixlerel.dev500880.app769356"));
                    Audioplayer_1591110759_30c700b97b.this.startActivityForResult(intent, 50);
                    return;
                default:
                    Audioplayer_1591110759_30c700b97b.this.pendingSoundType = -1;
                    Audioplayer_1591110759_30c700b97b.this.pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audioplayer_1591110759_30c700b97b.this.pendingSoundType = -1;
                Audioplayer_1591110759_30c700b97b.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing manager counts as having telephony. A
        // device without telephony gets no ringtone menu entry and is refused a ringtone in
        // setTrackSound.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Code 50 is the write-settings screen: when writing is now allowed and a request is pending,
     * it continues through requestTrackSound, which may still ask for storage access; when not
     * allowed, the request is dropped. The base class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (!(this.pendingSoundType == -1 || this.pendingTrackIndex == -1)) {
                    requestTrackSound(this.pendingSoundType, this.pendingTrackIndex);
                    break;
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
                break;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending request is cleared after every result, granted or not, so a later grant cannot
     * replay an old request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the sound types passed by requestTrackSound. A grant is
        // grantResults[0] == PERMISSION_GRANTED; an empty array (an interrupted request) is a refusal.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Context entries carry the row index as item id and the action as group id: 6 shows track
     * info, 1 to 3 set sounds, 4 shares, and 11 to 19 are the cache and playback entries. An id of
     * -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info opens progress dialog 3 with the row as pendingItem; onPrepareDialog then starts
        // the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Write-settings access is checked first; when missing, the settings dialog
                    // runs and the storage permission step follows on return through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestTrackSound(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestTrackSound(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestTrackSound(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            // Share uses the same text builder as the options menu and the same
                            // app-name fallback for an empty result.
                            String shareText = formatTrackText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    // Download-and-play applies only to remote tracks that are not live streams.
                    if ((downloadItem != null) && (downloadItem.isRemote()) && (!downloadItem.source.isLive())) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents that differ only in extras would otherwise match each
                        // other, and one track's play request could replace another's.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        // The play intent names the track, player type, playlist id, manager
                        // prefix and title, so it can be sent after the download without this
                        // screen.
                        Intent playIntent = new Intent("com.ixlerel.dev500880.app769356.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591110759_30c700b97b_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.TITLE", title);
                        }
                        // The manager's load intent for the playlist file is wrapped in its own
                        // PendingIntent with a fresh request code and travels inside the play
                        // intent.
                        Intent loadIntent = Audioplayer_1591110759_30c700b97b_PlaylistManager.createLoadIntent(this, "Audioplayer_1591110759_30c700b97b_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // Both PendingIntents are immutable, so their extras cannot be changed by
                        // whoever sends them.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the uri, auto-play flag and play
                            // intent as extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", downloadItem.uri);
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
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if ((downloadItem != null) && (downloadItem.isRemote()) && (!downloadItem.source.isLive())) {
                        // A download without auto-play goes straight to the bound service, or by
                        // DOWNLOAD intent with AUTOPLAY false when the service is not bound.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.requestDownload(downloadItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service; without it the entry does nothing.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both groups start the row through playTrack.
            case 14:
            case 15:
                this.playTrack(itemId);
                break;
            case 16:
                // Pause (16) and stop (17) act only on the row that is the service's current track
                // in this same playlist. They reset startIndex and auto-start the same way
                // every playlist hand-off does.
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Restart from the beginning: the current track of this playlist is also sought to
                // 0 in the service, while any other row only has its saved cache progress reset,
                // which needs the bound cache service.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset, so rows show the new
                    // progress.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        // Delete goes to the bound service directly, or by DELETE intent carrying
                        // the uri when it is not bound.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCached(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the current modes; OFF, and any mode
     * not listed, tick repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem checkedShuffle = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedShuffle != null) {
                    checkedShuffle.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedRepeat = repeatMenu.findItem(resId);
                if(checkedRepeat != null) {
                    checkedRepeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Row taps start that track; a negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index >= 0) {
            this.playTrack(index);
        }

    }

    /**
     * Makes the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll row. With a service present, a pending auto-play track or refresh is served once and
     * cleared.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1591110759_30c700b97b));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                if(this.pendingAutoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Reads as isStopped() || (isPaused() && !samePlaylist). A stopped service always
                    // takes the auto-play track. A paused one takes it only when paused on another
                    // playlist, so a track paused in this list is not restarted.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.pendingAutoPlayTrack);
                    }

                    // The auto-play request is cleared even when the service was busy on this
                    // list, so it is not tried again on the next refresh.
                    this.pendingAutoPlayTrack = -1;
                } else {
                    if(!this.needsPlaylistRefresh) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then plays only when the adapter can give an item for the index
     * and a service exists. The playlist is handed over, the play action started with the index,
     * and the binding renewed if it was lost.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so an index outside the adapter's rows, or a
        // missing adapter, plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem foundItem = null;
        if(adapter != null) {
            foundItem = (AudioItem)adapter.getItem(index);
        }

        if(foundItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent audioServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioServiceIntent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", index);
            this.startService(audioServiceIntent);
            // Clearing titleView lets refreshPlaybackUi replace the title with the new track's.
            this.titleView = null;
            // After a disconnect the service object is still held, so the connection is bound
            // again with the play intent; a live binding just refreshes the controls.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(audioServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this list, the seek bar is
     * enabled, sized to the duration and placed at the position, the title and times are set, and
     * the progress loop starts if playing; otherwise every control returns to the "no track"
     * state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isActivePlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists,
                    // or the status is the "no track" text, so a now-playing text from a broadcast
                    // is kept.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }

                    String time;
                    int position = this.audioService.getPosition();
                    // -1 from the service means no position yet, shown as 0 and "0:00"; the
                    // duration below uses the same rule.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }

                    this.setTotalTime(time);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list; the elapsed label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(Audioplayer_1591110759_30c700b97b.this.audioService != null) {
                                if(Audioplayer_1591110759_30c700b97b.this.isActivePlaylist()) {
                                    Audioplayer_1591110759_30c700b97b.this.audioService.seekTo(progress);
                                }

                                String currentTime = TimeFormatter.format(progress);
                                Audioplayer_1591110759_30c700b97b.this.setCurrentTime(currentTime);
                            }

                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // The list is redrawn so rows drop any playing marks.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * statusText is stored before any view lookup, so the text is saved for recreation even when
     * the title view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Exactly one of play and pause is visible: pause only when the service plays this same list,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isActivePlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the mode on the local list and on the service's list, shuffles where needed, redraws
     * the icon, saves the mode as "PLAYLIST_MODE" and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
            // Shuffling this list also reorders it. The service's list is shuffled as well, except
            // when isSameContent reports that it shares tracks with this list, which was just
            // shuffled above.
            if(newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if(this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newShuffleMode;
            if(newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.isSameContent(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(newShuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // The enum name is stored, and getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next getter reads
                // it.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL and any other
     * mode reset the drawable and take the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            int tint;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case SHUFFLE:
                    tint = this.activeTint;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service gets the mode first, then the local list, the icon and the "REPEAT_MODE"
     * preference; a toast follows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }

        this.updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * ONE_TRACK shows the repeat-one drawable, while OFF and ALL_TRACKS show the plain repeat
     * drawable; OFF takes the inactive tint and both repeating modes the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int tint;
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    tint = this.activeTint;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * A named file kept apart from getPreferences, which holds the scroll position and track state
     * for this activity only.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev500880.app769356.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. Only when no preferences object is available does it fall
     * back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // A missing key yields OFF; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(stringId);
    }

    /**
     * Builds a playlist header with key, source, modes and id but no resource tracks, hands it to
     * the manager, and sends the four resource array ids so the manager fills it.
     * SAVE_AFTER_EXPANDING asks for a save after, and refresh progress starts until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1591110759_30c700b97b_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1591110759_30c700b97b/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audioplayer_1591110759_30c700b97b_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591110759_30c700b97b_track_files);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591110759_30c700b97b_track_titles);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591110759_30c700b97b_track_descriptions);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591110759_30c700b97b_track_types);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", "Audioplayer_1591110759_30c700b97b_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead; a max age of 0 is sent when dialog state was restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.action.LOAD", null, this, Audioplayer_1591110759_30c700b97b_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", "Audioplayer_1591110759_30c700b97b_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, track not live, and
     * telephony for a ringtone. Each failure shows its own toast; a pass starts SetRingtoneService
     * with the item, the playlist folder and the type.
     */
    private void setTrackSound(int index, int type) {
        // Type must be a RingtoneManager type. getSoundTypeName throws for others, and it is also
        // called for the error toasts.
        if(isStorageMounted()) {
            AudioItem item;
            if(this.playlist != null) {
                // An invalid index yields null and the "could not get selected item" toast.
                item = this.playlist.isValidIndex(index)?this.playlist.getItem(index):null;
                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if(!this.hasTelephony()) {
                            // Without telephony only the ringtone is refused; notification and
                            // alarm sounds still go through.
                            if(type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the first fully visible row under "listIndex" and, when a playlist exists, its
     * playback state name and current index, in this activity's private preferences.
     */
    private void saveScrollPosition() {
        if(this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, as in an empty list, so 0 is stored.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }

        }
    }

    /**
     * One listener serves both OK and Cancel, so callers branch on the button constant; dismissing
     * without a button goes to cancelListener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist;
     * controls and receivers act on the service only in that case.
     */
    private boolean isActivePlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * False for a missing service or an empty name; otherwise asks the file system whether the
     * service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Called with this.playlist already replaced by newPlaylist (the playlist receiver
                // assigns it first). So the isIdentical test is true when the service still holds the
                // very object just loaded, and the track matching below is skipped.
                Playlist.resetRandom();
                if(!servicePlaylist.isIdentical(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the new list is searched by item and then by uri; e.g. a track at
                    // index 3 that moved to 5 in the new list is found at 5.
                    int match = servicePlaylist.getCurrentIndex();
                    if(match == -1 || !AudioItem.isSame(servicePlaylist.getItem(match), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            match = newPlaylist.indexOf(currentItem);
                            if(match == -1) {
                                match = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            match = -1;
                        }
                    }

                    // An unmatched track leaves the new playlist's cursor as it was.
                    if(newPlaylist.isValidIndex(match)) {
                        newPlaylist.setCurrentIndex(match);
                    }
                }

                // The playback state is copied whenever the service has a playlist, so rows show
                // playing or paused marks.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // The new playlist goes to the service even when it had no playlist before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Every entry uses the row index as item id, which onContextItemSelected reads back. Info is
     * offered only for a real item, the ringtone only on a device with telephony, and the other
     * entries follow their feature flags.
     */
    @Override
    public final void createContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The cache entries follow the track's cache state; onContextItemSelected handles them.
            if(item != null && this.audioCacheService != null && item.isRemote() && !item.source.isLive()) {
                this.audioCacheService.addMenuEntries(menu, index, item.uri);
            }

        }
    }

    /**
     * With a refresh item present its action view expands at once; otherwise the request waits in
     * startProgressWhenReady until onCreateOptionsMenu.
     */
    void startRefreshProgress() {
        boolean startLater = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Collapses the refresh action view when present and drops any deferred start.
     */
    void stopRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The active tint comes from the swatch colour, or the toolbar theme's primary colour for -1;
     * the inactive tint is the theme's secondary colour derived from it. Play, pause, prev, next
     * and both times take the active tint, the shuffle and repeat indicators the inactive one.
     */
    private void applyToolbarColors(int activeColor) {
        if(activeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            // A theme lookup of 0 leaves the tints unchanged.
            if(toolbarTheme != 0) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeTint = activeColor;
        }

        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);
        }

        ImageView icon = (ImageView)this.findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.activeTint);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.activeTint);
        }

        icon = (ImageView)this.findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(this.activeTint);
        }

    }

    /**
     * Reconciles the cache service's records with the files on disk and the player's state on a
     * background thread, returning whether any record changed; onPostExecute redraws the list only
     * then. Without a service only file flags are checked.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1591110759_30c700b97b owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if(this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
                if(this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the lists differ, AudioItem.empty() stands in for the current item; the
                    // current-track branches below also require samePlaylist.
                    AudioItem currentItem = samePlaylist?this.owner.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.owner.playlist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem foundItem = this.owner.playlist.getItem(index);
                        if(foundItem != null) {
                            String fileUri = foundItem.uri;
                            boolean isCurrent = foundItem.matches(currentItem);
                            if(this.owner.audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(fileUri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone; a DOWNLOADED record without the flag gains it
                                // when the file exists, and otherwise falls back to NONE.
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED downloads are requested again only when auto-download is
                                // on, and only for remote tracks that are not live.
                                if(queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(foundItem.isRemote() && !foundItem.source.isLive()) {
                                        this.owner.audioCacheService.requestDownload(foundItem.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if(samePlaylist && isCurrent) {
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.owner.playlist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem foundItem = this.owner.playlist.getItem(index);
                        if(foundItem != null) {
                            String fileUri = foundItem.uri;
                            if(this.owner.audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(fileUri);
                                if(cacheItem.cached) {
                                    // Without a player service a valid cached file needs no
                                    // change, so the row is skipped without setting changed.
                                    if(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.owner.audioCacheService.setItemFlag(fileUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            boolean skip = this.isCancelled() || !result.booleanValue();
            if(!skip) {
                if(this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the local one and is
     * synced to the service, a failed load starts an expansion, and an expansion error stops
     * refresh progress. PLAYLIST_SAVED needs no work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old playlist: the service takes the new
                // list only if it had none or held the one being replaced.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the new list keeps the modes in force rather
                // than any stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1591110759_30c700b97b_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again at once, while an expanded one is left
                    // to the manager's save after expansion.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // A service paused on this list restarts the blinking, as in
                    // onServiceConnected.
                    if(audioService != null && isActivePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1591110759_30c700b97b_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if(!"com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                    switch(errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; its
     * handler takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's broadcasts in the controls, but only while the service plays
     * this same playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audioplayer_1591110759_30c700b97b.this.isActivePlaylist()) {
                if("com.ixlerel.dev500880.app769356.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.STATE");
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the elapsed position to zero.
                        case Preparing:
                            if(Audioplayer_1591110759_30c700b97b.this.audioService != null) {
                                Audioplayer_1591110759_30c700b97b.this.setTrackTitle(Audioplayer_1591110759_30c700b97b.this.audioService.getCurrentTitle());
                            }

                            updatePlayPauseButtons(true);
                            Audioplayer_1591110759_30c700b97b.this.stopBlinking();
                            if(Audioplayer_1591110759_30c700b97b.this.seekBar != null) {
                                Audioplayer_1591110759_30c700b97b.this.seekBar.setProgress(0);
                            }

                            Audioplayer_1591110759_30c700b97b.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if(Audioplayer_1591110759_30c700b97b.this.seekBar == null) {
                                Audioplayer_1591110759_30c700b97b.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if(Audioplayer_1591110759_30c700b97b.this.seekBar != null) {
                                Audioplayer_1591110759_30c700b97b.this.seekBar.setProgress(0);
                            }

                            Audioplayer_1591110759_30c700b97b.this.setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            Audioplayer_1591110759_30c700b97b.this.stopBlinking();
                            // A real title is cleared on stop; the "no track" text is kept.
                            if(Audioplayer_1591110759_30c700b97b.this.statusText != null && !Audioplayer_1591110759_30c700b97b.this.statusText.equals(Audioplayer_1591110759_30c700b97b.this.getString(R.string.no_track))) {
                                Audioplayer_1591110759_30c700b97b.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing rebuilds the controls through refreshPlaybackUi, which also
                            // restarts the progress loop.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            Audioplayer_1591110759_30c700b97b.this.stopBlinking();
                            break;
                        // Paused shows the play button and starts the elapsed-time blinking that
                        // Playing and Stopped stop.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(Audioplayer_1591110759_30c700b97b.this.blinker != null) {
                                Audioplayer_1591110759_30c700b97b.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so row marks follow the service.
                    RecyclerView.Adapter adapter = Audioplayer_1591110759_30c700b97b.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.ixlerel.dev500880.app769356.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing seek bar, as after onStop, ignores the position; a missing extra
                    // counts as 0.
                    if(Audioplayer_1591110759_30c700b97b.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ixlerel.dev500880.app769356.extra.SEEK_POSITION", 0);
                        Audioplayer_1591110759_30c700b97b.this.seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        Audioplayer_1591110759_30c700b97b.this.setCurrentTime(time);
                    }
                } else if("com.ixlerel.dev500880.app769356.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is blanked while the service is stopped and a real title is
                    // shown; an empty or missing text shows "no track".
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audioplayer_1591110759_30c700b97b.this.audioService != null && Audioplayer_1591110759_30c700b97b.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audioplayer_1591110759_30c700b97b.this.statusText != null && !Audioplayer_1591110759_30c700b97b.this.statusText.equals(Audioplayer_1591110759_30c700b97b.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audioplayer_1591110759_30c700b97b.this.getString(R.string.no_track);
                    }

                    Audioplayer_1591110759_30c700b97b.this.setTrackTitle(nowPlayingText);
                } else if(!"com.ixlerel.dev500880.app769356.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixlerel.dev500880.app769356.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    // TRACK_CHANGED needs no work here.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audioplayer_1591110759_30c700b97b.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }
}
