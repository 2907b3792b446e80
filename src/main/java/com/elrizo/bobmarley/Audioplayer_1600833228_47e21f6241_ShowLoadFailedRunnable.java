/*
 * Runnable for a failed track-info lookup: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast, without touching any track field or
 * trackInfoShown.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600833228_47e21f6241_ShowLoadFailedRunnable implements Runnable {
   final AudioPlayerActivity activity;

   Audioplayer_1600833228_47e21f6241_ShowLoadFailedRunnable(AudioPlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
