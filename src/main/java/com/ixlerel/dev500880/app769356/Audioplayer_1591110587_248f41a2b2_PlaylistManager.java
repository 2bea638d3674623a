/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that other classes read and set. Each step
 * records a status both in a volatile field and in private SharedPreferences, which the static
 * status helpers read back from outside the service. Results go out as local broadcasts (loaded,
 * not loaded, expanded, saved or error), carrying the filename, playlist id or status name where
 * known. EXPAND and SAVE work on the playlist that an earlier LOAD or setCurrentPlaylist stored,
 * so they depend on that order. CANCEL is intercepted on the main thread so it can reach work that
 * is already running.
 */
package com.ixlerel.dev500880.app769356;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591110587_248f41a2b2_PlaylistManager extends IntentService {

	// Actions
	public static final String ACTION_SAVE = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.broadcast.ERROR";

	// Extra data
	public static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate, before any intent is handled, so every broadcast helper can use it without
	 * a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the last persisted status and supplies the status name sent in the error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this and nothing here resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance: LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public static String getKeyPrefix() {
		return "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager.";
	}

	/**
	 * Uses the same preferences file and "STATUS" key as writeStatus, so any component can check
	 * progress without a running service; returns UNKNOWN until a status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String key = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager";
		SharedPreferences prefs = contextWrapper.getSharedPreferences(key, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * These checks reflect whatever status was last written, which stays in place if the service
	 * stops before it records a final status.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_1591110587_248f41a2b2_PlaylistManager() {
		super("Audioplayer_1591110587_248f41a2b2_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist applies it only when the
	 * max age is above zero; an intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591110587_248f41a2b2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed. Status records which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before loading, so the playlist's age is measured from when loading
				// began rather than from when it finished.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with a one-day max age of 86,400,000 ms and a file stamped two days
					// ago, dateDiff is 172,800,000, which exceeds the limit, so the status becomes
					// STALE and null is returned.
					long dateDiff = (currentTimeMillis - playlistLoader.timestamp);
					// A negative difference means the timestamp is in the future, which is also
					// treated as stale.
					if ((maxAgeMillis > 0) && ((dateDiff < 0) || (dateDiff > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for a single worker thread, so a CANCEL handled there would
		// wait behind the load or expand it targets; handling it here on the main thread reaches
		// the running loader or builder directly.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// A CANCEL intent is still passed on and queued, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so that isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING; if it is null, the
				// error broadcast carries no filename extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is reported as cancelled and does not replace
					// currentPlaylist.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled()
							|| (playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// that call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// A null playlist without cancellation leaves a status such as STALE,
						// NOT_FOUND or ERROR_LOADING, and receivers get it as the status name.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so the whole expansion uses one playlist, even if
				// currentPlaylist is replaced in the meantime.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String originalId = originalPlaylist.id;

					// A missing id defaults to 0, which names no resource; callers must supply all
					// four string-array ids, because the arrays are passed together to addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of "" gives false whatever the extra says, while a null
					// filename passes this test and savePlaylist later reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					// expand
					Playlist expandedPlaylist;

					// This early return happens before a builder is created, so playlistExpander
					// still holds whatever an earlier expansion left there.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							// The builder reuses the original id and name, and the expanded
							// playlist carries that id in its broadcast; the metadata fields are
							// copied across below.
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander == null) {
								expandedPlaylist = null;
							} else {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descResId);
								String typeStrings[] = resources.getStringArray(typesResId);

								playlistExpander.artwork = originalPlaylist.artwork;
								playlistExpander.genre = originalPlaylist.genre;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.type = originalPlaylist.type;
								playlistExpander.ownerName = originalPlaylist.ownerName;

								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, typeStrings).build();
							}
						}
					}

					// A cancelled builder takes priority over any playlist it returned.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, currentPlaylist is replaced before the broadcast,
							// but only after AudioService has been given the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							// Saving overwrites the EXPANDED status with SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this moment; if none is set,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
	 * Otherwise the playlist is written through a loader built from it. That loader is stored in
	 * the field, so onDestroy can see it, and because the status is SAVING, onDestroy leaves it
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * broadcastError and the not-loaded broadcast read the status field, so callers must set the
	 * status before they broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String prefsKey, PlaylistStatus status) {
		String key = "com.ixlerel.dev500880.app769356.Audioplayer_1591110587_248f41a2b2.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(key, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				// commit writes synchronously, so the new status is on disk before any following
				// broadcast, and readStatus in a receiver sees it.
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always attached; the filename and playlist id are added only when they
	 * are non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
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

	@Override
	public void onDestroy() {
		// Outside a save, a loader that is still running or pending is marked cancelled; during
		// SAVING it is left alone so stopping the service does not cut a write short.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
		}

		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander.isStarted())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

}
