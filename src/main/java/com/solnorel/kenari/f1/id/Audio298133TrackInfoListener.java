/*
 * Fills the track-info fields of an Audio298133 when track info arrives for an AudioItem, then
 * swaps the loading dialog for the track-info dialog.
 */
package com.solnorel.kenari.f1.id;

final class Audio298133TrackInfoListener
  implements TrackInfoListener
{
  final Audio298133 audio;
  final AudioItem item;

  Audio298133TrackInfoListener(Audio298133 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio298133.LOADING_INFO_DIALOG);
    Audio298133.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Null track info blanks the artist, album and year so the previous track's values never
      // show, while title and description come from the item.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio298133.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio298133.refreshTrackInfo(this.audio);
    this.audio.showDialog(Audio298133.TRACK_INFO_DIALOG);
  }
}
