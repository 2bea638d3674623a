/*
 * Loads, saves and expands a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches LOAD to loadPlaylist,
 * and SAVE to savePlaylist; EXPAND builds a new playlist and can then save it through savePlaylist
 * too. Each step records a PlaylistStatus both in the volatile status field and in
 * SharedPreferences under "STATUS", so the static readStatus helpers can check progress from other
 * components. The static currentPlaylist is shared across service instances: SAVE and EXPAND read
 * it, and successful loads and expansions replace it. CANCEL is acted on in onStartCommand on the
 * main thread, by flagging whichever loader or expander the worker is using.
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

public class Audioplayer_1591110759_30c700b97b_PlaylistManager extends IntentService {
	/**
	 * Also the name of the SharedPreferences file that holds the persisted status.
	 */
	private static final String ACTION_BASE = "com.ixlerel.dev500880.app769356.Audioplayer_1591110759_30c700b97b.PlaylistManager";
	private static final String EXTRA_BASE = "com.ixlerel.dev500880.app769356.PlaylistManager";

	/**
	 * Every ACTION_ and BROADCAST_ constant below starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}

    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";

    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

    public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    /**
     * Read only by LOAD: zero or a negative value turns the staleness check off, and an absent
     * extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    /**
     * Only honoured by EXPAND, and only when the filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    
    /**
     * This and the three ids below name string arrays that EXPAND passes to the builder together;
     * an absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    
    /**
     * Sets the max age explicitly, so the one-day default in onHandleIntent never applies to
     * intents built here.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1591110759_30c700b97b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    /**
     * Reads what setStatus persisted, so it works without a reference to the running service;
     * returns UNKNOWN if nothing has been stored yet, and valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }

    /**
     * Static, so it outlives a single service instance; SAVE and EXPAND operate on whatever is
     * here when they run.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    private volatile Playlist.PlaylistBuilder playlistExpander = null;

    /**
     * Once set by CANCEL it stays true for this instance, so any later LOAD or EXPAND it handles
     * ends as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Mirrors the last value passed to setStatus; the broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    public Audioplayer_1591110759_30c700b97b_PlaylistManager() {
        super("Audioplayer_1591110759_30c700b97b_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * While saving, playlistLoader refers to the saving loader, so it is left alone; a pending or
     * running load is flagged as cancelled, and a started or running expansion is cancelled in
     * every case.
     */
    @Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
            }
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
        }
		super.onDestroy();
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
                }
				if (playlistExpander != null) {
					playlistExpander.cancel();
                }
			    // Destroying the service also runs onDestroy, which repeats the cancellation on
			    // the loader and expander.
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}

    /**
     * commit writes synchronously, so once this returns, readStatus from another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
    }

    private void saveStatus(String id, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(id, status.name());
				ed.commit();
			}
		}
    }

    /**
     * Returns null on cancel, read failure, staleness, a missing file or an I/O error; each of
     * these sets its own status except cancel. The loader is stored in the field first, so CANCEL
     * and onDestroy can reach it during load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // Time is taken before load, so the age does not include the read itself.
                long currentMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancel leaves the status as the caller last set it; a failed read sets
                // ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with the one-day default of 86,400,000 ms, a playlist stamped
                // 90,000,000 ms before the read gives an age above the limit and is STALE; a
                // timestamp later than now gives a negative age and is STALE too.
                long ageMillisecs = currentMillisecs - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0) {
                    if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // AudioService is told before onHandleIntent sends its broadcast; currentPlaylist
                // is replaced only later, by broadcastPlaylistLoaded.
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks; every other path inside the try returns
            // first.
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a loader that writes it, and success gives SAVED then
     * the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

        // Set again here because EXPAND calls this directly while the status is EXPANDED.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Set before validation, so isLoadingOrExpanding reports true as soon as handling
                // starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The expander is checked as well, so a cancelled expansion earlier in this
                // instance also marks this load as cancelled; CANCELLED_LOADING overwrites
                // whatever status loadPlaylist set.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // On null the not-loaded broadcast carries the status loadPlaylist left, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared static playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so the rest of this expansion works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlistToExpand.id;

                // An absent extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so savePlaylist then rejects it and sets
                // ERROR_SAVING after the expansion succeeded.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder gets the source id and name, then copies the remaining
						// metadata before the four arrays are added as tracks.
						playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (playlistExpander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] tracktypesArray = res.getStringArray(tracktypesResId);
							Playlist.PlaylistBuilder expander = playlistExpander;
							expander.name = playlistToExpand.name;
							expander.author = playlistToExpand.author;
							expander.description = playlistToExpand.description;
							expander.artwork = playlistToExpand.artwork;
							expander.ownerName = playlistToExpand.ownerName;
							playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, tracktypesArray).build();
						}
					}
				}

				// A cancel that arrives during the build wins even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					// Order matters: the status, then AudioService, then the broadcast that
					// replaces currentPlaylist, and only then the optional save, which moves the
					// status on to SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
                    }
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
                }
                
            }
        }
    }
	
	/**
	 * The only place where a loaded playlist becomes currentPlaylist; playlist must be non-null
	 * because its id is read.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status is always included, so receivers tell the failure kinds apart by EXTRA_STATUS;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
