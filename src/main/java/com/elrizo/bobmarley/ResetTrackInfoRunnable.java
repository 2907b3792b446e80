package com.elrizo.bobmarley;

final class ResetTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final AudioplayerActivity owner;

    ResetTrackInfoRunnable(AudioplayerActivity ownerx, AudioItem itemx) {
        this.owner = ownerx;
        this.item = itemx;
    }

    @Override
    public void run() {
        // Shows the details dialog with only the item's title and description. The selection is
        // refreshed before the fields are set.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.refreshSelection();

        owner.infoTitle = item.title;
        owner.infoHeading = "";
        owner.infoDetails = "";
        owner.infoExtra = "";
        owner.infoNote = "";
        owner.infoDescription = item.description;

        owner.publishTrackInfo();

        owner.trackInfoReady = true;

        // show the track details
        owner.showDialog(2);
    }
}
