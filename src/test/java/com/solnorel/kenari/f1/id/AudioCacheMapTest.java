/*
 * Checks that an AudioCacheMap with room for two entries evicts the oldest entry not marked
 * downloaded when a third key arrives. It also checks that the evicted entry's file is deleted
 * from the shared directory and that the listener gets that key with a true flag. Finally, once
 * every held entry is downloaded, a new key is still added and the map grows past two rather than
 * dropping one.
 */
package com.solnorel.kenari.f1.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void fullMapDropsTheOldestUnpinnedEntryAndDeletesItsFile() throws Exception {
        final File directory = RuntimeEnvironment.getApplication().getFilesDir();
        AudioCacheMap.setDirectory(directory.getAbsolutePath());
        final List<String> deleted = new ArrayList<>();
        // The listener stores each key joined to its success flag, so evicting b with a true flag
        // reads as "btrue".
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, isSuccess) -> deleted.add(key + isSuccess));
        final File file = new File(directory, "b.mp3");
        assertTrue(file.createNewFile());

        map.setDownloaded("a", true);
        map.setFileName("b", "b.mp3");
        map.setState("c", CacheItem.ItemState.QUEUED);

        // a was set first but is downloaded, so b is the oldest entry that can go when c makes
        // three.
        assertTrue(map.contains("a") && !map.contains("b") && map.contains("c"));
        assertFalse(file.exists());
        assertEquals("[btrue]", deleted.toString());

        // With every entry pinned, a new entry is still taken.
        map.setDownloaded("c", true);
        map.setState("d", CacheItem.ItemState.QUEUED);
        assertTrue(map.contains("a") && map.contains("c") && map.contains("d"));
    }
}
