/*
 * Shows one fixed playlist of audio tracks with transport controls, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. onCreate builds the playlist
 * in one of two ways. If its resource arrays need no expansion, it builds it straight from them.
 * Otherwise it asks the PlaylistManager service to load or expand a saved JSON file, and
 * PlaylistManagerReceiver later installs the result, links it to the player service and refreshes
 * the list. onStart binds both services and registers three local broadcast receivers, and onStop
 * releases all of them, so every field tied to a service or receiver is only meaningful between
 * those two calls. Most UI updates first check isPlayingThisPlaylist, because the player service
 * may be holding a different playlist. Track details use two managed dialogs: id 3 is a progress
 * dialog shown while metadata loads, and id 2 shows the result.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu source
 * for PlaylistAdapter, which is why refreshList passes this three times when it creates the
 * adapter.
 */
public class Audioplayer_1591110315_5b7af00f3f extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Non-null only between onStart and onStop; the null check in onStart and the reset in onStop
     * make registration happen once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when isSameAs matches, so afterwards the activity and the service share one object and one
     * current index.
     */
    private Playlist playlist;
    /**
     * True when the track arrays must be expanded by PlaylistManager. It selects the asynchronous
     * load path in onCreate, triggers saving in onStop and re-loading in onRestart, and is kept
     * across recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other two receivers.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * serviceBound becomes true only in onServiceConnected. bindPending covers the gap between
     * bindService and that callback, so a repeated onStart does not bind twice and onStop still
     * unbinds a connection that has not arrived yet.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * Set only when the cache service actually connects, and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder's serviceRef when the connection arrives. It stays null until then, so
     * every use is guarded, and onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    /**
     * Like audioService, obtained through the binder and null until the cache connection arrives;
     * onContextItemSelected falls back to sending intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started anew on each cache connection and cancelled in onStop, so a reconcile pass does not
     * outlive the visible activity.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The layout inflated by createTrackInfoDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK and cancel
     * handlers, and its saved value is used by onCreate to pick a zero max age for the playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog. It is reset to 0 for a fresh result and restored after
     * recreation, and onPrepareDialog scrolls back to it.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), saved as a Parcelable
     * across recreation, and cleared when a result, error or cancel arrives.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata loader. It is kept so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    LoadTask metadataTask;
    /**
     * A URI that differsFromLastBad compares against, so a live stream equal to it skips the
     * remote metadata request. Being volatile, a write made on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadUri;
    /**
     * Track index taken from the AutoPlayTrack intent extra, with -1 meaning none. refreshList or
     * onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * When true, refreshList and onServiceConnected start track 0 once the playlist and service
     * are both available, then clear it.
     */
    private boolean expandPending;
    /**
     * Flipped by the blinker on each tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback text uses
     * it to name the app.
     */
    int appLabelRes;
    /**
     * Background color received in onToolbarSwatchReady and applied to the controls panel.
     */
    private int toolbarColor;
    /**
     * Both indicator colors start from the same constant and are replaced by applyThemeColors in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * The refresh action item. It is null before the menu exists or when the refresh action was
     * removed, and showProgressAction then defers through startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before refreshMenuItem existed. onCreateOptionsMenu
     * starts the progress once the item is available, and the flag survives recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private PendingOperation pendingOperation;
    /**
     * Feature switches for the context menu entries. All four and shareInMenu are set true in the
     * constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInMenu;
    /**
     * Carries a pending ringtone request across the confirm dialog, the system settings screen and
     * the permission result. The code holds the menu group 1, 2 or 3, the index holds the track,
     * and -1 in both means nothing is pending.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    private static boolean firstRun = true;
    /**
     * Set when the activity is being recreated for a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * One Toast reused by showToast, so rapid toggles replace the visible text instead of queuing
     * several toasts.
     */
    private Toast toast;
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Dialog work
     * from the metadata callbacks goes through it.
     */
    private final Handler handler;

    /**
     * Sets the -1 sentinels for unresolved label, permission request and autoplay index, and turns
     * on every sharing and sound-setting feature.
     */
    public Audioplayer_1591110315_5b7af00f3f() {
        super();
        this.playerType = PlayerType.STREAM;
        this.appLabelRes = -1;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareInMenu = true;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.toast = null;
        this.handler = new Handler();
        this.serviceBound = false;
        this.bindPending = false;
        this.blinkVisible = false;
        this.rotation = -1;
        this.autoPlayTrack = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the views looked up below exist only after this
        // call.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1591110315_5b7af00f3f_activity_title);
        // The controls are inflated from a ViewStub. If inflation yields nothing, the stub is
        // hidden, and the later null checks on each button keep onCreate working without controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated view keep the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up lazily here and again in updatePlayPauseButtons, so either
        // call can be the first to find them.
        if (playButton == null) {
            this.playButton = (((ImageButton) findViewById(R.id.play)));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            this.pauseButton = (((ImageButton) findViewById(R.id.pause)));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        final ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        final ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        final ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }
        // The list uses a vertical LinearLayoutManager. The adapter is attached only later, in
        // refreshList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance since changes in content do not
        // change layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name as not yet resolved.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getNameResId(this);
        }
        // Becomes true when a track-info request was in progress at the time the state was saved.
        // The load request below then asks for a max age of 0 instead of 24 hours.
        boolean restorePlayback = false;
        // set up fields
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here match those written in onSaveInstanceState, so a rename must
            // change both places.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restorePlayback = true;
            }
        }
        if (savedInstanceState != null) {
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring statusText puts the last shown title back into the controls before any
            // service connection arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // With no AutoPlayTrack extra the default is -1, which disables autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // expandPending is set false here on each creation.
        expandPending = false;
        // get current playlist
        if (!Audioplayer_1591110315_5b7af00f3f_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1591110315_5b7af00f3f_track_types,
                    R.array.Audioplayer_1591110315_5b7af00f3f_track_files);
            // The expandable path starts a LOAD request for the saved JSON file and returns at
            // once. The playlist field stays null until PLAYLIST_LOADED, or until
            // PLAYLIST_NOT_LOADED triggers an expansion.
            if (this.playlistExpandable) {
                needRefreshAction = true;
                Intent managedIntent = new Intent(
                        "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.action.LOAD",
                        null, Audioplayer_1591110315_5b7af00f3f.this, Audioplayer_1591110315_5b7af00f3f_PlaylistManager.class);
                managedIntent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1591110315_5b7af00f3f_playlist.json");
                managedIntent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        !showingTrackInfo && !restorePlayback ? 86400000L : 0L);
                startService(managedIntent);
            } else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays. It uses the stored shuffle and repeat modes and shows the list right
                // away through refreshList.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1591110315_5b7af00f3f/playlist_1";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1591110315_5b7af00f3f_track_files,
                        R.array.Audioplayer_1591110315_5b7af00f3f_track_titles,
                        R.array.Audioplayer_1591110315_5b7af00f3f_track_descriptions,
                        R.array.Audioplayer_1591110315_5b7af00f3f_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A recreated activity already restored playlistExpandable and needRefreshAction from
            // the bundle, so only a fresh start recomputes them here.
            if (savedInstanceState == null) {
                // get playlist from declaration
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591110315_5b7af00f3f_track_types,
                        R.array.Audioplayer_1591110315_5b7af00f3f_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1591110315_5b7af00f3f_PlaylistManager.isExpanding(this)) {
                // expansion is already running; the broadcast ends the progress
                showProgressAction();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // save initial screen orientation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive colors from the toolbar theme. onToolbarSwatchReady
        // may later override them with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A bgColor of -1 means no background swatch, so the panel keeps its color. textColor goes to
     * applyThemeColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591110315_5b7af00f3f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value, for
     * example one of the menu group codes 1 to 3 passed by mistake, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored with the state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            this.titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use; when the layout has no such view the call does nothing.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this playlist.
     * For example, playing=true while the service plays another screen's playlist still shows the
     * play button.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean ok = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            this.playButton = (((ImageButton) findViewById(R.id.play)));
        }
        if (playButton != null) {
            if (ok) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            this.pauseButton = (((ImageButton) findViewById(R.id.pause)));
        }
        if (pauseButton != null) {
            if (ok) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Only MEDIA_MOUNTED counts. A card mounted read-only reports a different state and makes
     * setRingtone refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has no
     * telephony. When no manager is returned, telephony is assumed, so the ringtone option stays
     * available.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        final TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            } else {
                hasTelephony = false;
            }
        } else {
            hasTelephony = true; // assume telephony
        }
        return hasTelephony;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true; from
     * API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * First step of the ringtone flow when system settings are not writable. It stores the pending
     * type and index, and on OK opens the write-settings screen for this package with request code
     * 50, which onActivityResult resumes. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.permissionRequestCode = ringtoneType;
        this.permissionTrackIndex = index;
        final String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev500880.app769356"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Builds the share text. It is the title, then artist, album and year in parentheses, then the
     * URI for shareable items, e.g. "Intro (Band, Live) <uri>". Without a title only the URI is
     * used, and a null item or one with neither gives empty text. Any other result is wrapped by
     * R.string.listening_to.
     */
    private String buildShareText(final AudioItem item) {
        // Starts empty, so a null item falls through to the empty-text check. For example, title
        // "Intro", album "Live" and no artist or year give "Intro (Live)".
        String text = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // The URI is appended only for items that allow it; with "Intro" and a URI u the
                // text becomes "Intro u".
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty text is returned as-is so callers can substitute their own fallback message.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * ringtoneType here is the menu group code, 1 for ringtone, 2 for notification and 3 for
     * alarm, not a RingtoneManager constant. It doubles as the permission request code so
     * onRequestPermissionsResult can map it back.
     */
    private void requestRingtonePermission(final int ringtoneType, final int index) {
        this.permissionRequestCode = ringtoneType;
        this.permissionTrackIndex = index;
        final String text;
        // When storage write access is already granted, the sound is set at once and the pending
        // fields are cleared, because no asynchronous step follows.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        } else {
            // When the system says a rationale should be shown, the user confirms first; OK then
            // requests the permission with the stored code, and cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1591110315_5b7af00f3f.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system permission prompt appears directly, and its
                // answer arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType
                );
            }
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, track not live, and
     * telephony when a ringtone is requested. The first failure shows a long toast; passing all of
     * them hands the item, playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        final String text;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem track = this.playlist.isValidIndex(trackIndex)
                        ? this.playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (!track.source.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // phone ringtone needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            text = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the mode stored under PLAYLIST_MODE, with SEQUENTIAL when the key is missing.
     * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        return mode;
    }

    /**
     * Same pattern as the shuffle mode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        return mode;
    }

    /**
     * Precedence is the stored preference, then the activity's playlist, then the service's mode,
     * then SEQUENTIAL. Because a missing key already yields SEQUENTIAL, the later fallbacks run
     * only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same precedence as the shuffle mode, ending in OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL resets the shuffle
     * drawable and tints it inactive. Any other mode gets the inactive look and returns before the
     * shared tint step.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        int color = -1;
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                case SEQUENTIAL:
                    color = this.inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and toasts a non-empty message. Switching to SHUFFLE reorders the activity's
     * list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        final Playlist serviceList;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is shuffled only when its content differs from the activity list,
            // or when the activity has no list. When both hold the same content, for example the
            // one shared instance, it is not reordered a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isSameContent(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive. ONE_TRACK shows the repeat-one icon tinted
     * active. ALL_TRACKS shows the plain icon with active color. Any other mode takes the inactive
     * default and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = -1;
            switch (mode) {
                case OFF:
                    color = this.inactiveColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = this.activeColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = this.activeColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int primaryColor = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(primaryColor);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the activity's playlist, the icon and the REPEAT_MODE
     * preference, so the next getEffectiveRepeatMode returns the new mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Back or an outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(final String text,
                                   final DialogInterface.OnClickListener positiveListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Does nothing when the feature is disabled. Otherwise the write-settings permission is sought
     * first when missing, and the storage permission after that.
     */
    private void requestPermission(final boolean enabled, final int requestCode, final int index) {
        if (enabled) {
            if (canWriteSettings()) {
                requestRingtonePermission(requestCode, index);
            } else {
                requestWriteSettingsPermission(requestCode, index);
            }
        }
    }

    /**
     * Request codes 1 to 3 match the ringtone menu groups and map to ringtone, notification and
     * alarm. An empty grantResults array means the prompt was dismissed, so nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // external write permission needed
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // external write permission needed
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // external write permission needed
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass, so a later result cannot reuse a stale track index.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, the flow continues to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != - 1 && permissionTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list scroll position and playback state on each pause, so a later refreshList can
     * scroll back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Only expandable playlists are refreshed here. EXPANDED status triggers a new expansion,
     * SAVED triggers a load with a 24-hour max age, and any other status leaves the playlist as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus existingStatus = Audioplayer_1591110315_5b7af00f3f_PlaylistManager.getStatus(this);
            if (existingStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (existingStatus == PlaylistStatus.SAVED) {
                Intent intent = new Intent(
                        "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1591110315_5b7af00f3f_PlaylistManager.class);
                intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1591110315_5b7af00f3f_playlist.json");
                intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                startService(intent);
            }
        }
    }

    /**
     * Each start rereads the player type, binds the services and registers the receivers, all
     * undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // current player type
        this.playerType = PodcastPreferences.getPlayerType(this);
        // start and bind if not bound
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.ixlerel.dev500880.app769356.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no cache connection is established.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // register broadcast receiver
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app769356.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        // register broadcast receiver
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev500880.app769356.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // register broadcast receiver
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // ensure controls show correct state
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is busy, cancels
     * the cache pass, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1591110315_5b7af00f3f_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Including bindPending releases a binding whose connection never arrived.
        if (serviceBound || bindPending) {
            unbindService(this.playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(this.cacheConnection);
            cacheBound = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next refresh look them up again, and with seekBar
        // null a pending progressUpdater tick stops rescheduling itself.
        titleView = null;
        seekBar = null;
        hideProgressAction();
    }

    /**
     * Cancels an outstanding metadata load and drops the track and service references before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Persists the info dialog, the pending request and the control flags under the keys onCreate
     * reads back. pendingTrack is stored only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored infoScrollY is saved.
        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the info layout once per dialog creation and keeps it in infoView for
     * onPrepareDialog. OK and cancel both clear showingTrackInfo, so the dialog is not brought
     * back after recreation.
     */
    private Dialog createTrackInfoDialog() {
        final Context context = this;
        infoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
        final Dialog dlg = new AlertDialog.Builder(context)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        return dlg;
    }

    /**
     * Mode preferences live in a named private file, separate from the activity-scoped
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev500880.app769356.AudioActivity", Context.MODE_PRIVATE);
    }

    boolean differsFromLastBad(final String uri) {
        // null never counts as different. With lastBadUri null, any non-null uri counts as
        // different.
        return (uri != null && !uri.equals(lastBadUri));
    }

    /**
     * Called before a managed dialog is shown, including when the system restores it. Id 2 fills
     * the info layout from the info fields, and id 3 starts the metadata load for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && infoView != null) {
                    View currentView;
                    TextView textView;
                    View headingView;
                    View lineView;
                    currentView = infoView;
                    if (currentView != null) {
                        // title
                        textView = (TextView) currentView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(infoTitle != null && infoTitle.length() > 0
                                    ? infoTitle : getString(R.string.track_has_no_title));
                        }
                        // artist
                        headingView = currentView.findViewById(R.id.artist_heading);
                        lineView = currentView.findViewById(R.id.artist_line);
                        textView = (TextView) currentView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // album
                        headingView = currentView.findViewById(R.id.album_heading);
                        lineView = currentView.findViewById(R.id.album_line);
                        textView = (TextView) currentView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // year
                        headingView = currentView.findViewById(R.id.year_heading);
                        lineView = currentView.findViewById(R.id.year_line);
                        textView = (TextView) currentView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // shoutcast
                        headingView = currentView.findViewById(R.id.shoutcast_heading);
                        lineView = currentView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) currentView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // description
                        headingView = currentView.findViewById(R.id.description_heading);
                        lineView = currentView.findViewById(R.id.description_line);
                        textView = (TextView) currentView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would have nothing to scroll.
                                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Three loaders exist. Live streams use RemoteMetadataTask with the URL, bundled
            // assets use AssetMetadataTask with an opened file descriptor, and other tracks use
            // FileMetadataTask with the URI. Each result goes to a class built with this activity
            // and the track.
            case 3:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.source.isLive()) {
                        // skip the metadata request when this URL failed last time
                        if (differsFromLastBad(track.uri)) {
                            // ensure pendingTrack has not been reset
                            pendingTrack = track;
                            final RemoteMetadataTask task = new RemoteMetadataTask(
                                    new Audioplayer_1591110315_5b7af00f3f_TrackInfoMediaCallback(this, track));
                            metadataTask = task;
                            task.execute(new String[]{ track.uri });
                        } else {
                            // A live URL equal to lastBadUri gets the dialog without remote data.
                            // A null URI also lands here, because differsFromLastBad returns false
                            // for null.
                            handler.post(new Audioplayer_1591110315_5b7af00f3f_TrackInfoRunnable(this, track));
                        }
                    } else {
                        pendingTrack = track;
                        if (track.isAsset()) {
                            final AssetMetadataTask task = new AssetMetadataTask(
                                    new Audioplayer_1591110315_5b7af00f3f_TrackInfoLoadedListener(this, track));
                            metadataTask = task;
                            try {
                                String uri = track.uri;
                                final String assetPath = this.playlist != null ? this.playlist.folder : "Audioplayer_1591110315_5b7af00f3f/playlist_1";
                                // Assets are opened relative to the playlist folder when one is
                                // set. With folder "audio" and uri "a.mp3" the path is
                                // "audio/a.mp3". While the playlist still loads, the storage key
                                // that names its folder stands in for it.
                                if (assetPath != null && !"".equals(assetPath)) {
                                    uri = assetPath + "/" + uri;
                                }
                                // openFd throws when the asset cannot be opened. The catch below
                                // then closes the progress dialog and tells the user.
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1591110315_5b7af00f3f_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            final FileMetadataTask task = new FileMetadataTask(
                                    new Audioplayer_1591110315_5b7af00f3f_TrackInfoLoadedListener(this, track));
                            metadataTask = task;
                            task.execute(new String[]{ track.uri });
                        }
                    }
                }  else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Receives a metadata result, possibly from another thread. It clears the task state at once
     * and does the dialog work on the handler's thread: it closes the progress dialog, fills the
     * info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem track, final MediaResult result) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String title = "";
                    // A null result or the empty instance gives the bare track title. Otherwise
                    // the title is the track title, two line separators and the stream
                    // description, for example "Song", a blank line, then "Station".
                    if (result != null && result != MediaResult.empty()) {
                        final String eol = System.getProperty("line.separator");
                        final String streamName = result.getDescription();
                        title = (streamName.length() > 0)
                                ? track.title + eol + eol + streamName : track.title;
                        // The stream status block has five lines: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + eol
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        title = track.title;
                    }
                    infoTitle = title;
                    infoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections
                    // for this result.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = track.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Share becomes an always-visible action with its icon when shareInMenu is set and is removed
     * otherwise. The refresh action stays only with needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed starts here, now that refreshMenuItem is
            // available.
            if (startProgressPending) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the effective modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the "on" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                final MenuItem shuffleModeSubMenuChild = shuffleModeSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeSubMenuChild != null) {
                    shuffleModeSubMenuChild.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode mode = getEffectiveRepeatMode();
                final int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatModeSubMenuChild = repeatModeSubMenu.findItem(id);
                if (repeatModeSubMenuChild != null) {
                    repeatModeSubMenuChild.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here, so the superclass sees only the rest. The shuffle items
     * leave processed false and therefore also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                final String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audioplayer_1591110315_5b7af00f3f.this,
                            audioService.getClass()));
                }
                processed = true;
                break;
            // The scroll position is saved before expanding, so refreshList can scroll back after
            // the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are ignored while no playlist has arrived yet.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // The service's current title is used unless it equals the no_track placeholder, and
            // its URI is appended when the item allows it. Without a service track, the playlist's
            // current item is used through buildShareText. Empty text becomes "listening to" plus
            // the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appLabelRes));
                }
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Id 2 is the info dialog. Id 3 is an indeterminate progress dialog whose cancel stops the
     * running loader and removes the dialog. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                dialog = createTrackInfoDialog();
                break;
            case 3:
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // The cancel handler acts only when a loader exists, so cancelling
                            // after the result has already cleared metadataTask does nothing more
                            // here.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask  = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Supplies the layout used by the superclass's content setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indices from the adapter are ignored; other indices start playback of that row.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
    }

    /**
     * Each entry's item id carries the track index and its group id carries the action. Groups 6,
     * 1, 2, 3 and 4 are info, ringtone, notification, alarm and share; the cache service adds its
     * own entries, handled by groups 11 to 19 in onContextItemSelected.
     */
    @Override
    public void createContextMenu(final ContextMenu menu, final int trackIndex) {
        final Playlist list;
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            list = playlist;
            final AudioItem item = (list != null) ? list.getItem(trackIndex) : null;
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature switch and telephony, matching the check
            // setRingtone applies later.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The cache entries follow the track's cache state; onContextItemSelected handles them.
            if (item != null && audioCacheService != null && item.isRemote() && !item.source.isLive()) {
                audioCacheService.addMenuEntries(menu, trackIndex, item.uri);
            }
        }
    }

    /**
     * The item id is the track index, and -1 sends the item to the superclass. A handled group
     * returns true, and an unknown group also falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            final int group = item.getGroupId();
            switch (group) {
                // Storing pendingTrack before showDialog(3) matters, because onPrepareDialog reads
                // it to start the loader.
                case 6:
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 become permission request codes, so the same number identifies the
                // sound type through the whole permission flow.
                case 1:
                    requestPermission(ringtoneEnabled, 1, index);
                    break;
                case 2:
                    requestPermission(notificationEnabled, 2, index);
                    break;
                case 3:
                    requestPermission(alarmEnabled, 3, index);
                    break;
                case 4:
                    // Builds the same share text as the options menu, but for the selected row. A
                    // missing track or playlist shows an error toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String message;
                        if (this.playlist != null) {
                            final AudioItem trackItem = this.playlist.getItem(index);
                            if (trackItem != null) {
                                message = buildShareText(trackItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appLabelRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads a remote, non-live track and starts it afterwards. A PLAY
                // PendingIntent for AudioService carries the track index, playlist id, manager key
                // prefix and title, and is given to the cache service or to a DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        final AudioItem listItem = playlist.getItem(index);
                        if (listItem != null && listItem.isRemote() && !listItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntent matching ignores extras, so a
                            // shared request code would let a PLAY intent for another track match
                            // an existing one. Without FLAG_UPDATE_CURRENT it would then keep that one's old
                            // TRACK_INDEX.
                            final int requestId = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = listItem.title;
                            final Intent intent = new Intent("com.ixlerel.dev500880.app769356.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", index);
                            intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1591110315_5b7af00f3f_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlerel.dev500880.app769356.extra.TITLE", title);
                            }
                            // A PendingIntent for loading this screen's saved playlist file is
                            // passed along as an extra of the PLAY intent.
                            final Intent loadIntent = Audioplayer_1591110315_5b7af00f3f_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1591110315_5b7af00f3f_playlist.json");
                            intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE returns any existing matching PendingIntent unchanged, which
                            // is why requestId above is fresh for every request.
                            final PendingIntent pending = PendingIntent.getService(this, requestId, intent, PendingIntent.FLAG_IMMUTABLE);
                            // A null PendingIntent means nothing could be scheduled, and the user
                            // is told the audio service cannot be started.
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(listItem.uri, false, true, pending);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", listItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is ignored.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem trackToCancel = playlist.getItem(index);
                        if (trackToCancel != null) {
                            this.audioCacheService.cancelDownload(trackToCancel.uri);
                        }
                    }
                    break;
                // Both entries simply start playback of the selected row.
                case 14:
                case 15:
                    playTrackAt(index);
                    break;
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds; for any other row they do nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audioplayer_1591110315_5b7af00f3f.this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audioplayer_1591110315_5b7af00f3f.this,
                                audioService.getClass()));
                    }
                    break;
                // Resets stored progress to 0. For the service's current track it also seeks to
                // the start and turns off autoplay; for other rows only the stored progress
                // changes. The list is redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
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
                // Queues a download without autoplay. The cache service is used when bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false is started.
                case 12:
                    if (this.playlist != null) {
                        final AudioItem trackToDownload = this.playlist.getItem(index);
                        if (trackToDownload != null && trackToDownload.isRemote() && !trackToDownload.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(trackToDownload.uri);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", trackToDownload.uri);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        final AudioItem trackToDelete = this.playlist.getItem(index);
                        if (trackToDelete != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(trackToDelete.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", trackToDelete.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is created once and retargeted.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows progress. Without the item, the request is
     * remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void showProgressAction(){
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when the menu item is missing, so a late onCreateOptionsMenu
     * does not start progress that is no longer wanted.
     */
    private void hideProgressAction(){
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * The playlist object is handed to the manager through setCurrentPlaylist before the SAVE
     * request starts; only the file name travels in the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591110315_5b7af00f3f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591110315_5b7af00f3f_playlist.json");
        Audioplayer_1591110315_5b7af00f3f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches an adapter on the first call and swaps the playlist afterwards, then scrolls to the
     * saved position. With both a playlist and a service present, it may start a track for
     * autoplay or a pending expansion.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audioplayer_1591110315_5b7af00f3f));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts when the service is stopped, or paused on another playlist; the
            // index is cleared either way. For example, the service paused on this same playlist
            // gets no new play, and autoPlayTrack still becomes -1.
            if (this.autoPlayTrack >= 0) {
                final boolean serviceSameList = playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !serviceSameList)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (expandPending) {
                final boolean serviceSameList = playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !serviceSameList)) {
                    playTrackAt(0);
                }
            } else {
                // With neither autoplay nor a pending expansion there is nothing to start, so
                // expandPending is left untouched.
                return;
            }
            expandPending = false;
        }
    }

    // hands the new playlist to the service, keeping the service's current track where possible
    private void linkToService(final Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over directly. When the
        // service holds the activity's current instance, only the playback state is copied. When
        // it holds some other, unrelated playlist, the method returns without linking.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetRandom();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while the item there is still
                    // the service's current item. For example, if index 4 now holds a different
                    // track, the current item is looked up in the new list, first as an item and
                    // then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // try to find the service's current track in the new playlist
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // fall back to the URI
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a service, a playlist and a service playlist that isSameAs this one; most
     * control updates and broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The track is read through the adapter, so the index must be valid for the list the adapter
     * shows. The service gets this playlist, and a PLAY intent carries the index.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView makes refreshPlaybackUi take the title from the service again,
            // since it only does so when the view is unset or the status shows no track.
            this.titleView = null;
            // When the service is not bound yet, the play intent is also used to bind;
            // onServiceConnected then refreshes the UI instead of this call.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stopping the blinker alone could leave the time text invisible mid-blink, so visibility is
     * forced back on.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has two outcomes. When the service plays this playlist, the seek bar, times, title and
     * buttons follow the service. Otherwise everything resets to the idle state showing no_track.
     * Without a seek bar in the layout, nothing is updated.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        final String currentTitle = audioService.getCurrentTitle();
                        setTrackTitle(currentTitle);
                    }
                    final int pos = audioService.getPosition();
                    final String currentTime;
                    // A position or duration of -1 means unknown and is shown as "0:00"; other
                    // values go through TimeFormatter.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    final String totalTime;
                    final int dur = audioService.getDuration();
                    if (dur != -1) {
                        totalTime = TimeFormatter.format(dur);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // progressUpdater then reschedules itself every second for as long as the
                        // service keeps playing.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress,
                                                  boolean fromUser) {
                        // Only touches from the user seek, and only when this playlist is playing;
                        // the time label still follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // update play state icons in list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's primary color, and any other value is
     * used as given. The inactive color is the theme's secondary color relative to the active one,
     * or the active color itself when no toolbar theme resolves.
     */
    private void applyThemeColors(final int color) {
        int themeRes;
        if (color == -1) {
            themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeRes);
                activeColor = ThemeUtils.getPrimaryColor(context);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            final Context context = ThemeUtils.getThemedContext(this, themeRes);
            inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
        }
        // Play, pause, prev, next, title and both time labels take the active color; the shuffle
        // and repeat indicators start with the inactive color.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Reads the activity-scoped preferences, defaulting to position 0, which is the top of the
     * list.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Besides the scroll position, this stores the playlist's playback state name and current
     * index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (no fully visible row, e.g. an empty list) is stored as 0.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands PlaylistManager an empty shell with the key, modes and owner, and passes the four
     * resource array ids, asking for a save once expansion finishes. The local variable shadows
     * the field, which keeps the old list until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591110315_5b7af00f3f_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1591110315_5b7af00f3f/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audioplayer_1591110315_5b7af00f3f_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591110315_5b7af00f3f_track_files);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591110315_5b7af00f3f_track_titles);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591110315_5b7af00f3f_track_descriptions);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591110315_5b7af00f3f_track_types);
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591110315_5b7af00f3f_playlist.json");
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showProgressAction();
    }

    /**
     * Polls the service position once a second. It stops rescheduling when the service is gone,
     * the seek bar has been dropped or playback is no longer running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        final String currentTime = TimeFormatter.format(pos);
                        setCurrentTime(currentTime);
                    } else {
                        // A position of -1 is passed to the seek bar, which clamps progress into
                        // its range, so the bar shows the start.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connection it stores the service, refreshes the controls, and resumes blinking when this
     * playlist is paused. It then reconciles playlists and applies any pending autoplay or
     * expansion.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // resume blinking if paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // check if sent to play a track
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // refresh list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes priority over a pending expansion, and both are cleared once
                // consumed.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }
            // The icons are refreshed here because the service's modes may be the fallback when no
            // preference is stored.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Switches the cache service to the shared index file, merges this screen's own cache file
     * into it, then starts PlaylistCacheTask to match entries against the files and current
     * playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1591110315_5b7af00f3f_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audioplayer_1591110315_5b7af00f3f.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping pendingOperation with the connection keeps it from applying to a later
            // connection.
            cacheBound = false;
            pendingOperation = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible; it is started while
     * paused and stopped by stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                final int vis = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next move the service when it plays this playlist; otherwise only the
     * local selection moves and the list is redrawn.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Audioplayer_1591110315_5b7af00f3f.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audioplayer_1591110315_5b7af00f3f.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Audioplayer_1591110315_5b7af00f3f.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    // refresh list
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final String toastMsg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audioplayer_1591110315_5b7af00f3f.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // refresh list
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final String toastMsg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode and show Toast
            final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // toggle repeat mode and show Toast
            final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Runs off the main thread and matches the cache service's entries against files on disk and
     * the player's state, returning whether anything changed. activity must be set before execute,
     * because doInBackground reads its fields directly.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audioplayer_1591110315_5b7af00f3f activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            final Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                // When isCacheEnabled() is false, every file check below fails: kept items lose
                // their flag and downloaded ones go back to NONE.
                final boolean cacheExists = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // For a different playlist the empty item stands in, so no row counts as
                    // current.
                    final AudioItem currentItem = (samePlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size; index ++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            // check if keep cache item exists
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(uri);
                                // A kept entry whose file is gone, or any file check while caching
                                // is disabled, loses its kept flag.
                                if (cacheItem.cached) {
                                    final boolean cacheFileExists = cacheExists
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService
                                            .getItemPath(cacheItem.fileName))).exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // check if item was downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean cacheFileExists = cacheExists
                                                && (activity.audioCacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName))).exists();
                                        // downloaded item
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live tracks are requested again when
                                // auto-download is on. Otherwise a PLAYING or STREAMING state left
                                // on a track that is not the service's current one becomes
                                // STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else {
                                    // check if not actually playing
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isCurrent) {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; each of these runs counts as a modification.
                            if (samePlaylist && isCurrent) {
                                // same playlist and same track
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // service is not active. only check if keep cache items exist
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size; index ++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.cached) {
                                    final boolean cacheFileExists = cacheExists
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService
                                            .getItemPath(cacheItem.fileName))).exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // check if item was downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean cacheFileExists = cacheExists
                                                && (activity.audioCacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName))).exists();
                                        // downloaded item
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a completed pass that changed something.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                // refresh list
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. Each state change updates
     * title, buttons, position and blinking, then redraws the list so row icons match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ixlerel.dev500880.app769356.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    final String stateName = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.STATE");
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button early and resets the position display
                        // to "0:00".
                        case Preparing: {
                            if (audioService != null) {
                                final String currentTitle = audioService.getCurrentTitle();
                                setTrackTitle(currentTitle);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the position; a real title is cleared to empty, while the
                        // no_track text is left as it is.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlerel.dev500880.app769356.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // A missing position extra counts as 0.
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.ixlerel.dev500880.app769356.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        final String currentTime = TimeFormatter.format(seekPosition);
                        setCurrentTime(currentTime);
                    }
                } else if ("com.ixlerel.dev500880.app769356.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // Empty text becomes no_track. When the service is stopped and a real title is
                    // showing, the title is cleared instead.
                    String text = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.ixlerel.dev500880.app769356.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixlerel.dev500880.app769356.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions; onReceive takes no
     * action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Installs the playlist that PlaylistManager produced and keeps the player service in step
     * with it. PLAYLIST_NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING
     * ends the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the field is replaced, so it compares the service with the old
                // playlist. A service with no playlist also counts, and then receives the new one
                // below.
                final boolean switchBecausePlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // get possibly new repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist newPlaylist = Audioplayer_1591110315_5b7af00f3f_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    // link playlist and set current track
                    playlist = newPlaylist;
                    // The stored modes are reapplied because a loaded or expanded list carries its
                    // own modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkToService(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A freshly loaded list is saved again; the expanded branch skips this because
                    // expansion was requested with saving included.
                    savePlaylist();
                    if (switchBecausePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // resume blinking if paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // expand saved playlist
                expandPlaylist();
            } else if ("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean switchBecausePlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // get repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist newPlaylist = Audioplayer_1591110315_5b7af00f3f_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    // link playlist and set current track
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkToService(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (switchBecausePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideProgressAction();
            } else if ("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // ignore
            } else if ("com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusName = intent.getStringExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Other error statuses are ignored here and only ERROR_EXPANDING hides the
                    // progress; Enum.valueOf throws for a status name that matches no constant.
                    final PlaylistStatus state = PlaylistStatus.valueOf(statusName);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            hideProgressAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
