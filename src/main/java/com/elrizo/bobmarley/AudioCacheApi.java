/*
 * Declares the cache operations a bound caller uses, each keyed by a track's URL: reading and
 * setting one item's status, flag, size and paths, starting, cancelling and deleting downloads,
 * and choosing the active cache file. The player gets it from the service's LocalBinder and calls
 * switchCacheFile with its playlist id as soon as it connects.
 */
package com.elrizo.bobmarley;

import android.app.PendingIntent;

/**
 * What a bound caller may ask of {@link AudioCacheService}.
 */
public interface AudioCacheApi {

    boolean containsItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean flag);

    void setItemSize(String fromUri, int size);

    void setItemStatusWithSize(String fromUri, int size, CacheItem.Status status);

    String getTempPath(String fromUri);

    String getCacheDirectory();

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent fileDownloadedIntent);

    boolean deleteCachedFile(String fromUri);

    void switchCacheFile(String filename);

    void requestMergeAndDelete(String filename);
}
