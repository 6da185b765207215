package com.solnorel.kenari.f1.id;

import android.widget.Toast;

final class Audio298133$19
  implements Runnable
{
  final Audio298133 audio;

  Audio298133$19(Audio298133 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
