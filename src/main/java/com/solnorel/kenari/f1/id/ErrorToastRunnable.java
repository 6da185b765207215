package com.solnorel.kenari.f1.id;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio298135 audio;

    ErrorToastRunnable(Audio298135 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG. The dialog is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
