package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600833228_47e21f6241$19 implements Runnable {
   final AudioPlayerActivity activity;

   Audioplayer_1600833228_47e21f6241$19(AudioPlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
