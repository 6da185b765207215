package com.solnorel.kenari.f1.id;

/**
 * Fills in the track fields for the item from the stream info, then shows dialog 2.
 */
final class Audio298143$17 implements TrackInfoListener {  final Audio298143 audio;
  final AudioItem item;
  Audio298143$17(final Audio298143 this$0, final AudioItem val$item) {  this.audio=this$0;
    this.item=val$item;
  }  

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    
    Audio298143.trackInfoLookupFinished(audio);
    AudioItem mItem = item;
    audio.itemTitle = mItem.title;
    TrackInfo streamTrack = trackInfo;
    // With no info, artist, title and album are set to empty strings so values from an earlier
    // item do not remain.
    if (streamTrack != null) {
      audio.trackArtist = streamTrack.artist;
      audio.trackTitle = streamTrack.title;
      audio.trackAlbum = streamTrack.album;
      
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
    audio.showDialog(2);
  }


}
