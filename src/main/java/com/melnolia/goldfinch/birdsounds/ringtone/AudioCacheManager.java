/*
 * Declares the cache operations a bound client can call, each keyed by a sound's url, together
 * with the listener type that AudioCacheMap notifies with a url and its new status.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.app.PendingIntent;

/**
 * The cache operations that AudioCacheService offers to a bound client.
 */
public interface AudioCacheManager {
    /**
     * AudioCacheMap.setStatus calls this outside its lock, and only when the url had no entry or
     * its status actually changed.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    void setProgress(String url, int progress);

    void setProgressWithStatus(String url, int progress, CacheItem.Status status);

    void setStatus(String url, CacheItem.Status status);

    void setPinned(String url, boolean pinned);

    boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String url);

    boolean deleteCachedFile(String url);

    String getCacheDirectory();

    CacheItem getCacheItem(String url);

    boolean isStored(String url);

    boolean isAvailable(String url);

    String getFilePath(String url);

    String getFileName(String url);
}
