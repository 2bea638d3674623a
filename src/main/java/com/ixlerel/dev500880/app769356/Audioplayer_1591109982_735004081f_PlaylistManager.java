/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reports each
 * outcome by local broadcast and records a status in shared preferences. A LOAD intent reads a
 * file through the loader, rejects it when older than the requested age, hands a fresh result to
 * AudioService and keeps it in a process-wide static playlist. EXPAND rebuilds that static
 * playlist with tracks from four string-array resources, and SAVE, or EXPAND with its save flag,
 * writes it to a file. A CANCEL intent is handled before queuing and flags the active loader and
 * builder, so later checks end the request as cancelled. Static helpers let other components read
 * the stored status and the current playlist.
 */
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

public class Audioplayer_1591109982_735004081f_PlaylistManager extends IntentService
  {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * so it is volatile; it always refers to the most recently created loader, whether for loading
     * or saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Static, so it outlives this service instance and is shared with anything calling getPlaylist
     * or setPlaylist in the same process; EXPAND and SAVE act on whatever it holds when they run.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so callers must set the status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once set every later request on this
     * instance sees it; a fresh instance starts with it false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591109982_735004081f_PlaylistManager()
    {
      super("Audioplayer_1591109982_735004081f_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
      Intent intent = new Intent("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.action.LOAD", null, context, Audioplayer_1591109982_735004081f_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, the playlist is stale, the file is
     * missing, or an IOException occurs. Only a fresh playlist is passed to AudioService. A
     * cancelled read leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
      // Stored in the volatile field before loading starts so a CANCEL or onDestroy on the main
      // thread can flag this loader while load runs.
      playlistLoader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader loader = playlistLoader;
      Playlist playlist = null;
      if (loader != null)
      {
        PlaylistStatus errorStatus;
        try
        {
          // The time is taken before loading, so the age is measured from when the request began,
          // not from when the read finished.
          long now = System.currentTimeMillis();
          playlistLoader.load(this, fileName);
          if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
          {
            // Example: with a maximum age of 86400000 and a timestamp 90000000 ms before now, the
            // age is 90000000, which exceeds the limit, so the result is STALE and null.
            long age = now - playlistLoader.timestamp;
            // With a positive maximum age, a playlist that is too old or dated in the future is rejected
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
            {
              setStatus(PlaylistStatus.STALE);
              return playlist;
            }
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          // Runs whether or not the fresh branch above was taken; a cancelled, non-failed read
          // skips both and returns null with the status still LOADING.
          if (playlistLoader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        catch (FileNotFoundException e)
        {
          errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
          e.printStackTrace();
          errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
      }
      return playlist;
    }

    /**
     * Reads the status stored by saveStatus, so it reflects the last request from any instance;
     * with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager", Context.MODE_PRIVATE);
      if ((preferences != null) && (preferences.contains("STATUS")))
        playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return playlistStatus;
    }

    /**
     * The returned prefix matches the action and broadcast names used here but not the extra keys,
     * which use a shorter prefix.
     */
    public static String getNamePrefix()
    {
      return "com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist)
    {
      currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, ends in ERROR_SAVING plus an error broadcast.
     * An IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
      if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
      {
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
          return;
        try
        {
          playlistLoader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }

    /**
     * Both the field and the stored copy are updated, so the static status checks and this
     * instance agree after each call.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
      this.status = newStatus;
      saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
      SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putString(key, playlistStatus.name());
          // commit writes synchronously, so the status is stored before any broadcast sent after
          // it.
          editor.commit();
        }
      }
    }

    private void broadcastSaved(String fileName)
    {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId)
    {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      // The status sent is whatever setStatus last recorded, which is why every caller sets an
      // error or cancelled status first.
      intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null)
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", fileName);
      if (playlistId != null)
        intent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist()
    {
      return currentPlaylist;
    }

    /**
     * Like the other status checks below, this reads the stored value, not a live in-memory field,
     * so it works from any component holding a context.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
      PlaylistStatus playlistStatus = getStatus(wrapper);
      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
      PlaylistStatus playlistStatus = getStatus(wrapper);
      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
      super.onCreate();
      // Must run before any request is handled, because every broadcast method uses this manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
      // While the status is SAVING the loader is left unflagged; otherwise a pending or running
      // load is marked cancelled.
      if (this.status != PlaylistStatus.SAVING)
        if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
          playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
      if ((playlistBuilder != null) && ((playlistBuilder.isStarted()) || (playlistBuilder.isRunning())))
        playlistBuilder.cancel();
      super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
      if (intent == null)
        return;
      String action = intent.getAction();
      if ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so the load status checks report true for the whole read,
        // including when the file name turns out empty.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME");
        // When the extra is absent the default allows one day, 86400000 ms.
        long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any of the three cancel signals, from this instance, the loader or the builder, sends
          // the request to CANCELLED_LOADING below, even if a playlist was read.
          if ((!this.cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistBuilder == null) || (!playlistBuilder.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before sending so a receiver calling getPlaylist
                // sees the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // Reached when no playlist came back without cancellation, so the status here is
            // STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null or empty file name never reaches the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist held by the static field, normally set by an earlier
        // LOAD; with none, it ends in ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // Each of the four resource ids defaults to 0, which getStringArray rejects with a
          // not-found exception, so callers must supply all four.
          int filesResId = intent.getIntExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, since only an empty string is excluded;
          // savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in the volatile field so CANCEL can call cancel on it while addTracks or
              // build runs; metadata is copied from the source playlist and tracks come only from
              // the resources.
              playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (playlistBuilder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = playlistBuilder;
                builder.author = playlist.author;
                builder.description = playlist.description;
                builder.genre = playlist.genre;
                builder.artwork = playlist.artwork;
                builder.ownerName = playlist.ownerName;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A builder cancelled during the build wins over a finished result, so nothing is
          // published or saved.
          if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist; currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Replacing the static playlist before the broadcast lets receivers read the
              // expanded version straight away.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING, and
              // savePlaylist sends its own broadcast.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING is stored even when savePlaylist then rejects a null playlist or empty name and
        // switches to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev500880.app769356.PlaylistManager.extra.FILENAME"));
        return;
      }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
      // This runs on the main thread before the intent is queued, so it can reach a load or build
      // already running on the worker.
      if ((intent != null) && ("com.ixlerel.dev500880.app769356.Audioplayer_1591109982_735004081f.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
        this.cancelled = true;
        if (playlistLoader != null)
          playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
        if (playlistBuilder != null)
          playlistBuilder.cancel();
        stopSelf();
      }
      // The CANCEL intent is still queued; onHandleIntent matches no branch for it and does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
    }
  }
