/*
 * Runnable that shows the info dialog for an item without tag data. Unlike the track-info
 * callback, it calls refreshControls right after stopTrackInfoRequest, before any track field or
 * trackInfoShown changes. It then fills the fields, calls updateInfoDialog, sets the flag and
 * shows dialog 2.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833228_47e21f6241_ShowUntaggedTrackRunnable implements Runnable {
   final AudioPlayerActivity activity;
   final AudioItem item;

   Audioplayer_1600833228_47e21f6241_ShowUntaggedTrackRunnable(AudioPlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback with no info: only title and location come from the item, and every other track
      // field is emptied.
      this.activity.removeDialog(3);
      AudioPlayerActivity.stopTrackInfoRequest(this.activity);
      AudioPlayerActivity.refreshControls(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      AudioPlayerActivity.updateInfoDialog(this.activity);
      // Set after updateInfoDialog and just before showDialog(2).
      this.activity.trackInfoShown = true;
      this.activity.showDialog(2);
   }
}
