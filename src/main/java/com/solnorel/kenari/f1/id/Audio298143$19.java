package com.solnorel.kenari.f1.id;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio298143$19 implements Runnable {  final Audio298143 audio;
  Audio298143$19(final Audio298143 this$0) {  this.audio=this$0;
}  

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


}
