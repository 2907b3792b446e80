package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf$16 implements TrackInfoLoader.LoadCallback {
    final Audioplayer_1600833306_588bf232cf this$0;
    final AudioItem val$item;

    Audioplayer_1600833306_588bf232cf$16(Audioplayer_1600833306_588bf232cf this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Passes on the item captured at creation along with the result.
        Audioplayer_1600833306_588bf232cf.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only codes -3 and -1 store the message in trackInfoError; any other code leaves the
        // previous value untouched.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.trackInfoError = msg;
        }
    }
}
