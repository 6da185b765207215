/*
 * Posted when a bundled asset cannot be opened, it swaps the loading dialog for the track-info
 * dialog with only the item's title and description. It clears the lookup and scroll offset first,
 * and sets showingTrackInfo before showDialog so onPrepareDialog fills a newly created dialog.
 */
package com.solnorel.kenari.f1.id;

final class Audio298133TrackInfoRunnable
  implements Runnable
{
  final Audio298133 audio;
  final AudioItem item;

  Audio298133TrackInfoRunnable(Audio298133 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description. Every other track field is set to
    // empty.
    this.audio.removeDialog(Audio298133.LOADING_INFO_DIALOG);
    Audio298133.resetTrackInfo(this.audio);
    Audio298133.refreshTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio298133.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio298133.TRACK_INFO_DIALOG);
  }
}
