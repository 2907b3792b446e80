package com.elrizo.bobmarley;

final class ResetTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final AudioPlayerActivity owner;

    ResetTrackInfoRunnable(AudioPlayerActivity ownerx, AudioItem itemx) {
        this.owner = ownerx;
        this.item = itemx;
    }

    @Override
    public void run() {
        // Shows the details dialog with only the item's title and description. The selection is
        // refreshed before the fields are set.
        owner.removeDialog(3);
        AudioPlayerActivity.access$5300(owner);
        AudioPlayerActivity.access$5500(owner);

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackPath = item.path;

        AudioPlayerActivity.access$5100(owner);

        owner.trackInfoShown = true;

        // show the track details
        owner.showDialog(2);
    }
}
