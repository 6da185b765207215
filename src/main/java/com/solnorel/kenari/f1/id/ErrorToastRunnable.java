/*
 * Closes the loading-info dialog on the given Audio298135, then shows a long toast saying track
 * info could not be fetched.
 */
package com.solnorel.kenari.f1.id;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    /**
     * Also serves as the toast's Context.
     */
    final Audio298135 audio;

    ErrorToastRunnable(Audio298135 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio298135.LOADING_INFO_DIALOG);
        // The dialog is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
