package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf$17 implements TrackInfoCallback {
    final Audioplayer_1600833306_588bf232cf this$0;
    final AudioItem val$item;

    Audioplayer_1600833306_588bf232cf$17(Audioplayer_1600833306_588bf232cf this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1600833306_588bf232cf.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        String str = "";
        // A null trackInfo still opens dialog 2, with an empty heading, summary and details. Title
        // and source always come from the item, and infoExtra is always cleared.
        if (trackInfo != null) {
            this.this$0.infoHeading = trackInfo.heading;
            this.this$0.infoSummary = trackInfo.summary;
            this.this$0.infoDetails = trackInfo.details;
        } else {
            this.this$0.infoHeading = str;
            this.this$0.infoSummary = str;
            this.this$0.infoDetails = str;
        }
        this.this$0.infoExtra = str;
        this.this$0.infoSource = this.val$item.source;
        Audioplayer_1600833306_588bf232cf.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1600833306_588bf232cf.access$5500(this.this$0);
        // All info fields are set before showDialog(2) is called.
        this.this$0.showDialog(2);
    }
}
