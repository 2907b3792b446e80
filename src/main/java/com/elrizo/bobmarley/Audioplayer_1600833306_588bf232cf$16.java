package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf$16 implements TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1600833306_588bf232cf$16(AudioPlayerActivity this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Passes on the item captured at creation along with the result.
        AudioPlayerActivity.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onMessage(String msg, int errorCode) {
        // Only codes -3 and -1 store the message in trackInfoError; any other code leaves the
        // previous value untouched.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.trackInfoError = msg;
        }
    }
}
