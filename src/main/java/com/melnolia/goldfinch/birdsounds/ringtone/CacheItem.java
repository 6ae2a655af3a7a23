/*
 * A mutable record for one cache entry. AudioCacheMap guards changes to its fields with its own
 * lock and stores status in the cache file by its enum name.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

/**
 * One entry of an AudioCacheMap: the url of a sound, the path of its file in the cache, whether it
 * is pinned (kept when the map drops entries past its size), its status and its progress.
 */
public class CacheItem {
    /**
     * The constant names are written to the cache file, so renaming one makes files that hold the
     * old name fail to read with IllegalArgumentException.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String url;
    /**
     * An empty path means there is no file. AudioCacheMap checks its length to skip file deletion
     * and to decide isAvailable.
     */
    public String path = "";
    public boolean pinned;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * What getCacheItem gives for a url that has no entry.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
