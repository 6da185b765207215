/*
 * Passes a stream status result, with the audio and item captured at construction, to
 * Audio298143.showTrackInfo, and on a failed read keeps the failing address in the audio's
 * lastBadHtml.
 */
package com.solnorel.kenari.f1.id;

final class Audio298143MetadataListener implements MetadataTask.AudioListener {
  final Audio298143 audio;
  final AudioItem item;

  Audio298143MetadataListener(final Audio298143 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult data) {
    // Both fields are final and set only in the constructor, so each result is shown for the item
    // this listener was made for.
    Audio298143.showTrackInfo(audio, item, data);
  }  

  @Override
  public final void onError(String uri, int status) {
    // Only these two status codes record the address. Other errors are ignored.
    if (status == MetadataTask.ERROR_NO_STATUS || status == MetadataTask.ERROR_READ) {
      audio.lastBadHtml = uri;
    }
  }


}
