package com.solnorel.kenari.f1.id;

final class Audio298133MetadataListener
  implements MetadataTask.AudioListener
{
  final Audio298133 audio;
  final AudioItem item;

  Audio298133MetadataListener(Audio298133 audio, AudioItem item)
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
  public final void onError(String uri, int code)
  {
    // The address is kept only for these two codes. Any other code leaves lastBadHtml unchanged.
    if ((code == MetadataTask.ERROR_NO_STATUS) || (code == MetadataTask.ERROR_READ))
      this.audio.lastBadHtml = uri;
  }
}
