package com.elrizo.bobmarley;

/**
 * Receives the track info read from a track's tags.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
