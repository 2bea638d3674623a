package com.ixlerel.dev500880.app769356;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs load, expand and save requests one at a time on a worker thread. Cancel is
 * handled in onStartCommand on the main thread so it can reach a request already running. Status
 * is mirrored to shared preferences so static callers can read it without a service instance.
 */
public class Audioplayer_1591110315_5b7af00f3f_PlaylistManager extends IntentService {
	// Intent actions this service supports
	static final String ACTION_LOAD = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.action.LOAD";	
	static final String ACTION_EXPAND = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.action.CANCEL";

	// Intent extra params
	public static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions and extra params
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Name of the shared preferences file holding the status
	private static final String PREFS_NAME = "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager";

	private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives this service instance. Load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because these fields are written on the main thread in onStartCommand and onDestroy
     * and read on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Starts as UNKNOWN and is persisted only once setStatus runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1591110315_5b7af00f3f_PlaylistManager() {
		super("Audioplayer_1591110315_5b7af00f3f_PlaylistManager");
    }

	/************************************************************************************************
	 * STATIC ACCESS
	 ***********************************************************************************************/

	/** Create an Intent to load a playlist from a file, with no age limit. */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591110315_5b7af00f3f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the age check on the loaded playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Get the status of the PlaylistManager */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Check shared preferences
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN. The stored string must be a PlaylistStatus constant name,
		// or valueOf throws IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Is there a playlist load or expand task running?
	 * Uses status to determine.
	 * */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// Decided only from the persisted status, not from whether a worker thread is actually
		// busy.
		return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
	}

	/** Is there a playlist expand task running?
	 * Uses status to determine.
	 * */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

    /** Is there a playlist save or expand task running?
     * Uses status to determine.
     * */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Get the current Playlist */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/** Set the current Playlist */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}

	/** Get the key prefix of this service */
	public static String getKeyPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which
		// lack the Audioplayer_ segment.
		return "com.ixlerel.dev500880.app769356.Audioplayer_1591110315_5b7af00f3f.PlaylistManager.";
	}

	/************************************************************************************************
	 * INSTANCE ACCESS
	 ***********************************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();
		// Init members
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The queued copy of this intent would only reach onHandleIntent after the current
			// request ends, so cancelling must happen here.
			if (ACTION_CANCEL.equals(action)) {
				// Handled here, so we can cancel while an intent is handled by onHandleIntent
				// set cancelled so we can take action in onHandleIntent
				cancelled = true;
				// cancel loading, if its running
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
				}
				// cancel playlist building, if its running
				if (expander != null) {
					expander.cancel();
				}
				// stop the service
				stopSelf();
			}
		}			
	    // A cancel intent is still passed on and queued; its branch in onHandleIntent does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A running save keeps its loader, because savePlaylist reuses the loader field. The expander
	 * is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading and expanding, if either is running
		
		// do not stop in the middle of writing a save
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/** Handles load, expand and save requests on the worker thread. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) { // Load
				// Set load status
				setStatus(PlaylistStatus.LOADING);

				// Get params from extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (1000*60*60*24 = 86,400,000 ms, which fits in an int)
				// applies only when the extra is absent. createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				
				// Bad param check
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Load playlist
				// blocks
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// See if 'cancel' was called
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// If no playlist was loaded, broadcast that
				if (loadedPlaylist == null) {
					Intent failedIntent = new Intent();
					failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failedIntent.putExtra(EXTRA_STATUS, status.name());
					failedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(failedIntent);
					return;
				}
				
				// If the loaded playlist is not null, broadcast its loading
				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set playlist in memory
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				
				// loading complete!
			}
			else if (ACTION_EXPAND.equals(action)) { // Expand
				// Set expand status
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever the last load, expand or setCurrentPlaylist left in memory.
				final Playlist loadedPlaylist = Audioplayer_1591110315_5b7af00f3f_PlaylistManager.currentPlaylist;

				// Nothing to expand
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				// Get playlist ID to use in broadcasts
				String playlistId = loadedPlaylist.id;

				// Param check
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get filename, used in broadcast / save
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Find out if we should save after expanding
				final boolean saveAfterExpanding = ("".equals(filename)) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand playlist
				// blocks
				Playlist expandedPlaylist = null;

				// Cancel arrived before this request started, so nothing is built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				else {
					// Get resources
					final Resources res = this.getResources();
					if (res == null) {
						// Resources still null
					}
					else {
						// Create builder
						expander = new Playlist.PlaylistBuilder(
								loadedPlaylist.id,
								loadedPlaylist.name);
						if (expander == null) {
							// Builder still null
						} else {
							// Get resources arrays
							final String[] files = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] types = res.getStringArray(typesId);

							// Copy playlist properties to the new build
							expander.description = loadedPlaylist.description;
							expander.copyright = loadedPlaylist.copyright;
							expander.author = loadedPlaylist.author;
							expander.artwork = loadedPlaylist.artwork;
							expander.ownerName = loadedPlaylist.ownerName;

							// Build new playlist
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// See if 'cancel' is called during expanding
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}

				// If the expanded playlist is null, broadcast error
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				// If the expanded playlist is not null, broadcast its expansion
				else {
					// Set expanded status
					setStatus(PlaylistStatus.EXPANDED);

					// Tell the service a playlist has expanded
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast the expanded playlist
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set playlist in memory
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// If save flag is set, save the expanded playlist
					if (saveAfterExpanding) {
						// Save
						savePlaylist(expandedPlaylist, filename);						
					}
				}

				// expanding complete!
			}
			else if (ACTION_SAVE.equals(action)) { // Save
				// Set save status
				setStatus(PlaylistStatus.SAVING);

				// Get playlist in memory
				final Playlist loadedPlaylist = currentPlaylist;

				// Get filename, used in broadcast / save
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save when asked to.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/** Set and store the status */
	private void setStatus(PlaylistStatus status) {
		// set status
		this.status = status;
		// save for later use
		saveStatus("STATUS", status);
	}

	/** Broadcast playlist saved */
	private void sendSavedBroadcast(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/** Broadcast error */
	private void sendErrorBroadcast(String filename, String playlistId) {
		// EXTRA_STATUS tells receivers which operation failed. The filename and id are added only
		// when non-null.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/** Save status to shared preferences */
	private void saveStatus(String status_key, PlaylistStatus statusEnum) {
		// commit() writes synchronously on the worker thread, so getStatus sees the new value once
		// setStatus returns.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(status_key, statusEnum.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * blocks calling thread until the playlist is loaded
	 * may be called off the UI thread only
	 */
	private Playlist loadPlaylist(String filename, long age_limit) {
		// Returns null on cancel, failure, stale age, missing file or IOException. Cancel leaves
		// the status LOADING; failure without an exception sets ERROR_LOADING.
		Playlist result = null;
		// Try to load the file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Check for load result not ok
				if (loader.isCancelled() || loader.hasFailed()) {
					// result is already null
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Check age, if age_limit > 0
					long age = now - loader.timestamp;
					// A limit of 0 or less accepts any timestamp. With a limit set, a future
					// timestamp (negative age) counts as stale. Example: limit 86,400,000 and a
					// file stamped 25 hours ago gives age 90,000,000, so STALE.
					if (age_limit <= 0) {
						// continue and read file
					}
					else if (age < 0 || age > age_limit) {
						// loaded playlist is old, do not use it
						setStatus(PlaylistStatus.STALE);
						// STALE is set so the NOT_LOADED broadcast carries it.
						return result;
					}
					
					// create playlist object
					result = loader.toPlaylist(this);
					// FRESH is set before AudioService is told about the playlist.
					setStatus(PlaylistStatus.FRESH);
					// Pass the loaded playlist to the Audio Service
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e) {
				// file not found / not exists
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// something else went wrong
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Blocks calling thread until the playlist is saved
	 * may be called off the UI thread only
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save
		if (playlist == null || filename == null || "".equals(filename)) {
			// bad pointers
			setStatus(PlaylistStatus.ERROR_SAVING);
			// An empty filename is rejected the same as null.
			sendErrorBroadcast(filename, null);
		}
		else {
			// Set save status
			setStatus(PlaylistStatus.SAVING);
		
			// Get loader
			loader = new Playlist.PlaylistLoader(playlist);
			// The loader field now holds this save's loader, so onDestroy's SAVING check is what
			// keeps it running.
			if (loader == null) {
				// loader is still null
				return;
			}
			else {
				try {
					// Blocks. SAVED is set and broadcast only after save returns without
					// IOException.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast saved
					sendSavedBroadcast(filename);
				}
				catch (IOException e) {
					// something else went wrong
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
}
