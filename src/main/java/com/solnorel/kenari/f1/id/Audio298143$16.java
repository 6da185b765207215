package com.solnorel.kenari.f1.id;

/**
 * Receives stream metadata for one item.
 */
final class Audio298143$16 implements MetadataTask.AudioListener {  final Audio298143 audio;
  final AudioItem item;
  Audio298143$16(final Audio298143 this$0, final AudioItem val$item) {  this.audio=this$0;
    this.item=val$item;
  }  

  @Override
  public final void onResult(AudioResult data) {
    Audio298143.showTrackInfo(audio, item, data);
  }  

  @Override
  public final void onError(String message, int status) {
    // Only status codes -3 and -1 record the message. Other errors are ignored.
    if (status == -3 || status == -1) {
      audio.metadataError = message;
    }
  }


}
