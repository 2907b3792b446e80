package com.elrizo.bobmarley;

final class Audioplayer_1601095604_7e074f8d57$17 implements TrackInfoListener {
    final Audioplayer_1601095604_7e074f8d57 activity;
    final AudioItem item;

    Audioplayer_1601095604_7e074f8d57$17(Audioplayer_1601095604_7e074f8d57 activity,
                                                                AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info still opens the dialog, with artist, album and year blank.
        this.activity.removeDialog(3);
        this.activity.cancelInfoRequest();

        this.activity.infoTitle = this.item.title;
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;

        this.activity.updateInfoDialog();
        // Set before refreshControls, so the controls already reflect the shown info.
        this.activity.trackInfoShown = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}
