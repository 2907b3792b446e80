/*
 * One callback method, receiving the URL and the status just set on it.
 */
package com.elrizo.bobmarley;

/**
 * Told of every status set on an item of an {@link AudioCacheMap}.
 */
public interface StatusListener {

    void onStatusChanged(String url, CacheItem.Status status);
}
