/*
 * Launches Audio298122 through an Audio298122Rig and prints its title, the rig's row strings, the
 * now-playing text, the seek bar's times and the visible controls to standard output. The rig is
 * closed in a finally block, so close runs even when a lookup or a cast throws.
 */
package com.solnorel.kenari.f1.id;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen, Audio298122, and prints what it shows: its title, its list
 * rows and its controls. Run it with {@code mvn -B -q test -Dtest=LaunchExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void startsTheApp() throws Exception {
        final Audio298122Rig rig = new Audio298122Rig();
        try {
            final Audio298122 screen = rig.launch();
            System.out.println("Title: " + screen.getTitle());
            System.out.println("Rows:");
            for (final String row : rig.rows()) {
                System.out.println("  " + row);
            }
            System.out.println("Now playing: " + rig.text(R.id.track_title));
            final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // The line reads as current time "of" total time, with " (off)" appended only when the
            // seek bar is disabled.
            System.out.println("Seek bar: " + rig.text(R.id.time_current) + " of "
                    + rig.text(R.id.time_total) + (seekBar.isEnabled() ? "" : " (off)"));
            final StringBuilder buttons = new StringBuilder("Controls:");
            // The controls are the siblings of the play button, found as its parent's children, so
            // a control under any other parent is not listed.
            final ViewGroup row = (ViewGroup) screen.findViewById(R.id.play).getParent();
            for (int i = 0; i < row.getChildCount(); i++) {
                final View button = row.getChildAt(i);
                // Hidden and gone children are skipped, and each visible one adds its content
                // description in brackets; a child described as Play adds " [Play]".
                if (button.getVisibility() == View.VISIBLE) {
                    buttons.append(" [").append(button.getContentDescription()).append(']');
                }
            }
            System.out.println(buttons);
        } finally {
            rig.close();
        }
    }
}
