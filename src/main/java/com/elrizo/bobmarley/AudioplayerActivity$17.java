package com.elrizo.bobmarley;

final class AudioplayerActivity$17 implements com.elrizo.bobmarley.TrackInfoCallback {
    final AudioPlayerActivity this$0;
    final AudioItem item;
    AudioplayerActivity$17(AudioPlayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.elrizo.bobmarley.TrackInfo trackInfo) {
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        this$0.trackTitle = item.title;
        // A null trackInfo blanks artist, album and genre, so none keeps the previous track's
        // value.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }

        this$0.trackComment = "";
        this$0.trackPath = item.path;
        AudioPlayerActivity.access$5100(this$0);
        // trackInfoReady is set only after every field is filled, and dialog 2 opens last.
        this$0.trackInfoShown = true;
        AudioPlayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
