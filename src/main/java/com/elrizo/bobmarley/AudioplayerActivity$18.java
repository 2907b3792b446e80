package com.elrizo.bobmarley;

final class AudioplayerActivity$18 implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem item;
    AudioplayerActivity$18(AudioPlayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    /**
     * Gives the same result as a null TrackInfo, except that access$5500 runs before the fields
     * are set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        AudioPlayerActivity.access$5500(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackPath = item.path;
        AudioPlayerActivity.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
