/*
 * Loader callback tied to one activity and the AudioItem being loaded. onLoaded routes the result
 * to handleLoadResult together with that item. onMessage keeps the text of two codes in the
 * activity's trackInfoError field.
 */
package com.elrizo.bobmarley;

/**
 * Callback that passes the result of loading an audio item to the activity.
 */
final class Audioplayer_1600840464_531d7e17de_TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {

    final com.elrizo.bobmarley.AudioPlayerActivity outer;

    /**
     * Fixed at construction, so each result reaches the activity paired with the item it belongs
     * to.
     */
    final AudioItem audioItem;

    /**
     * Constructor.
     *
     * @param       activity     Calling activity
     * @param       item    AudioItem being loaded
     */
    Audioplayer_1600840464_531d7e17de_TrackInfoLoadCallback(com.elrizo.bobmarley.AudioPlayerActivity activity,
                      AudioItem item) {

        super();
        this.outer = activity;
        this.audioItem = item;
    }

    /**
     * Callback called when an audio item has been loaded.
     * 
     * @param result LoadResult
     */
    @Override
    public final void onLoaded(LoadResult result) {

        // Passes the item this callback was built with, so the activity knows which load finished.
        AudioPlayerActivity.handleLoadResult(Audioplayer_1600840464_531d7e17de_TrackInfoLoadCallback.this.outer, audioItem, result);
    }

    /**
     * Remembers the message when the code is -3 or -1.
     */
    @Override
    public final void onMessage(String message, int code) {

    	// Other codes are ignored, and trackInfoError keeps its previous value.
    	if ((code == -3) ||
    		(code == -1)) {
    		// Example: onMessage("x", -1) sets trackInfoError to "x"; a following onMessage("y",
    		// 0) leaves it as "x".
    		outer.trackInfoError = message;
    	}
    }
}
