/*
 * Fallback Runnable used when no track info is available: it closes the loading dialog, marks the
 * lookup finished, fills in the item title and description with empty track fields, and shows the
 * track-info dialog. Unlike the listener, it prepares the dialog before these fields are set.
 */
package com.solnorel.kenari.f1.id;

final class Audio298143TrackInfoRunnable implements Runnable {
  final Audio298143 audio;
  final AudioItem item;

  Audio298143TrackInfoRunnable(final Audio298143 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio298143.LOADING_INFO_DIALOG);
    Audio298143.trackInfoLookupFinished(audio);
    Audio298143.prepareTrackInfoDialog(audio);
    audio.itemTitle = item.title;
    audio.trackArtist = "";
    audio.trackTitle = "";
    audio.trackAlbum = "";
    audio.trackComment = "";
    audio.itemDescription = item.description;
    Audio298143.updateTrackInfoText(audio);
    audio.trackInfoReady = true;
    
    audio.showDialog(Audio298143.TRACK_INFO_DIALOG);
  }


}
