package com.solnorel.kenari.f1.id;

import android.widget.Toast;

/**
 * Removes MEDIA_INFO_DIALOG and shows a long toast. The track fields stay unchanged.
 */
final class TrackInfoFailureTask implements Runnable {
    final Audio298139 owner;

    TrackInfoFailureTask(Audio298139 ownerRef) {
        owner = ownerRef;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio298139.MEDIA_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
