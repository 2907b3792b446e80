package com.elrizo.bobmarley;

final class TrackInfoReceiver implements TrackInfoCallback {
    private final AudioItem item;
    private final AudioPlayerActivity owner;

    TrackInfoReceiver(AudioPlayerActivity owner,
                             AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // close the track info dialog if its open
        owner.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(owner);
        owner.trackTitle = item.title;

        // A null trackInfo still shows the details dialog, with artist, album and year blank.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackComment = "";
        owner.trackPath = item.path;

        AudioPlayerActivity.updateInfoDialog(owner);
        // Set after publishing and before the selection is refreshed.
        owner.trackInfoShown = true;

        AudioPlayerActivity.refreshControls(owner);

        // show the track details
        owner.showDialog(2);
    }
}
