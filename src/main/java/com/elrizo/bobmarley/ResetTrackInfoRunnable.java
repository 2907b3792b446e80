/*
 * Closes dialog 3 and stops the owner's track info request. It then fills the detail fields from
 * the item's title and path alone, blanking artist, album, year and comment, and shows dialog 2
 * with trackInfoShown set.
 */
package com.elrizo.bobmarley;

final class ResetTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final AudioPlayerActivity owner;

    ResetTrackInfoRunnable(AudioPlayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(owner);
        AudioPlayerActivity.refreshControls(owner);

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackPath = item.path;

        // Runs after the fields are set, so the dialog picks up these values.
        AudioPlayerActivity.updateInfoDialog(owner);

        owner.trackInfoShown = true;

        // show the track details
        owner.showDialog(2);
    }
}
