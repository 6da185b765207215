/*
 * Closes the loading dialog and progress on the given Audio298135 and opens its track-info dialog,
 * using only the item's title and uri.
 */
package com.solnorel.kenari.f1.id;

final class ResetRunnable implements Runnable {
    final Audio298135 audio;
    final AudioItem item;

    ResetRunnable(Audio298135 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio298135.LOADING_INFO_DIALOG);
        Audio298135.dismissProgress(audio);
        // This sets the same fields as TrackInfoCallback does with null info.
        Audio298135.resetTrackState(audio);
        // Only the title and path come from the item; artist, album, year and comment are set to
        // empty strings rather than left null.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.uri;
        Audio298135.refreshDisplay(audio);
        audio.trackInfoReady = true;
        audio.showDialog(Audio298135.TRACK_INFO_DIALOG);
    }
}
