/*
 * Load callback bound to one activity and one item. A finished load goes to
 * AudioPlayerActivity.handleLoadResult with the item captured at construction, and a message goes
 * into the activity's trackInfoError only for certain codes.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf_TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1600833306_588bf232cf_TrackInfoLoadCallback(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Passes on the item captured at creation along with the result.
        AudioPlayerActivity.handleLoadResult(this.activity, this.item, result);
    }

    @Override
    public final void onMessage(String msg, int errorCode) {
        // Only codes -3 and -1 store the message in trackInfoError; any other code leaves the
        // previous value untouched.
        if (errorCode == -3 || errorCode == -1) {
            // A later qualifying message overwrites an earlier one; nothing in this class clears
            // it.
            this.activity.trackInfoError = msg;
        }
    }
}
