package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf$18 implements Runnable {
    final Audioplayer_1600833306_588bf232cf this$0;
    final AudioItem val$item;

    Audioplayer_1600833306_588bf232cf$18(Audioplayer_1600833306_588bf232cf this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1600833306_588bf232cf.access$5300(this.this$0);
        Audioplayer_1600833306_588bf232cf.access$5500(this.this$0);
        // Opens dialog 2 with only the item's title and source. Every text field is blanked so
        // text from a track shown earlier does not remain.
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoHeading = "";
        this.this$0.infoSummary = "";
        this.this$0.infoDetails = "";
        this.this$0.infoExtra = "";
        this.this$0.infoSource = this.val$item.source;
        Audioplayer_1600833306_588bf232cf.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
