/*
 * Posted when the loading dialog opens with no item to look up: removes that dialog and shows a
 * long toast saying the track info could not be got.
 */
package com.solnorel.kenari.f1.id;

import android.widget.Toast;

final class Audio298133ToastRunnable
  implements Runnable
{
  final Audio298133 audio;

  Audio298133ToastRunnable(Audio298133 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio298133.LOADING_INFO_DIALOG);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
