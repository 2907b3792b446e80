package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf$17 implements TrackInfoCallback {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1600833306_588bf232cf$17(AudioPlayerActivity this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        String str = "";
        // A null trackInfo still opens dialog 2, with an empty heading, summary and details. Title
        // and source always come from the item, and infoExtra is always cleared.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = str;
            this.this$0.trackAlbum = str;
            this.this$0.trackYear = str;
        }
        this.this$0.trackComment = str;
        this.this$0.trackPath = this.val$item.path;
        AudioPlayerActivity.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        AudioPlayerActivity.access$5500(this.this$0);
        // All info fields are set before showDialog(2) is called.
        this.this$0.showDialog(2);
    }
}
