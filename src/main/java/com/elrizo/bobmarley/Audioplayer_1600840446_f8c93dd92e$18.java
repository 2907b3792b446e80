package com.elrizo.bobmarley;

final class Audioplayer_1600840446_f8c93dd92e$18 implements Runnable {

    Audioplayer_1600840446_f8c93dd92e$18(AudioPlayerActivity this$0, AudioItem item) {
        this.outer = this$0;
        this.audioItem = item;
    }

    /**
     * Same outcome as the track-info callback but with no tag data: artist, album, genre and
     * comment are always blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
        AudioPlayerActivity.access$5500(outer);

        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = audioItem.path;
        AudioPlayerActivity.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    private final AudioPlayerActivity outer;
    private final AudioItem audioItem;
}
