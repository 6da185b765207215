/*
 * Callback that applies a track-info lookup result for one AudioItem to Audio298143. It closes the
 * loading dialog and marks the lookup finished. It then copies the item title and description,
 * plus artist, title and album from the result, using empty strings when the result is null.
 * Finally it clears the comment, refreshes the text, sets trackInfoReady, and prepares and shows
 * the track-info dialog.
 */
package com.solnorel.kenari.f1.id;

final class Audio298143TrackInfoListener implements TrackInfoListener {
  final Audio298143 audio;
  final AudioItem item;

  Audio298143TrackInfoListener(final Audio298143 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(Audio298143.LOADING_INFO_DIALOG);
    
    Audio298143.trackInfoLookupFinished(audio);
    audio.itemTitle = item.title;
    if (trackInfo != null) {
      audio.trackArtist = trackInfo.artist;
      audio.trackTitle = trackInfo.title;
      audio.trackAlbum = trackInfo.album;
      
    } else {
      audio.trackArtist = "";
      audio.trackTitle = "";
      audio.trackAlbum = "";
    }
    
    audio.trackComment = "";
    
    audio.itemDescription = item.description;
    Audio298143.updateTrackInfoText(audio);
    audio.trackInfoReady = true;
    
    Audio298143.prepareTrackInfoDialog(audio);
    audio.showDialog(Audio298143.TRACK_INFO_DIALOG);
  }


}
