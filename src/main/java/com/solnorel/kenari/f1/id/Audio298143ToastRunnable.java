/*
 * Runnable that closes the loading-info dialog on the given Audio298143 and shows a long toast
 * saying track info could not be fetched.
 */
package com.solnorel.kenari.f1.id;

import android.widget.Toast;

final class Audio298143ToastRunnable implements Runnable {
  final Audio298143 audio;

  Audio298143ToastRunnable(final Audio298143 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio298143.LOADING_INFO_DIALOG);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


}
