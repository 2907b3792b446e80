/*
 * Load callback tied to one activity and one item. onLoaded hands the result and that item to
 * AudioPlayerActivity.handleLoadResult, and onMessage may record the message in the activity's
 * trackInfoError, which otherwise keeps its previous value.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833228_47e21f6241_TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
   final AudioPlayerActivity activity;
   final AudioItem item;

   Audioplayer_1600833228_47e21f6241_TrackInfoLoadCallback(AudioPlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      // Passes the load result on, together with the item this callback was created for.
      AudioPlayerActivity.handleLoadResult(this.activity, this.item, result);
   }

   @Override
   public final void onMessage(String message, int code) {
      // Only codes -3 and -1 store the message; any other code is ignored.
      if (code == -3 || code == -1) {
         this.activity.trackInfoError = message;
      }

   }
}
