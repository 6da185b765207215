package com.solnorel.kenari.f1.id;

/**
 * Fills the owner's track fields from item and trackInfo, then swaps MEDIA_INFO_DIALOG for
 * TRACK_INFO_DIALOG, whose onPrepareDialog shows them.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio298139 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio298139 ownerRef, AudioItem audioItem) {
        owner = ownerRef;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio298139.MEDIA_INFO_DIALOG);
        // The finished lookup is dropped, so it is not saved with the instance state.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo yields empty artist, album and year, while the title and description
        // still come from item. The screen has no genre row; its year row shows the year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio298139.TRACK_INFO_DIALOG);
    }
}
