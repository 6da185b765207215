/*
 * Checks that a Playlist built from the bundled resource arrays wraps at both ends and, in shuffle
 * mode, visits every track once before returning to where it started.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the screens' next, previous and shuffle buttons rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the playlist from four parallel resource arrays (files, titles, descriptions, types)
     * under a fixed playlist id; the tests below expect it to hold four tracks.
     */
    private Playlist bundled() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Audio298123/playlist_1";
        return expander.fromResources(context, R.array.Audio298123_track_files,
                R.array.Audio298123_track_titles, R.array.Audio298123_track_descriptions,
                R.array.Audio298123_track_types).build();
    }

    @Test
    public void nextAndPreviousWrapAndFollowTheShuffledOrder() {
        final Playlist playlist = bundled();
        // From index 0, previous wraps round to the last index, 3, and next from there wraps back
        // to 0.
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final Set<Integer> visited = new HashSet<>();
        // Four manual steps from index 2 must land on four different indices and end on 2, so the
        // shuffled order is one cycle through all tracks.
        for (int i = 0; i < 4; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(4, visited.size());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        final int second = playlist.getCurrentIndex();
        // previous undoes the step just taken, going back to 2 from whichever track the shuffled
        // order put next.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(second != 2);
    }
}
