/*
 * Tracks the download state of tracks, keyed by URI, for the audio cache. Callers such as the
 * player create entries on demand through the setters, which all go through obtain(). save()
 * writes a snapshot taken under the lock, so file writing happens outside it; load() adds one item
 * at a time. The map is built in access order, so reads such as getItem and isCached count as use
 * and decide which item is evicted next.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI. It holds at most its capacity of items;
 * adding one more drops the least recently used item and deletes its cached file, which is
 * reported to the ItemListener. Status changes are reported to the StatusListener. The methods are
 * synchronized, as the map is saved on a worker thread while the service changes it.
 *
 * <p>The file, in the app's files directory, holds an int count and then, for each item, its
 * key, cached flag, state name, progress and file name (DataOutputStream format).</p>
 */
public class AudioCacheMap {

    public interface ItemListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, every item put here is evicted at once: obtain() adds it, size 1 exceeds 0,
     * and the setter's change is lost.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-private listeners that other code sets after construction; both may be null.
     */
    ItemListener itemListener;
    PendingOperation.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, ItemListener itemListener) {
        this.capacity = capacity;
        this.itemListener = itemListener;
        // The third argument, true, orders entries by access. For example, with capacity 2,
        // holding a and b, then get(a), then adding c evicts b.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert of a new key; only an insert that pushes the size past
                // the capacity removes the eldest entry.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                onRemoved(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void onRemoved(String key, CacheItem item) {
        // Items that are not cached, or that have no file name, have nothing on disk to delete.
        if (!item.cached || item.fileName.length() <= 0)
            return;
        File file = new File(getDirectory(), item.fileName);
        // A file that is already gone counts as deleted.
        boolean success = file.delete() || !file.exists();
        if (itemListener != null) {
            // Called while the map's lock is held, because eviction happens inside the
            // synchronized setters.
            itemListener.onDeleted(key, file.getAbsolutePath(), success);
        }
    }

    private CacheItem obtain(String key) {
        // A new key is added with a fresh CacheItem, so a setter may evict another item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.CacheState status) {
        // Setting the state it already has notifies no one.
        if (item.state == status)
            return;
        item.state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Returns CacheItem.empty() for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets the shared empty item and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The absolute path of the item's file. A key the map does not hold is taken as a file name in
     * the cache directory. Returns "" for an item without a file.
     */
    public synchronized String getPath(String key) {
        if (key == null)
            return "";
        CacheItem item = items.get(key);
        // Example: an unknown key "song.mp3" resolves to "<music>/audio_cache/song.mp3".
        String name = item != null ? item.fileName : key;
        if (name.length() <= 0)
            return "";
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public String getDirectory() {
        // The directory is the public Music folder's audio_cache, not the app's files directory
        // that holds the map file.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory for the URI. The name starts with the URI's hash, so two URIs
     * with the same file name do not share a file.
     */
    public String createPath(String uri) {
        // Integer.toHexString prints a negative hash as its unsigned hex value, so the prefix
        // never contains a minus sign.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        changeStatus(key, obtain(key), status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setStatusAndProgress(String key, int progress, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    /**
     * Only the file name is kept; the file lies in the cache directory.
     */
    public synchronized void setPath(String key, String path) {
        // Example: "/x/y/song.mp3" is stored as "song.mp3", so getPath later finds it in the cache
        // directory whatever folder was given.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * Adds the other map's items. An item both maps hold is taken from the other map, unless only
     * this map's item is cached.
     */
    public synchronized void merge(AudioCacheMap other) {
        // The other map's items are copied first, so this map never shares item objects with it.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem item = items.get(entry.getKey());
            // Taken when this map lacks the key, when this map's item is not cached, or when the
            // other's item is cached.
            if (item == null || !item.cached || entry.getValue().cached) {
                // A new key can push the size past capacity and evict the least recently used
                // item, deleting its file.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        // Each item is copied, so later changes to the live map do not reach a save in progress.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Adds the items of the named file. A missing file throws FileNotFoundException. When the
     * signal is cancelled the rest of the file is skipped.
     */
    public void load(Context context, String filename, CancelSignal signal) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The leading count bounds the loop, and cancelling stops early with the items read so
            // far kept.
            int count = in.readInt();
            for (int i = 0; i < count && !signal.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                try {
                    // The state is stored by enum name, so renaming a CacheState value makes older
                    // files fail here.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown state name fails the whole load as an IOException, with the parse
                    // error as its cause.
                    throw new IOException("Unknown cache state in " + filename, e);
                }
                item.progress = in.readInt();
                item.fileName = in.readUTF();
                synchronized (this) {
                    // Each item is put on its own under the lock, so other threads can read
                    // between items; a key already held is replaced.
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes a temporary file and puts it in place of the named file once it is complete. When the
     * signal is cancelled the named file is left as it was.
     */
    public void save(Context context, String filename, CancelSignal signal) throws IOException {
        String tempName = filename + ".tmp";
        // The snapshot is taken under the lock, and the writing below runs without it.
        LinkedHashMap<String, CacheItem> copy = snapshot();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // The full count is written even if a cancel cuts the loop short; such a temporary
            // file is always deleted below.
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (signal.isCancelled())
                    break;
                CacheItem item = entry.getValue();
                // The field order must match the reads in load().
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeUTF(item.fileName);
            }
        } finally {
            // The stream is closed before the rename, so the buffered bytes are in the temporary
            // file by then.
            out.close();
        }
        File temp = context.getFileStreamPath(tempName);
        if (signal.isCancelled()) {
            // A cancelled save leaves the named file as it was.
            temp.delete();
        }
        else if (!temp.renameTo(context.getFileStreamPath(filename))) {
            // A failed rename leaves both the old named file and the temporary file in place.
            throw new IOException("Unable to write " + filename);
        }
    }
}
