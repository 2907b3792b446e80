package com.elrizo.bobmarley;

/**
 * Forwards the load result together with the item captured when the callback was created.
 */
final class Audioplayer_1600840446_f8c93dd92e$16 implements TrackInfoLoader.LoadCallback {

    Audioplayer_1600840446_f8c93dd92e$16(AudioPlayerActivity this$0, AudioItem item) {
        this.outer = this$0;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        AudioPlayerActivity.access$3300(this.outer, this.audioItem, result);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only codes -3 and -1 keep their message. All other codes are ignored.
        if (i == -3 || i == -1) {
            outer.trackInfoError = s;
        }
    }

    private final AudioPlayerActivity outer;
    private final AudioItem audioItem;
}
