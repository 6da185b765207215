/*
 * For one AudioItem, closes the loading dialog and progress, fills the track-info fields from the
 * item and the received TrackInfo, refreshes the display and opens the track-info dialog.
 */
package com.solnorel.kenari.f1.id;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio298135 audio;
    final AudioItem item;

    TrackInfoCallback(Audio298135 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio298135.LOADING_INFO_DIALOG);
        Audio298135.dismissProgress(audio);
        Audio298135.resetTrackState(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo falls back to empty strings, so the dialog still opens with the item's
        // title and path.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.uri;
        Audio298135.refreshDisplay(audio);
        // trackInfoReady is set only after the display refresh.
        audio.trackInfoReady = true;
        audio.showDialog(Audio298135.TRACK_INFO_DIALOG);
    }
}
