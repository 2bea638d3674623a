/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService, while
 * a bound AudioCacheService tracks each track's download and cache state. The playlist is either
 * built directly from resource arrays in onCreate or loaded and expanded by the PlaylistManager
 * service, which reports back through local broadcasts that PlaylistManagerReceiver applies to the
 * adapter and, when the playlists match, to the player service. Playback commands go out as
 * intents through startService. State, position, title and error updates come back as broadcasts
 * to AudioServiceReceiver, and while a track plays the seek bar is also polled once a second.
 * Services are bound and receivers registered in onStart, and onStop undoes both. Long-pressing a
 * row opens a context menu whose group id picks the action: setting a system sound (behind the
 * write-settings and storage permission flow), sharing, a track info dialog filled by a background
 * metadata task, or cache download, cancel and delete.
 */
package com.ixlerel.dev500880.app769356;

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
import android.support.v4.view.MenuItemCompat;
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

public class Audioplayer_1591109982_735004081f extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreator {

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private static boolean enabledFlag = true;
  /**
   * Shared by all instances because it is static; isParentReachable asks it whether the parent
   * activity can be reached.
   */
  private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

  /**
   * Holds the last text passed to setTrackTitle. Comparing it with the no_track string tells the
   * initial placeholder apart from a real title, and it is saved in and restored from the instance
   * state.
   */
  private String statusText;
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress is requested before the refresh menu item exists;
   * onCreateOptionsMenu calls setRefreshVisible again once it finds the item.
   */
  private boolean refreshProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true whenever the
   * playlist is found to be expandable.
   */
  private boolean refreshNeeded;
  /**
   * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
   * comes from the PlaylistManager (load, then expand if nothing is saved) instead of being built
   * from resources, and onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit autoPlayTrack is set, the next point where both the playlist and the
   * service are available starts track 0, and then this flag is cleared.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;

  /**
   * The activity's own playlist. On service connection it is swapped for the service's instance
   * when both describe the same playlist, so that current-track indexes agree.
   */
  private Playlist playlist;

  /**
   * These request codes do three jobs: they are the permission request codes, the values kept in
   * pendingPermissionCode, and the keys that map to RingtoneManager sound types.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult uses it to resume the
   * pending sound request.
   */
  private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

  /**
   * Ids for showDialog. DIALOG_PROGRESS is shown while metadata loads, and showTrackInfo later
   * removes it and shows DIALOG_TRACK_INFO.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_PROGRESS = 3;

  /**
   * Both pending values are set together before a permission step and reset together to -1, which
   * means nothing is pending, on denial, cancel or completion.
   */
  private int pendingPermissionCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private int toolbarColor;
  /**
   * Starting values only; applyThemeColors, which runs at the end of onCreate, replaces both.
   */
  private int themeColor = -536870913, iconColor = -536870913;
  /**
   * serviceBound becomes true in onServiceConnected, and serviceBinding becomes true as soon as
   * bindService is called. onStart checks both so it does not bind twice, and onStop unbinds if
   * either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * These flags gate both the context menu entries and their handlers in onContextItemSelected;
   * shareActionEnabled does the same for the toolbar share item.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Connection to the player service. On connect it refreshes the playback UI, reconciles the
   * activity's playlist with the service's, and runs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service, and the null checks that follow cover the
      // case where get() returns null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist reconciliation so the controls reflect whatever the service is
      // already doing.
      updatePlaybackUi();
      // A paused track on this playlist makes the current-time label blink.
      if (audioService != null && isPlayingPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes this playlist. Start index 0 and auto-play off keep the hand-over
        // itself from starting playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          // If the service holds a different playlist it keeps it, and this activity keeps its
          // own; isPlayingPlaylist then stays false and playback broadcasts are ignored.
          if (playlist.isSameAs(servicePlaylist)) {
            // Use playlist from service so we have proper indexes for current track.
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A track index from the launch intent wins over the generic pending flag and is used only
        // once. For example, with AutoPlayTrack 3 it plays index 3 and then resets to -1.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Mode icons are refreshed last so they reflect the playlist that was just settled.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService field keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private AudioService audioService;

  /**
   * Connection to the cache service. Once connected it prepares the cache files and starts a
   * CacheSyncTask that aligns the cache entries with the current playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // Both cache files are set up before the sync task starts, so the task works on the loaded
      // entries.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audioplayer_1591109982_735004081f_cache.dat");
      // A new task is created on each connection; onStop cancels it and drops the reference.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audioplayer_1591109982_735004081f.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // On disconnection the pending cache operation is dropped together with the bound flag.
      cacheOperation = null;
    }
  };

  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  private PendingOperation cacheOperation;

  /**
   * Registered in onStart for the ringtone-set and ringtone-error broadcasts and unregistered in
   * onStop.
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
   * Receives local broadcasts from the player service and mirrors them onto the seek bar, time
   * labels, title and play/pause buttons. It acts only while the service is playing this
   * activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts for another playlist are dropped, so they never touch this screen.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.ixlerel.dev500880.app769356.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.STATE");
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // While preparing, the pause button already shows and the time resets to 0:00, so the
          // controls react before audio starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            resetTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime(TIME_ZERO);
            break;
          // On stop the title is blanked, unless it is still the no_track placeholder, which
          // stays.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            resetTimeBlink();
            break;
          // On pause the play button returns and the current time starts blinking until the next
          // state change resets it.
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // Row icons depend on playback state, so the whole list is rebound after each state
        // broadcast.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.ixlerel.dev500880.app769356.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as the seek bar's maximum, which updatePlaybackUi
          // sets from getDuration.
          int position = intent.getIntExtra("com.ixlerel.dev500880.app769356.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.ixlerel.dev500880.app769356.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String remoteTrackTitle = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.NOW_PLAYING_TEXT");
        // An empty title falls back to no_track. A real title that arrives while the service is
        // stopped blanks the text, except when the placeholder is showing.
        if (remoteTrackTitle == null || remoteTrackTitle.length() == 0) {
          remoteTrackTitle = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // Clear title text only if it's not the initial dummy.
            remoteTrackTitle = "";
          }
        }
        setTrackTitle(remoteTrackTitle);
        return;
      }
      if ("com.ixlerel.dev500880.app769356.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      // An error message replaces the track title; a broadcast without a message changes nothing.
      if ("com.ixlerel.dev500880.app769356.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  // Syncs the cache states with the playlist.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute(), because doInBackground reads the playlist and both
     * services through it.
     */
    Audioplayer_1591109982_735004081f activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean cacheVisualDataChanged = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // The policy is read once per run, so a change made mid-run applies on the next sync.
        boolean keepCache = CachePolicy.isCacheEnabled();
        boolean downloadQueuedTracks = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service holds another playlist, currentItem is AudioItem.empty() and
          // canSyncWithService is false. That skips the current-track marking below and makes
          // leftover playing marks on this playlist revert to STOPPED.
          boolean canSyncWithService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = canSyncWithService ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          // isCancelled is checked on each item, so onStop's cancel ends the loop between items.
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean itemIsCurrent = item.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A flagged item loses its flag when caching is off or its file is gone. For
                // example, with keepCache false, every cached flag in the playlist is cleared.
                if (cacheItem.cached) {
                  if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    cacheVisualDataChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheVisualDataChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items are downloaded only when auto-download is on, and only for remote
                // tracks that are not live streams.
                if (downloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.source.isLive()) {
                    activity.audioCacheService.requestDownload(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING)
                    && (!canSyncWithService || !itemIsCurrent)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  cacheVisualDataChanged = true;
                }
              }
              // The current track gets a status only while it is playing or paused; a stopped
              // service leaves its entry alone.
              if (canSyncWithService && itemIsCurrent) {
                if (activity.audioService.isPlaying()) {
                  // Playing track must be protected from deleting.
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  cacheVisualDataChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  cacheVisualDataChanged = true;
                }
              }
            }
          }
        } else {
          // Without a player service only the flag-and-file check runs; no playback status is
          // written.
          int size = activity.playlist.size();
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    cacheVisualDataChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheVisualDataChanged = true;
                }
              }
            }
          }
        }
      }
      // The boolean is autoboxed here, and onPostExecute casts it back.
      return cacheVisualDataChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean cacheMightHaveChanged = (Boolean) result;
      // The list is rebound only when the run was not cancelled and reported a change.
      if (!isCancelled() && cacheMightHaveChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Records the pending code and index first, so the dialog and permission callbacks can finish
   * the request later. If storage permission is granted it sets the sound at once. Otherwise it
   * requests the permission, showing a rationale dialog first when the system asks for one.
   */
  private void runWithStoragePermission(int permissionCode, int position) {
    pendingPermissionCode = permissionCode;
    pendingItemIndex = position;
    int access = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (access != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request uses pendingPermissionCode as its request code, so
                // onRequestPermissionsResult maps it back to the sound type.
                ActivityCompat.requestPermissions(Audioplayer_1591109982_735004081f.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(message, listener, onCancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionCode);
      }
    } else {
      // With permission already held, the code maps straight to a RingtoneManager type; for
      // example, PERMISSION_REQUEST_ALARM (3) becomes TYPE_ALARM.
      switch (permissionCode) {
        case PERMISSION_REQUEST_RINGTONE:
          setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_NOTIFICATION:
          setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ALARM:
          setSystemSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionCode = -1;
      pendingItemIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Only the first grant result is checked because exactly one permission is requested. On
    // denial nothing is set, and the pending values are cleared below for every request code.
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code of the settings screen is ignored. canWriteSettings is asked again, and if
    // it now passes, the saved request continues to the storage permission step.
    if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
          runWithStoragePermission(pendingPermissionCode, pendingItemIndex);
        }
      } else {
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Asks the user, through a confirm dialog, to open the system write-settings screen. The pending
   * code and index are kept so onActivityResult can resume the request.
   */
  private void requestWriteSettingsPermission(int permissionCode, int position) {
    pendingPermissionCode = permissionCode;
    pendingItemIndex = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the settings entry for this app itself.
            intent.setData(Uri.parse("package:com.ixlerel.dev500880.app769356"));
            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(message, listener, onCancelListener);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument; back or
    // outside-touch goes to the cancel listener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before API 23 (M) there is no separate write-settings grant, so writing counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Each check has its own message. It requires mounted external storage, a playlist, a valid
   * index, and a track that is not a live stream, and a ringtone also needs telephony. A cleared
   * index of -1 fails isValidIndex and shows the selected-item error.
   */
  private void setSystemSound(int itemIndex, int soundType) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null) {
          if (item.source.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            boolean hasTelephony = hasTelephony();
            // Only the ringtone needs telephony; notification and alarm sounds can be set on any
            // device.
            if (hasTelephony || !(soundType == RingtoneManager.TYPE_RINGTONE)) {
              // SetRingtoneService does the work. It gets the item, the playlist folder and the
              // sound type, and the registered SetRingtoneReceiver listens for its RINGTONE_SET
              // and ERROR broadcasts.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            } else {
              String message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Without a TelephonyManager the device is treated as having telephony.
    if (telephonyManager != null) {
      int type = telephonyManager.getPhoneType();
      return type != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  private String getSoundTypeName(int soundType) {
    String name = null;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types used in this activity are accepted; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * Sets themeColor and iconColor and tints the player controls with them. A value of -1 means no
   * toolbar swatch is known yet: onCreate passes -1, and onToolbarSwatchReady later passes the
   * swatch's foreground color.
   */
  private void applyThemeColors(int applicableColor) {
    if (applicableColor == -1) {
      // No toolbar swatch yet, take the color from the toolbar theme.
      int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    } else {
      // Toolbar swatch is available.
      themeColor = applicableColor;
    }
    // iconColor starts as themeColor and becomes the toolbar theme's secondary color when that
    // theme resolves. The mode indicators use it for their inactive look.
    iconColor = themeColor;
    int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
    }
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(themeColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(themeColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView loopIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (loopIcon != null) {
      loopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(themeColor);
    }
  }

  /**
   * Applies the shuffle mode to both the activity's and the service's playlist, refreshes the
   * icon, stores the mode, and optionally shows a toast. Turning shuffle on always reshuffles the
   * activity's playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service playlist is shuffled only when it differs from ours.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.isSameContent(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads before any playlist
    // value. commit() writes synchronously.
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it themeColor to look active. Every other mode
   * resets the drawable and uses iconColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the repeat mode to the service and the playlist, refreshes the icon, stores it under
   * REPEAT_MODE, and optionally shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use themeColor to look
   * active, and OFF uses iconColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
          indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Called after service connection and playlist loads, so the icons follow the stored modes.
   */
  void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private Playlist.ShuffleMode readStoredShuffleMode() {
    SharedPreferences prefs = getAudioPrefs();
    // This returns null only when no preferences object is available; otherwise a missing key
    // yields SEQUENTIAL. valueOf throws if the stored name is not a constant.
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The stored preference wins. The playlist, the service and then SEQUENTIAL are used only when
    // the stored value is null.
    Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode readStoredRepeatMode() {
    SharedPreferences prefs = getAudioPrefs();
    return prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The stored preference wins. The playlist, the service and then OFF are used only when the
    // stored value is null.
    Playlist.RepeatMode repeatMode = readStoredRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Moves the playlist to the index, hands the whole playlist to the service, and sends a play
   * intent carrying that index. It binds if the service is not bound yet, which makes
   * onServiceConnected refresh the UI; otherwise it refreshes right away. Nothing plays if the
   * adapter has no item at that index or there is no service reference.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    // recyclerView is assigned in onCreate, so this lookup expects onCreate to have run.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent service = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      service.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", index);
      startService(service);
      // Clearing the cached title view makes updatePlaybackUi fetch the new track's title from the
      // service instead of keeping the old one.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Asks the PlaylistManager to load the saved playlist file, with staleInterval as the maximum
   * age in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
   * latter leads to expandPlaylist.
   */
  private void loadPlaylistIfStale(long staleInterval) {
    Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.action.LOAD",
        null, this, Audioplayer_1591109982_735004081f_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInterval);
    startService(intent);
  }

  /**
   * Rebuilds the playlist from the resource arrays through the PlaylistManager, with saving after
   * expansion turned on. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1591109982_735004081f_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.key = "Audioplayer_1591109982_735004081f/playlist_0";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerName = getClass().getName();
    // The seed playlist carries the key, source, modes and owner. It is handed over statically
    // before the intent is sent, so the manager has it when the intent is processed.
    Audioplayer_1591109982_735004081f_PlaylistManager.setPlaylist(playlistBuilder.build());

    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1591109982_735004081f_track_files);
    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1591109982_735004081f_track_titles);
    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1591109982_735004081f_track_descriptions);
    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1591109982_735004081f_track_types);
    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    setRefreshVisible();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * saved position. With both a playlist and a service available, it also settles any pending
   * auto-play request.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      int rowResId = R.layout.audio_list_row_audioplayer_1591109982_735004081f;
      PlaylistAdapter adapter = new PlaylistAdapter(this, this,
          this, playlist, rowResId);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // The position is restored after the adapter holds the current items, so the scroll applies to
    // them.
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play fires only while the service is stopped, or while it is paused on another
        // playlist. If it is playing or paused on this same playlist, the request is dropped,
        // because both flags are cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Name of the preferences file for the shuffle and repeat modes. It is separate from the
   * activity-private preferences that hold the list position.
   */
  private static final String PREF_NAME = "com.ixlerel.dev500880.app769356.AudioActivity";

  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  /**
   * True only when the service exists and holds a playlist that isSameAs this one. Receivers,
   * buttons and seeking use it so that another playlist's playback does not drive this screen.
   */
  private boolean isPlayingPlaylist() {
    boolean playing = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      playing = playlist.isSameAs(servicePlaylist);
    }
    return playing;
  }

  private boolean cachedFileExists(String path) {
    // A null or empty name counts as missing. Otherwise the cache service resolves the name to a
    // full path, which is checked on disk.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getItemPath(path)).exists();
  }

  /**
   * Looks the seek bar up again on each call, since onStop clears it. If the service is not
   * playing this playlist, every control resets to the no_track placeholder. Otherwise the seek
   * range, position, times and title come from the service, and one-second polling starts while it
   * plays.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime(TIME_ZERO);
        setTotalTime(TIME_ZERO);
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        // The seek range is the track duration in the same units as the position broadcasts.
        seekBar.setMax(audioService.getDuration());
        // The title is taken from the service only when the placeholder shows or the view
        // reference was cleared, as playTrackAt does, so a newer broadcast title is not
        // overwritten.
        if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getCurrentTitle());
        }
        int position = audioService.getPosition();
        // A position or duration of -1 means it is unknown, and 0:00 is shown instead.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime(TIME_ZERO);
        }
        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime(TIME_ZERO);
        }
        if (audioService.isPlaying()) {
          // progressUpdater posts itself again each second while the service plays, and stops once
          // it does not.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // A new listener replaces the previous one on each call. Only drags by the user seek, and
      // only while this playlist is in the service; the time label follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private SeekBar seekBar;

  /**
   * Shown for the current and total time whenever no real value is known.
   */
  private static final String TIME_ZERO = "0:00";

  /**
   * View references are looked up lazily and kept. onStop clears trackTitleView and seekBar so
   * they are found again afterwards.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime(TIME_ZERO);
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is stored even when the view cannot be found, so the saved instance state keeps
    // the title.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Each tick shows or hides the current-time label and flips timeVisible, so the label blinks
   * while playback is paused.
   */
  private Blinker timeBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  private void resetTimeBlink() {
    // Stopping the blink forces the label visible, so it is never left hidden; without the view
    // nothing happens.
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updatePlayPauseButtons(boolean showPause) {
    // The pause button shows only when asked for and this playlist is in the service. For example,
    // a true argument while the service plays another playlist still shows play. Exactly one of
    // the two buttons is visible afterwards.
    if (!showPause || !isPlayingPlaylist()) {
      showPause = false;
    }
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

  private boolean timeVisible = false;

  /**
   * Created on the thread that builds the activity. It is used to post dialog changes from the
   * metadata tasks' results.
   */
  private final Handler uiHandler = new Handler();

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // The posting chain stops when the service or seek bar is gone, and otherwise only while
      // playback continues.
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime(TIME_ZERO);
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Hands the current playlist to the PlaylistManager through its static setter, then requests a
   * save to the playlist file; the PLAYLIST_SAVED broadcast is ignored.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.action.SAVE",
        null, this, Audioplayer_1591109982_735004081f_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
    Audioplayer_1591109982_735004081f_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }
    // If no row is fully visible, NO_POSITION is stored as 0.
    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
      firstVisibleItemPosition = 0;
    }
    SharedPreferences pref = getPreferences(MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisibleItemPosition);
        // Playback state and current index are stored next to the scroll position, but
        // restoreListPosition reads back only the position.
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void restoreListPosition() {
    SharedPreferences pref = getPreferences(MODE_PRIVATE);
    if (pref != null) {
      int listIndex = pref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Negative indexes, such as a row without a position, are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrackAt(index);
  }

  /**
   * The menu item id is the track index and the group id picks the action: 6 track info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. Indexes outside the playlist get no menu entries.
   */
  @Override
  public final void createContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices with telephony, matching the check in
      // setSystemSound.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
      // The cache entries follow the track's cache state; onContextItemSelected handles them.
      if (item != null && audioCacheService != null && item.isRemote() && !item.source.isLive()) {
        audioCacheService.addMenuEntries(menu, index, item.uri);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1591109982_735004081f_activity_title);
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

  /**
   * Parent reachability is delegated to the shared static checker with the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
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
   * Routes taps on the player controls. Play, pause and stop go to the service as intents.
   * Previous and next either go to the service or move only the local index. The mode indicators
   * cycle their modes.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // Play sends the whole playlist and its current index each time, or index 0 without a
      // playlist. Without a service reference nothing happens.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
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
      // While the service plays this playlist the service changes track. Otherwise only the local
      // current index moves and the list is redrawn, without any audio.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

  /**
   * Runs the action chosen from a row's context menu, using the group id for the action and the
   * item id for the track index. Groups it does not handle go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Track info stores the item and opens the progress dialog; onPrepareDialog for that dialog
    // starts the metadata load.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          pendingTrackItem = item;
          showDialog(DIALOG_PROGRESS);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (ringtoneMenuEnabled) {
          // Sound requests go through the write-settings check first and then the storage
          // permission, and only then reach setSystemSound.
          if (canWriteSettings()) {
            runWithStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            runWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            runWithStoragePermission(PERMISSION_REQUEST_ALARM, itemId);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
          }
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              // describeTrack already wraps its text in listening_to. Only when it is empty does
              // the app name fill the same template.
              String description = describeTrack(item);
              String text = description.length() == 0
                  ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes))
                  : description;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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
      case 11:
        // Download the track and play it when it is cached.
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isRemote() && !item.source.isLive()) {
            // Each PendingIntent gets its own request code from RequestCodes. Pending intents that
            // differ only in their extras are otherwise matched to each other, and without
            // FLAG_UPDATE_CURRENT an existing one keeps its old extras, so the track index and
            // playlist id of this request would be lost.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.ixlerel.dev500880.app769356.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1591109982_735004081f_PlaylistManager.getNamePrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.TITLE", title);
            }
            Intent loadIntent = Audioplayer_1591109982_735004081f_PlaylistManager.createLoadIntent(this,
                FILENAME_PLAYLIST);
            // The playlist load request travels inside the play intent as a second pending intent
            // with its own request code.
            playIntent.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            if (playPendingIntent != null) {
              // A bound cache service starts the download directly; otherwise a DOWNLOAD intent
              // carries the same pending play intent to the service.
              if (audioCacheService != null) {
                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", item.uri);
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
      // Downloads the track without playing it afterwards, either directly or through a DOWNLOAD
      // intent when the cache service is not bound.
      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isRemote() && !item.source.isLive()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.requestDownload(item.uri);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it the selection is ignored.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      // Both entries start playback of the chosen track.
      case 14:
      case 15:
        playTrackAt(itemId);
        break;
      case 16:
        // Pause and stop act only when the row is the current track of this same playlist in the
        // service.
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
      case 18:
        // Rewind the track to its start.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // For the service's current track the audio seeks to 0 and the stored progress resets.
          // For any other track only the stored progress resets, which needs the cache service.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            if (audioCacheService == null) {
              // Deleting goes through a DELETE intent when the cache service is not bound, and
              // otherwise calls it directly.
              Intent deleteIntent = new Intent("com.ixlerel.dev500880.app769356.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCached(item.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Builds the controls and list, restores saved dialog and refresh state, reads the auto-play
   * request, and then gets the playlist: directly from resources, through a load or expansion, or
   * by waiting on an operation already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1591109982_735004081f_activity_title);

    // The controls layout is inflated into the stub. With the inflated id set to NO_ID, the
    // inflated view keeps the id from its own layout.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      View controlsRuntimeLayout = controls.inflate();
      if (controlsRuntimeLayout == null) {
        controls.setVisibility(View.GONE);
      }
    }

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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The app label resource is resolved once and later used for share text when a track has no
    // description.
    if (appLabelRes == -1) {
      appLabelRes = AppInfo.getNameResId(this);
    }

    boolean trackInfoPending;
    if (savedInstanceState != null) {
      // Track info counts as pending when its dialog was showing or an item was still loading at
      // the time of saving.
      trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadUri = savedInstanceState.getString(KEY_LAST_BAD_URI);
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshProgressPending = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS_PENDING);
      refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A launch intent can ask to start a given track; -1 means no request.
      autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
    }
    autoPlayPending = false;
    // When the manager is idle, an expandable playlist is loaded from its saved file (falling back
    // to expansion), while any other playlist is built right here from the resource arrays.
    if (!Audioplayer_1591109982_735004081f_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591109982_735004081f_track_types,
          R.array.Audioplayer_1591109982_735004081f_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Reload at once while track info is shown, else only a playlist older than a day.
        long staleInterval = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
        loadPlaylistIfStale(staleInterval);
      } else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audioplayer_1591109982_735004081f/playlist_0";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
            R.array.Audioplayer_1591109982_735004081f_track_files,
            R.array.Audioplayer_1591109982_735004081f_track_titles,
            R.array.Audioplayer_1591109982_735004081f_track_descriptions,
            R.array.Audioplayer_1591109982_735004081f_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerName = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, the flags are worked out only on a fresh start, since a
      // restored state already carries them. A running expansion shows refresh progress.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1591109982_735004081f_track_types,
            R.array.Audioplayer_1591109982_735004081f_track_files);
      }
      if (Audioplayer_1591109982_735004081f_PlaylistManager.isExpanding(this)) {
        setRefreshVisible();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies real ones.
    applyThemeColors(-1);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Binds the player and cache services, registers the three local receivers, and refreshes the
   * playback UI. Each step is guarded so that a second onStart without an onStop does not bind or
   * register twice.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent service = new Intent("com.ixlerel.dev500880.app769356.audio.action.START", null, this,
          AudioService.class);
      // The START action with player type 0 is the bind intent; actual play commands are sent
      // later with startService.
      service.putExtra("com.ixlerel.dev500880.app769356.extra.PLAYER_TYPE", 0);
      bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app769356.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Applies the PlaylistManager's results. A loaded or expanded playlist replaces the current one,
   * keeps the stored modes, syncs with the service, and is shown; a failed load falls back to
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        boolean updateService = true;
        // The service gets the new playlist only when it exists and either has no playlist or
        // holds one that isSameAs the current one. For example, a service playing another screen's
        // playlist keeps it.
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        // The modes are read before the playlist is replaced, so the user's stored choices carry
        // into the loaded one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1591109982_735004081f_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncing with the service happens before the list refresh, so the current index shown
          // matches the service's track.
          applyPlaylistFromService(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // A loaded playlist is saved straight back; the expanded case skips this because the
          // expansion was requested with saving after expanding.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean updateService = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audioplayer_1591109982_735004081f_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistFromService(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Progress stops even when no expanded playlist was returned.
        stopRefreshProgress();
        return;
      }
      if ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        return;
      }
      if ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusName = intent.getStringExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only an ERROR_EXPANDING status acts, by stopping refresh progress; valueOf throws on a
          // status name it does not know.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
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

  @Override
  protected void onRestart() {

    super.onRestart();

    // Returning to an expandable playlist re-expands it if the manager reports EXPANDED, or
    // reloads it when the saved copy is older than a day.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audioplayer_1591109982_735004081f_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        long timeout = 24 * 60 * 60 * 1000L;
        loadPlaylistIfStale(timeout);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position is saved on every pause, so refreshPlaylistView can restore it.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onStop() {

    super.onStop();

    // Saving is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Audioplayer_1591109982_735004081f_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task is cancelled with interruption before the cache service is unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // The player is unbound even while binding is still in progress, because bindService has
    // already registered the connection.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping these view references makes the next updatePlaybackUi and setTrackTitle look them
    // up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  public void onDestroy() {
    // A running metadata load is cancelled and the service reference dropped before the activity
    // goes away.
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable(KEY_TRACK_INFO_ITEM, pendingTrackItem);
    }
    savedInstanceState.putString(KEY_LAST_BAD_URI, lastBadUri);
    savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is captured only while the track info dialog shows, because only then does
    // its scroll view hold a meaningful offset.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(KEY_REFRESH_PROGRESS_PENDING, refreshProgressPending);
    savedInstanceState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
    savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 means no swatch color; the foreground goes to applyThemeColors, which
    // treats -1 the same way.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Without the menu item, refreshProgressPending keeps the request until onCreateOptionsMenu finds the
   * item; with it, the request is handled at once and the flag cleared.
   */
  private void setRefreshVisible() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshProgressPending = false;
    } else {
      refreshProgressPending = true;
    }
  }

  /**
   * Collapses the refresh action if it exists and always drops a pending request, so a later menu
   * creation does not restart progress.
   */
  void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressPending = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With the share action enabled it always shows in the toolbar with the share icon; otherwise
    // it is removed.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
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
    // The refresh item survives only for expandable playlists, and a progress request that arrived
    // earlier is replayed now that the item exists.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        setRefreshVisible();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    // Options-menu actions. Shuffle items report unhandled, so the superclass also sees them;
    // unknown ids go to the superclass too.
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        // This entry always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat choices apply only when a playlist exists; otherwise they report unhandled.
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
      case R.id.share: {
        String shareText = "";
        // Share text prefers the service's current track, for example listening_to with "Song"
        // plus a space and the uri when the item shows its uri. Otherwise it uses describeTrack on
        // the playlist's current item, and finally the app name.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getCurrentTitle();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUri()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeTrack(playlist.getCurrentItem());
        }
        String text = shareText.length() == 0
            ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes))
            : shareText;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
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
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the current shuffle and repeat modes each time the
    // menu opens.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Builds the two dialogs. The track info view is kept in trackInfoView for onPrepareDialog and
   * for saving its scroll position, and leaving that dialog either way clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the loader and removes the dialog so that the next
        // showDialog builds it fresh.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Fills the track info dialog, showing each heading, divider and text only when its text is
   * non-empty. For the progress dialog it starts the metadata load that matches the item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                getString(R.string.track_has_no_title);
            titleText.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                // The scroll is posted so it runs after layout; before layout the offset would
                // have nothing to apply to.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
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
        break;
      case DIALOG_PROGRESS:
        // Live streams use a remote metadata task, assets an asset task on an opened descriptor,
        // and other items a file task on their uri. Each task is kept in trackInfoLoader so it can
        // be cancelled.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.source.isLive()) {
            // A live stream's metadata is fetched only when its uri differs from lastBadUri;
            // otherwise empty info is shown.
            if (isNotLastBadUri(item.uri)) {
              pendingTrackItem = item;
              RemoteMetadataTask remoteTask = new RemoteMetadataTask(
                  new Audioplayer_1591109982_735004081f_TrackInfoMediaCallback(this, item));
              trackInfoLoader = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, MediaResult.empty());
            }
          } else {
            pendingTrackItem = item;
            TrackInfoListener resultAcceptor = new Audioplayer_1591109982_735004081f_TrackInfoLoadedListener(this, item);
            if (!item.isAsset()) {
              FileMetadataTask fileTask = new FileMetadataTask(resultAcceptor);
              trackInfoLoader = fileTask;
              fileTask.execute(new String[]{item.uri});
            } else {
              AssetMetadataTask assetTask = new AssetMetadataTask(resultAcceptor);
              trackInfoLoader = assetTask;
              try {
                String filePath = item.uri;
                // Asset paths are relative to the playlist folder, e.g. folder "music" and uri
                // "a.mp3" open "music/a.mp3". While the playlist still loads, the storage key that
                // names its folder stands in for it.
                String folder = playlist != null ? playlist.folder : "Audioplayer_1591109982_735004081f/playlist_0";
                if (folder != null && !"".equals(folder)) {
                  filePath = folder + "/" + filePath;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoLoader = null;
                pendingTrackItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Audioplayer_1591109982_735004081f_TrackInfoRunnable(this, item));
                }
              }
            }
          }
        } else {
          // With no pending item, an error runnable is posted.
          if (uiHandler != null) {
            uiHandler.post(new Audioplayer_1591109982_735004081f_TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * Clears the loader state at once, then on the UI handler replaces the progress dialog with the
   * track info dialog. The scroll offset is reset to 0 so the new info opens at the top.
   */
  void showTrackInfo(final AudioItem item, final MediaResult result) {
    trackInfoLoader = null;
    pendingTrackItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);
          setTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * With real metadata, the title gets the stream description after a blank line, and the
   * shoutcast text lists status, current and unique listeners, peak, maximum and bitrate, one per
   * line. Artist, album and year are always blanked, so their sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, MediaResult result) {
    String shoutcastInfo;
    if (result != null && result != MediaResult.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = result.getDescription().length() > 0 ?
          item.title + newline + newline + result.getDescription() :
          item.title;
      shoutcastInfo =
          getString(result.online != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) + newline +
              getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
              getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
              getString(R.string.metadata_bitrate, result.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The track info texts are kept in fields so that onSaveInstanceState can carry them across
   * recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;

  private View trackInfoView;
  boolean showingTrackInfo;
  /**
   * The item whose metadata is loading; it is saved as a parcelable and makes onCreate treat track
   * info as pending.
   */
  AudioItem pendingTrackItem;
  /**
   * -1 until onCreate resolves the app label resource.
   */
  int appLabelRes = -1;

  /**
   * Gives the service the new playlist, carrying over its current track and playback state. If the
   * service's playlist is neither identical to the current one nor the same as the new one, the
   * service is left untouched.
   */
  private void applyPlaylistFromService(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.resetRandom();
      if (!servicePlaylist.isIdentical(playlist)) {
        if (!servicePlaylist.isSameAs(newPlaylist)) {
          return;
        }
        // Find the index of the service's current track in the new playlist.
        int index = servicePlaylist.getCurrentIndex();
        // The service's index is trusted only when the item at that index is still the current
        // item. Otherwise the track is looked up by item and then by uri; for example, a stale
        // index 5 is replaced by index 2 where the track now sits.
        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
              index = newPlaylist.indexOfUri(currentItem.uri);
            }
          } else {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // Playback state is copied whenever the service has a playlist, even when the index search
      // found nothing.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * Builds "Title (Album, Artist, Year) uri", leaving out empty parts. Title "Song", artist "Band"
   * and year "1999" give "Song (Band, 1999)". Without a title only the uri is used, and the result
   * is wrapped in listening_to; with neither it is empty.
   */
  private String describeTrack(AudioItem track) {
    String trackDescription = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        String fullDescription = title;
        if (hasAlbum || hasArtist || hasYear) {
          fullDescription += " (";
          if (hasAlbum) {
            fullDescription += album;
            if (hasArtist) {
              fullDescription += ", " + artist;
            }
            if (hasYear) {
              fullDescription += ", " + year;
            }
          } else {
            if (hasArtist) {
              fullDescription += artist;
              if (hasYear) {
                fullDescription += ", " + year;
              }
            } else {
              if (hasYear) {
                fullDescription += year;
              }
            }
          }
          fullDescription += ")";
        }
        if (track.showsUri()) {
          String trackUri = track.uri;
          if (fullDescription.length() > 0) {
            fullDescription += " ";
          }
          fullDescription += trackUri;
        }
        trackDescription = fullDescription;
      } else {
        String trackUri = track.uri;
        if (trackUri != null && trackUri.length() > 0) {
          trackDescription = track.uri;
        }
      }
    }
    return trackDescription.length() == 0 ? "" : getString(R.string.listening_to, trackDescription);
  }

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * The JSON file name used for every load, save and expand request to the PlaylistManager.
   */
  private static final String FILENAME_PLAYLIST = "Audioplayer_1591109982_735004081f_playlist.json";

  private void showToast(String text) {
    // One Toast is created lazily and reused, with its text replaced on each call.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private Toast toast = null;

  /**
   * Track index requested by the launch intent, or -1; it is consumed by the first auto-play that
   * runs.
   */
  private int autoPlayTrack = -1;
  private int displayRotation = -1;

  /**
   * Keys for the saved instance state, except KEY_AUTO_PLAY_TRACK, which names the launch intent
   * extra.
   */
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_LAST_BAD_URI = "LastBad7Html";
  private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";
  private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
  private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * True for a non-null uri that differs from lastBadUri.
   */
  private boolean isNotLastBadUri(String uri) {
    return uri != null && !uri.equals(lastBadUri);
  }

  /**
   * volatile makes a write to this field from any thread visible to the next read; it is saved and
   * restored with the instance state.
   */
  volatile String lastBadUri;

  private CacheSyncTask cacheSyncTask;
  /**
   * The running metadata task, if any; the progress dialog's cancel and onDestroy cancel it.
   */
  LoadTask trackInfoLoader;

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created and registered in onStart, then unregistered and cleared in onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
}
