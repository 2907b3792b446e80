/*
 * Callback that turns a track-info result into the activity's info dialog for the captured item.
 * It removes dialog 3 and calls stopTrackInfoRequest, then fills the activity's track fields from
 * the item and the optional info. Finally it calls updateInfoDialog, sets trackInfoShown, calls
 * refreshControls and shows dialog 2.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833228_47e21f6241_ShowTrackInfoCallback implements TrackInfoCallback {
   final AudioPlayerActivity activity;
   final AudioItem item;

   Audioplayer_1600833228_47e21f6241_ShowTrackInfoCallback(AudioPlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      AudioPlayerActivity.stopTrackInfoRequest(this.activity);
      this.activity.trackTitle = this.item.title;
      // Null info leaves artist, album and year as empty strings, never null.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      // Comment is always cleared; title and location always come from the item, never from info.
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      AudioPlayerActivity.updateInfoDialog(this.activity);
      // Set only once every track field has a value, so code reading the flag finds a complete set
      // of fields for this item.
      this.activity.trackInfoShown = true;
      AudioPlayerActivity.refreshControls(this.activity);
      this.activity.showDialog(2);
   }
}
