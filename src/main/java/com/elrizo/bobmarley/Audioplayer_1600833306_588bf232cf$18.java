package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf$18 implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1600833306_588bf232cf$18(AudioPlayerActivity this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this.this$0);
        AudioPlayerActivity.access$5500(this.this$0);
        // Opens dialog 2 with only the item's title and source. Every text field is blanked so
        // text from a track shown earlier does not remain.
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.path;
        AudioPlayerActivity.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
