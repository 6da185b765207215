package com.solnorel.kenari.f1.id;

/**
 * Fallback with no track info. It follows the same steps, but with artist, title, album and
 * comment all empty.
 */
final class Audio298143$18 implements Runnable {  final Audio298143 audio;
  final AudioItem item;
  Audio298143$18(final Audio298143 this$0, final AudioItem val$item) {  this.audio=this$0;
    this.item=val$item;
  }  

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio298143.trackInfoLookupFinished(audio);
    Audio298143.prepareTrackInfoDialog(audio);
    AudioItem instance = item;
    audio.itemTitle = instance.title;
    audio.trackArtist = "";
    audio.trackTitle = "";
    audio.trackAlbum = "";
    audio.trackComment = "";
    audio.itemDescription = item.description;
    Audio298143.updateTrackInfoText(audio);
    audio.trackInfoReady = true;
    
    audio.showDialog(2);
  }


}
