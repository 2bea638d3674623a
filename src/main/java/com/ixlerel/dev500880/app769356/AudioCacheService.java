/*
 * Keeps the download cache for one active cache file as an in-memory AudioCacheMap of items keyed
 * by source URI, each with a status, a path and a cached flag. Work goes out by intent:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read cache files,
 * and AudioCacheUpdater records a download into a file that is no longer current. Results come
 * back as local broadcasts to four inner receivers registered in onCreate, which update the map
 * and re-announce each outcome as an AudioCache broadcast. The static cacheMaps registry, keyed by
 * filename, is how maps reach the saver and the loader. savingFilename, loadingFilename and
 * pendingDownloads filter stale results, and activeDownloads keeps the foreground notification up
 * until the last download ends.
 */
package com.ixlerel.dev500880.app769356;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.view.ContextMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions in onStartCommand, and as a bound one,
 * since onBind hands out a ServiceBinder around this instance so clients can call the public final
 * methods directly.
 */
public class AudioCacheService extends Service implements PendingOperation {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * returned by getDefaultCacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Attached to each map this service makes current, so deletions the map reports become a
     * DELETED broadcast on success or an error message on failure.
     */
    private AudioCacheMap.ItemListener cacheListener = new AudioCacheMap.ItemListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                // The failed path is formatted into the localized unable_to_delete_file text, and
                // the URI travels as the FILE extra of the ERROR broadcast.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built at construction so the receivers and accessors have a map before any file is
     * activated; onCreate replaces it only when it is null or the EMPTY sentinel.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(CACHE_SIZE, cacheListener);
    /**
     * An empty name means no file has been chosen yet, and switchFile then merges the in-memory
     * items into the first file's map.
     */
    private String currentFilename = "";
    /**
     * Stamped by statusListener on every status change and after each load or merge;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that reported SAVED, not the time it finished.
     */
    private long lastSaveTime;
    /**
     * Captured in startSaving just before the saver starts; copied into lastSaveTime when SAVED
     * arrives.
     */
    private long savingStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when none; saver broadcasts for any other name are
     * ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the normal load in flight, or empty; merge-mode loads from loadAndMerge do not set
     * it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download is under way; set back to null instead of kept empty once the last key
     * is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Extra receiver of status changes, called after the STATUS_CHANGE broadcast when it is
     * non-null.
     */
    private PendingOperation.StatusListener listener;
    /**
     * A load waiting for the running save; each saver outcome starts it and clears it, and
     * startLoading clears it when called for the same name.
     */
    private String queuedFilename = "";
    /**
     * Created lazily and reused, so progress updates change the one notification shown in the
     * foreground.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once per started download and lowered once per finished pending one, clamped at zero;
     * reaching zero saves the cache and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Process-wide registry shared by filename; startSaving registers the map here before starting
     * AudioCacheSaver, which receives only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a name, or removes the entry when the map is null; null or empty names
     * are ignored and the registry is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        // ConcurrentHashMap rejects null values, so a null map is turned into a removal instead of
        // a put.
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Persists a notfound_ flag for the name in the AudioCacheService preferences; loadAndMerge
     * reads it and never asks the loader for that name again. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Launches AudioCacheSaver for the given map unless the name is empty, the map is null, or a
     * save of the same name is already running; for example, two saves of the same file requested
     * back to back start the saver once.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;

        if (filename.equals(savingFilename)) // already saving the same file
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map must be in the registry before the saver starts, because the intent carries only
        // the filename.
        putCacheMap(filename, cacheMap);

        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartTime = System.currentTimeMillis();
        // ContextCompat picks startForegroundService on newer platforms and plain startService on
        // older ones.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles loader results in two modes: merge-and-delete results from loadAndMerge, which fold
     * another file into the current one, and normal results from startLoading, which activate the
     * loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded file's map absorbs the current items and takes the
                    // place of the current map.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app769356.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge is never applied to the current file itself.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loader is expected to have registered the loaded map under its
                            // filename; with no entry the merge is skipped and nothing is
                            // broadcast.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // Rebinding the listeners makes deletions and status changes
                                    // on the adopted map reach this service.
                                    cacheMap.itemListener = cacheListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap &&
                                            AudioCacheService.this.cacheMap != null) {
                                        // Example: current file a holds X, file b holds Y; after
                                        // this step b's map holds X and Y, becomes the current
                                        // map, and is registered under a.
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    AudioCacheService.putCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The merged file is deleted in the background and the outcome
                                    // is ignored.
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean ok) {
                                            // the merged file is simply dropped
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }
                                // Flagging the name keeps later loadAndMerge calls from loading it
                                // again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Only the copy registered under the current name is kept; the
                                    // merged name leaves the registry.
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merge counts as a change, so the next saveCurrentCache writes
                            // the combined items under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Normal results count only for the current file; a load that finishes
                        // after a switch is ignored. activateFile adopts the registered map and,
                        // with checkMaps true, merges the previous in-memory items into it.
                        activateFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after activateFile, so a startLoading call inside it for
                        // this same name returns early instead of relaunching the loader.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
                // Cancellations for a name other than the load in flight are stale and dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app769356.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is flagged so loadAndMerge stops asking for it; no
                // broadcast is sent.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev500880.app769356.extra.MERGE_AND_DELETE", false);
                // Unlike FILE_NOT_FOUND, a merge-mode error sets no flag, so a later loadAndMerge
                // of the same name runs again.
                if (mergeAndDelete) {
                    // do nothing
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    // The UI gets the generic ERROR broadcast without a filename or message.
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Makes the name current: with no registered map it installs a fresh empty one under the name
     * and starts the loader; otherwise it adopts the registered map, rebinds its listeners and,
     * when checkMaps is set and the maps differ, merges the previous current items into it.
     */
    private void activateFile(String filename, boolean checkMaps) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            // The previous map is simply replaced; its items survive only if switchFile registered
            // it under the old name first.
            this.cacheMap = new AudioCacheMap(CACHE_SIZE, cacheListener);
            this.cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            startLoading(filename);
        }
        else {
            cacheMap.itemListener = cacheListener;
            cacheMap.statusListener = statusListener;

            // switchFile passes false when leaving a named file, whose items were just saved under
            // the old name and must not spill into the new file.
            if (checkMaps && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }

        // Set on both paths, even while the loader is still filling the fresh map.
        currentFilename = filename;
    }

    /**
     * Saves the current map under whatever name is given, which switchFile and the SAVE_CACHE
     * action rely on.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Skipped when nothing has changed since the last successful save started.
     */
    private void saveCurrentCache() {
        if (!hasUnsavedChanges())
            return;

        // With no file active the name is empty and startSaving drops the request.
        startSaving(currentFilename, cacheMap);
    }

    /**
     * Each outcome of the save in flight clears savingFilename and then starts any queued load;
     * outcomes for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran may be missing from the file.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The queued load starts only once the save has reported an outcome,
                        // whichever of the three it is.
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    // A cancelled save leaves lastSaveTime alone, so its changes still count as
                    // unsaved.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime alone; the UI gets the generic ERROR
                    // broadcast.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader in normal mode and records the name; null, empty or already-loading
     * names are ignored.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // Starting the queued name directly consumes the queue, so the saver receiver will not
        // start it a second time.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode; the merge itself
     * happens in AudioCacheLoaderReceiver when LOADED arrives.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() <= 0)
            return;

        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences settings = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (settings != null) {
                // The flag is written by markNotFound when a merge target was missing or after a
                // successful merge deleted it.
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
        }

        // Example: with current file a, loadAndMerge of b starts the loader, while loadAndMerge of
        // a, or of a flagged b, does nothing.
        if (!notFound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILENAME", filename);
            intent.putExtra("com.ixlerel.dev500880.app769356.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files that were
     * not current when the download finished; pending bookkeeping mirrors FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", false);
                    // The updater intent carries a copy of the downloader broadcast's extras, so
                    // AUTOPLAY and its PendingIntent arrive here too.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // CanceledException means the PendingIntent was cancelled;
                                // playback is then skipped quietly.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Only a download this service still tracks lowers the counter; any other key
                    // is just re-announced.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Reaching zero is the point where the cache is written, and only if
                            // something changed since the last save started.
                            saveCurrentCache();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    }
                    else {
                        // Announced even when untracked, so views of the other file still learn
                        // where the download landed.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellation and error are bookkeeping only here; no AudioCache broadcast is
                    // sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME, set by startDownload to the file
     * current at that time, tells whether an event belongs to the active map; events also apply
     * when the current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String recFilename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.AUDIO_CACHE_FILENAME");
            // False when the user has switched files since the download began, or when the extra
            // is absent.
            boolean forCurrentFile = (recFilename != null && recFilename.equals(currentFilename));

            if ("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // startDownload has usually added the key already; the set ignores the
                    // duplicate.
                    addPendingDownload(key);

                    broadcastDownloading(key, path);
                }
            }

            if ("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH");
                        // The cached flag is set before the status, so anything reacting to the
                        // status change already sees the item as cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Read before the key is removed below, since removal would make isPending
                        // false.
                        boolean wasPending = forCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // A download for the current file lowers the counter even if it was never
                        // in the pending set.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another file is handed to AudioCacheUpdater whenever
                    // its filename, key and path are all non-empty, whether or not the current map
                    // also contains the key.
                    if (!forCurrentFile) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH");
                        if (recFilename != null && recFilename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent intentUpdate = new Intent(
                                    "com.ixlerel.dev500880.app769356.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, autoplay included, are copied before KEY,
                                // PATH and the filename are set explicitly.
                                intentUpdate.putExtras(intent.getExtras());
                            }
                            intentUpdate.putExtra("com.ixlerel.dev500880.app769356.extra.AUDIO_CACHE_FILENAME", recFilename);
                            intentUpdate.putExtra("com.ixlerel.dev500880.app769356.extra.KEY", key);
                            intentUpdate.putExtra("com.ixlerel.dev500880.app769356.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
            }

            // Updates the shared download notification with the target file's last path segment
            // and the byte progress.
            if ("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev500880.app769356.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev500880.app769356.extra.TOTAL_BYTES", 0);

                        String pathTo = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH");
                        if (pathTo == null)
                            pathTo = "";
                        String filenameTo = "";
                        // Example: a path of /dir/track.mp3 shows track.mp3, a\b.mp3 shows b.mp3,
                        // and a path without either separator is shown whole.
                        if (pathTo != null && pathTo.length() > 0) {
                            filenameTo = pathTo;
                            int fsLast = pathTo.lastIndexOf('/');
                            if (fsLast < 0)
                                fsLast = pathTo.lastIndexOf('\\');
                            if (fsLast >= 0)
                                filenameTo = pathTo.substring(fsLast + 1);
                        }

                        // The builder is shared, so this text also stays on the notification for
                        // later builds until something overwrites it.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(filenameTo)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        // Cancellation gives no AudioCache broadcast from this receiver, only the
                        // status and counter updates.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = forCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The URI travels as the FILE extra so the UI can tie the message to
                            // its row.
                            broadcastErrorMessage(key, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        // Read before removal, as in the DOWNLOADED branch.
                        boolean wasPending = forCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every broadcast helper below goes through LocalBroadcastManager, so intents stay inside this
     * process, and adds CATEGORY_DEFAULT to match the filters that declare it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the notification once on the audio_cache channel made in onCreate; it is ongoing,
     * silent after its first alert, and shows no timestamp.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return downloadNotificationBuilder;
    }

    /**
     * Each call counts one more active download; repeated startForeground calls with the same id
     * keep a single notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The set is created on first use, matching the null-when-empty rule of pendingDownloads.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        if (pendingDownloads == null || key == null)
            return false;
        return (pendingDownloads.contains(key));
    }

    /**
     * A change in the same millisecond as the start of the last save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the item is flagged cached and its file still exists, instead of
     * downloading again.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with no URI or message; it shares the ERROR action with
     * broadcastErrorMessage, and receivers tell them apart by the extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to each map made current: every status change stamps lastChangeTime, goes out as
     * STATUS_CHANGE, and then reaches listener when one is set.
     */
    private PendingOperation.StatusListener statusListener = new PendingOperation.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev500880.app769356.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum's name is sent so receivers can turn it back with valueOf.
            intent.putExtra("com.ixlerel.dev500880.app769356.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev500880.app769356.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * This accessor and the ones below tolerate a null map, as after onDestroy, by returning
     * false, an empty string, CacheItem.empty() or doing nothing.
     */
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(key, value);
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Adds a track's cache entries to its row menu, chosen by the track's cache state. The screens'
     * onContextItemSelected handle the groups 11 to 19 used here.
     */
    public final void addMenuEntries(ContextMenu menu, int index, String key) {
        // State is checked before the cached flag, so a cached item that is playing offers pause
        // and stop rather than play and delete.
        CacheItem.CacheState state = getCacheItem(key).state;
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        } else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        } else if (isCached(key)) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    public final void setItemProgress(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    public final void setItemStatusAndProgress(String key, int value, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatusAndProgress(key, value, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Switches the active cache file, with three cases: from a named file, the old map is
     * registered and saved and the new file starts without merging; with no file yet, the
     * in-memory items merge into the new file; with no map at all, the new file starts without
     * merging.
     */
    public final void switchFile(String filename) {
        if (filename.length() <= 0)
            return;

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) // already the same
                return;
            if (currentFilename != null && currentFilename.length() > 0) { // save the previous file
                // Keeping the old map registered lets a later switch back adopt it from the
                // registry without reloading.
                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
                activateFile(filename, false);
            }
            else {
                // Example: items added before any file was chosen are folded into the first file's
                // map instead of being lost.
                activateFile(filename, true);
            }
        }
        else {
            activateFile(filename, false);
        }
    }

    /**
     * Plain request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or newly queued, and
     * false otherwise. Each newly queued download starts the foreground notification and adds one
     * to activeDownloads.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // A URI already pending counts as success without sending a second request.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // A cached flag whose file has vanished falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);

                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // With caching disabled nothing is queued and false is returned.
            if (CachePolicy.isCacheEnabled()) {

                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; it is false when the directory already
                // exists.
                cacheDir.mkdirs();
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", autoplay);
                // Tags the download with the file current now, so receivers can still route it
                // after a switch.
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The overwrite argument only skips the cached shortcut above; the downloader
                // receives OVERWRITE false either way.
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // A text/html response is listed as unacceptable for the download.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev500880.app769356.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                Notification notification = getDownloadNotificationBuilder()
                        .setContentText("")
                        .build();
                // Entering the foreground also counts this download, before the downloader is
                // started.
                startForegroundNotification(notification);
                startService(intent);

                // Added after the start, so an immediate second call returns early through
                // isPending.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Asks FileDownloader to cancel only when the item is QUEUED or DOWNLOADING; the outcome comes
     * back as a CANCELLED broadcast, and any other state is a no-op.
     */
    public final void cancelDownload(String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.ixlerel.dev500880.app769356.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev500880.app769356.extra.AUDIO_CACHE_FILENAME", currentFilename);
                this.startService(intent);
            }

        }
    }

    /**
     * Returns true whenever the item was flagged cached and eligible, before the asynchronous
     * deletion has finished; failures arrive later as an error broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isCacheEnabled()
                && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The result updates the map the item was in, even after a file switch.
                    final AudioCacheMap map = cacheMap;
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                // Clears the flag and resets READY only after the file is gone.
                                map.setCached(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleter.execute(path);
                } else {
                    // A file already missing from disk just has its flags cleared immediately,
                    // with no DELETED broadcast.
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a binder around this instance so they can call the public methods
        // directly.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(AudioCacheService.this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receivers registered below and every broadcast helper use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final String notificationChannelId = "audio_cache";
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationChannelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY sentinel so later calls always have a real map to
        // update.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(CACHE_SIZE, cacheListener);

        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when absent; onDestroy unregisters them and sets them
        // back to null.
        if (downloaderReceiver == null) {

            IntentFilter broadcastFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app769356.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter broadcastFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver, broadcastFilter);
                // No save can be in flight for a freshly registered receiver, so the marker starts
                // empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter broadcastFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver, broadcastFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter broadcastFilter = new IntentFilter(
                    "com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver, broadcastFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late results touch the map while the service is torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saving the current cache
        saveCurrentCache();

        // Listeners are detached from the map, which may stay reachable in the registry, so it no
        // longer calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.itemListener = null;
        }
        // With no map left, the accessors fall back to their defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START is a bare start, SAVE_CACHE and LOAD_CACHE default to
     * the current file, DOWNLOAD and DELETE delegate to the public methods, and START_NOT_STICKY
     * means the service is not recreated after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.ixlerel.dev500880.app769356.AudioCache.action.START")) {
            // starting the service is all that is needed
        }
        else if (action.equals("com.ixlerel.dev500880.app769356.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev500880.app769356.extra.ONLY_IF_CHANGED", false);

            // Example: ONLY_IF_CHANGED true with no change since the last save start skips the
            // save; without it the map is always saved.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.ixlerel.dev500880.app769356.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // An empty name after the fallback is ignored by startLoading.
            startLoading(filename);
        }
        else if (action.equals("com.ixlerel.dev500880.app769356.AudioCache.action.SET_ITEM")) {
            // not handled here
        }
        else if (action.equals("com.ixlerel.dev500880.app769356.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app769356.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app769356.extra.AUTOPLAY_INTENT");
            // The result is ignored; outcomes reach the UI through the broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.ixlerel.dev500880.app769356.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FROM_URI");
            // The true or false result is ignored here as well.
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
