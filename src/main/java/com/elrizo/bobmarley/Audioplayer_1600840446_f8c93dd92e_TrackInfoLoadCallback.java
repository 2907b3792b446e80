/*
 * Loader callback bound to one activity and one item: onLoaded hands the result to
 * handleLoadResult, and onMessage records selected messages in trackInfoError.
 */
package com.elrizo.bobmarley;

/**
 * Forwards the load result together with the item captured when the callback was created.
 */
final class Audioplayer_1600840446_f8c93dd92e_TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {

    Audioplayer_1600840446_f8c93dd92e_TrackInfoLoadCallback(AudioPlayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        AudioPlayerActivity.handleLoadResult(this.outer, this.audioItem, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 keep their message. All other codes are ignored.
        if (code == -3 || code == -1) {
            // A later message with either code overwrites the earlier one; nothing here clears it.
            outer.trackInfoError = message;
        }
    }

    private final AudioPlayerActivity outer;
    private final AudioItem audioItem;
}
