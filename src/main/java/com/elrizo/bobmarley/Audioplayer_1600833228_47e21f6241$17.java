package com.elrizo.bobmarley;

final class Audioplayer_1600833228_47e21f6241$17 implements TrackInfoListener {
   final Audioplayer_1600833228_47e21f6241 activity;
   final AudioItem item;

   Audioplayer_1600833228_47e21f6241$17(Audioplayer_1600833228_47e21f6241 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoReceived(TrackInfo info) {
      this.activity.removeDialog(3);
      Audioplayer_1600833228_47e21f6241.access$5300(this.activity);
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
      this.activity.trackLocation = this.item.location;
      Audioplayer_1600833228_47e21f6241.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      Audioplayer_1600833228_47e21f6241.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
