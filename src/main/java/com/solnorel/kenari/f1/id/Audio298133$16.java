package com.solnorel.kenari.f1.id;

final class Audio298133$16
  implements MetadataTask.AudioListener
{
  final Audio298133 audio;
  final AudioItem item;

  Audio298133$16(Audio298133 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    Audio298133.showTrackInfo(this.audio, this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // The HTML is kept only for codes -3 and -1. Any other code leaves lastErrorHtml unchanged.
    if ((code == -3) || (code == -1))
      this.audio.lastErrorHtml = html;
  }
}
