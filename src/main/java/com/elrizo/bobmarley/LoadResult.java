/*
 * Immutable value handed from TrackInfoLoader to LoadCallback.onLoaded; only this package can
 * construct one.
 */
package com.elrizo.bobmarley;

/**
 * What a TrackInfoLoader got for a track: the local file holding its audio, or null when the
 * audio could not be had.
 */
public class LoadResult {
    public final String path;

    LoadResult(String path) {
        this.path = path;
    }
}
