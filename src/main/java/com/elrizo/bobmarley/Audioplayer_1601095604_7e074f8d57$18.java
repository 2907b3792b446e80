package com.elrizo.bobmarley;

final class Audioplayer_1601095604_7e074f8d57$18 implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1601095604_7e074f8d57$18(AudioPlayerActivity activity,
                                                           AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info callback but without any info. Here refreshControls runs before
        // trackInfoShown is set.
        this.activity.removeDialog(3);

        AudioPlayerActivity.access$5300(this.activity);
        AudioPlayerActivity.access$5500(this.activity);

        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;

        AudioPlayerActivity.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
