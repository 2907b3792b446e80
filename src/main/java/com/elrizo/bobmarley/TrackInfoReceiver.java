package com.elrizo.bobmarley;

final class TrackInfoReceiver implements TrackInfoListener {
    private final AudioItem item;
    private final AudioplayerActivity owner;

    TrackInfoReceiver(AudioplayerActivity ownerx,
                             AudioItem itemx) {
        this.owner = ownerx;
        this.item = itemx;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // close the track info dialog if its open
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.infoTitle = item.title;

        // A null trackInfo still shows the details dialog, with heading, details and extra blank.
        if (trackInfo != null) {
            owner.infoHeading = trackInfo.heading;
            owner.infoDetails = trackInfo.details;
            owner.infoExtra = trackInfo.extra;
        } else {
            owner.infoHeading = "";
            owner.infoDetails = "";
            owner.infoExtra = "";
        }

        owner.infoNote = "";
        owner.infoDescription = item.description;

        owner.publishTrackInfo();
        // Set after publishing and before the selection is refreshed.
        owner.trackInfoReady = true;

        owner.refreshSelection();

        // show the track details
        owner.showDialog(2);
    }
}
