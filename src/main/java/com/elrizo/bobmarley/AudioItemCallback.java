/*
 * Receives track-info load results for one audio item, hands loaded results to the activity's
 * static handler, and keeps some error messages on the activity.
 */
package com.elrizo.bobmarley;

 final class AudioItemCallback implements TrackInfoLoader.LoadCallback {

    final AudioPlayerActivity outer;
     final AudioItem item;

     AudioItemCallback(AudioPlayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        AudioPlayerActivity.handleLoadResult(outer, item, loadResult);
    }

    @Override
    public final void onMessage(final String message, final int errorCode) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.trackInfoError = message;
        }
    }
}
