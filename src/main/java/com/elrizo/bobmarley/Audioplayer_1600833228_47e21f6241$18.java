package com.elrizo.bobmarley;

final class Audioplayer_1600833228_47e21f6241$18 implements Runnable {
   final Audioplayer_1600833228_47e21f6241 activity;
   final AudioItem item;

   Audioplayer_1600833228_47e21f6241$18(Audioplayer_1600833228_47e21f6241 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback with no info: only title and location come from the item, and every other track
      // field is emptied.
      this.activity.removeDialog(3);
      Audioplayer_1600833228_47e21f6241.access$5300(this.activity);
      Audioplayer_1600833228_47e21f6241.access$5500(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackComment = "";
      this.activity.trackLocation = this.item.location;
      Audioplayer_1600833228_47e21f6241.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
