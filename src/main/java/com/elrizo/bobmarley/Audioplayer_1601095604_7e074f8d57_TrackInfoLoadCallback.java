/*
 * Forwards a TrackInfoLoader's callbacks to the AudioPlayerActivity it was built with. A finished
 * load goes to the activity's static handleLoadResult together with the item this callback was
 * made for. A failure message is kept in the activity's trackInfoError field.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1601095604_7e074f8d57_TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1601095604_7e074f8d57_TrackInfoLoadCallback(AudioPlayerActivity activity,
                                                                AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        AudioPlayerActivity.handleLoadResult(activity, this.item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 record the message on the activity; all other codes are ignored.
        if ((code == -3) || (code == -1)) {
            activity.trackInfoError = message;
        }
    }
}
