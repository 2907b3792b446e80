package com.elrizo.bobmarley;

final class Audioplayer_1601095604_7e074f8d57$18 implements Runnable {
    final Audioplayer_1601095604_7e074f8d57 activity;
    final AudioItem item;

    Audioplayer_1601095604_7e074f8d57$18(Audioplayer_1601095604_7e074f8d57 activity,
                                                           AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info callback but without any info. Here refreshControls runs before
        // trackInfoShown is set.
        this.activity.removeDialog(3);

        this.activity.cancelInfoRequest();
        this.activity.refreshControls();

        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;

        this.activity.updateInfoDialog();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
