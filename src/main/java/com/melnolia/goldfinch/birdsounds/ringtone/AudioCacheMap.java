/*
 * Keeps cache entries in a LinkedHashMap whose insertion order makes the first entries the oldest,
 * and evicts from that end whenever put leaves more than cacheSize entries. The setters create a
 * missing entry through item, which calls put and so may evict. Access to items happens under the
 * map's own monitor, while status callbacks run outside it. writeTo and readFrom define the binary
 * form that AudioCacheSaver and AudioCacheLoader move to and from disk.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache entries by url, oldest first. Past cacheSize entries the oldest one that isn't pinned
 * is dropped and its file deleted, which deleteListener hears of. Every status change goes to
 * statusListener.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean deleted);
    }

    /**
     * With a size of 0, every put evicts all unpinned entries except the one just added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Assigned from outside the class without locking; volatile makes a new listener visible to
     * whichever thread next changes a status.
     */
    volatile AudioCacheManager.StatusListener statusListener;
    volatile FileDeleteListener deleteListener;
    /**
     * Pinned entries and the entry just put are exempt from eviction, so the map can hold more
     * than this many entries.
     */
    private final int cacheSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int cacheSize, FileDeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The url's entry, made and added when there is none.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        // Putting a url that already exists replaces its value but keeps its old position, because
        // an insertion-ordered LinkedHashMap does not move keys that are inserted again.
        items.put(item.url, item);
        Iterator<CacheItem> oldest = items.values().iterator();
        // Example: with cacheSize 2, unpinned entries a and b, and a new c, the size is 3, so a is
        // removed and the loop stops at size 2. If a were pinned, b would go instead. The loop
        // also ends when the iterator runs out, which leaves the size above the limit when too few
        // entries can be dropped.
        while (items.size() > cacheSize && oldest.hasNext()) {
            CacheItem dropped = oldest.next();
            if (dropped.pinned || dropped == item) {
                continue;
            }
            // Removing through the iterator keeps the iteration valid; items.remove here would
            // make the next step throw ConcurrentModificationException.
            oldest.remove();
            FileDeleteListener listener = deleteListener;
            // An entry with an empty path has no file, so it is dropped with no delete attempt and
            // no callback.
            if (dropped.path.length() > 0) {
                File file = new File(dropped.path);
                // A file that is already gone counts as deleted, so deleted is false only when the
                // file still exists after the attempt.
                boolean deleted = file.delete() || !file.exists();
                if (listener != null) {
                    listener.onFileDeleted(dropped.url, dropped.path, deleted);
                }
            }
        }
    }

    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // This is computed before item runs, because item would create the missing entry. A
            // missing url counts as a change even when the new status equals the default READY.
            changed = !items.containsKey(url) || items.get(url).status != status;
            item(url).status = status;
        }
        // The listener is read once into a local, so a concurrent reassignment cannot null it
        // between the check and the call.
        AudioCacheManager.StatusListener listener = statusListener;
        if (changed && listener != null) {
            // Runs outside the lock, so the listener does not hold this map's monitor while it
            // works.
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setProgressWithStatus(String url, int progress, CacheItem.Status status) {
        // These are two separately locked steps, so another thread can see the new progress before
        // the new status.
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized boolean isStored(String url) {
        return items.containsKey(url);
    }

    /**
     * True once the url's file was downloaded into the cache: its entry is pinned and has a path.
     */
    public synchronized boolean isAvailable(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned && item.path.length() > 0;
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    public String getFileName(String url) {
        return AudioCacheService.getFileNameFromPath(getFilePath(url));
    }

    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        // Never returns null. A missing url yields a fresh entry with an empty url, which is not
        // stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "audio_cache").getPath();
    }

    /**
     * A new path in the cache directory for the url's file.
     */
    public String generateTempPath(String url) {
        // The nanoTime prefix keeps names apart when two urls end in the same segment; a url
        // ending in robin.mp3 gives a name such as <nanos>_robin.mp3. Nothing is created on disk.
        return new File(getCacheDirectory(), System.nanoTime() + "_" + Uri.parse(url).getLastPathSegment()).getPath();
    }

    /**
     * Takes in the other map's entries; they replace entries of the same url.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            // The other map's values are copied under its lock and then inserted under this one,
            // so the two monitors are never held together. The CacheItem objects themselves end up
            // shared, so a later change made through either map shows in both.
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // Each put may evict. A url already present keeps its old position; other entries
                // join as newest, in the other map's order.
                put(item);
            }
        }
    }

    /**
     * The cache file's format: the number of entries, then for each its url, path, pinned flag,
     * status name and progress.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes,
        // which leaves a partly written stream.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.path);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    synchronized void readFrom(DataInputStream in) throws IOException {
        // A count of zero or less reads no entries. Entries go through put, so reading more than
        // cacheSize unpinned entries evicts the oldest ones and deletes their files.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.pinned = in.readBoolean();
            // valueOf throws IllegalArgumentException for an unknown name, and the entries read
            // before it stay in the map.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            put(item);
        }
    }
}
