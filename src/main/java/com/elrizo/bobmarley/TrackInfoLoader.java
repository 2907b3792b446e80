package com.elrizo.bobmarley;

/**
 * Gets a track's audio into a local file off the main thread, for its tags to be read.
 */
class TrackInfoLoader {
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onMessage(String message, int code);
    }
}
