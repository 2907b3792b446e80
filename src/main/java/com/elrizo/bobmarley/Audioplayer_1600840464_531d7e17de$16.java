package com.elrizo.bobmarley;

/**
 * Callback that passes the result of loading an audio item to the activity.
 */
final class Audioplayer_1600840464_531d7e17de$16 implements TrackInfoLoader.LoadCallback {

    final com.elrizo.bobmarley.AudioPlayerActivity outer;

    final AudioItem audioItem;

    /**
     * Constructor.
     *
     * @param       o       Calling activity
     * @param       ai      AudioItem being loaded
     */
    Audioplayer_1600840464_531d7e17de$16(com.elrizo.bobmarley.AudioPlayerActivity o,
                      AudioItem ai) {

        super();
        this.outer = o;
        this.audioItem = ai;
    }

    /**
     * Callback called when an audio item has been loaded.
     * 
     * @param result LoadResult
     */
    @Override
    public final void onLoaded(LoadResult result) {

        // Passes the item this callback was built with, so the activity knows which load finished.
        AudioPlayerActivity.access$3300(Audioplayer_1600840464_531d7e17de$16.this.outer, audioItem, result);
    }

    /**
     * Remembers the title of the audio item when the reason code is -3 or -1.
     */
    @Override
    public final void onMessage(String audioItemTitle, int reason) {

    	// Other reason codes are ignored, and failedItemTitle keeps its previous value.
    	if ((reason == -3) ||
    		(reason == -1)) {
    		outer.trackInfoError = audioItemTitle;
    	}
    }
}
