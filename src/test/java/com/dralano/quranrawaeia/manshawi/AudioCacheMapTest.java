/*
 * Runs AudioCacheMap under Robolectric with a real application Context, so save and load use real
 * app files and evictions delete real files in the cache folder.
 */
package com.dralano.quranrawaeia.manshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Same order as AudioCacheUpdater: flag first, then status.
     */
    private static void keepFile(AudioCacheMap map, String key) {
        map.setPersistent(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
    }

    @Test
    public void hasFileOnlyForAKeptItemWhateverItsStatus() {
        // setStatus on an unknown key creates it with persistent false, so DOWNLOADED alone gives
        // no file.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("key", CacheItem.CacheStatus.DOWNLOADED);
        assertFalse(map.hasFile("key"));
        map.setPersistent("key", true);
        assertTrue(map.hasFile("key"));
        map.setStatus("key", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.hasFile("key"));
        assertFalse(map.hasFile("missing"));
    }

    @Test
    public void mergeFromAddsMissingItemsAndFilesAndKeepsItsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        keepFile(map, "both");
        map.setProgress("both", 1);
        keepFile(other, "both");
        other.setProgress("both", 2);
        map.setStatus("file in other", CacheItem.CacheStatus.QUEUED);
        keepFile(other, "file in other");
        map.setProgressStatus("no file", 3, CacheItem.CacheStatus.ERROR);
        other.setStatus("no file", CacheItem.CacheStatus.READY);
        other.setStatus("only in other", CacheItem.CacheStatus.READY);

        // "both" is kept in both tables and keeps this map's progress 1. "file in other" has no
        // file here and is replaced. "no file" has a file in neither and keeps progress 3. "only
        // in other" is added.
        map.mergeFrom(other);

        assertEquals(1, map.getItem("both").progress);
        assertTrue(map.hasFile("file in other"));
        assertEquals(3, map.getItem("no file").progress);
        assertTrue(map.hasItem("only in other"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemIsDroppedWithItsFile() throws IOException {
        List<String> told = new ArrayList<>();
        // Capacity 2, so the third item forces the first eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> told.add(key + " " + deleted));
        File file = new File(map.getItemPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // "a" has a real file. "b" has none, yet its deletion is still reported true.
        map.setStatus("a", CacheItem.CacheStatus.READY);
        map.setStatus("b", CacheItem.CacheStatus.READY);
        // The access moves "a" to the most recent end, giving the order b, a.
        map.getItem("a");

        // "c" makes three items and evicts "b"; "d" then evicts "a" and deletes its file.
        map.setStatus("c", CacheItem.CacheStatus.READY);
        map.setStatus("d", CacheItem.CacheStatus.READY);

        assertEquals(Arrays.asList("b true", "a true"), told);
        assertFalse(file.exists());
        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("c"));
    }

    @Test
    public void theTableFileReadsBackWhatWasSaved() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // A key with slashes and a space checks both the path cleaning and that such a key
        // survives the tab-separated format.
        keepFile(map, "http://host/a b.mp3");
        map.setProgress("http://host/a b.mp3", 40);
        map.setTempPath("http://host/a b.mp3", map.createTempPath("http://host/a b.mp3"));
        map.setStatus("other", CacheItem.CacheStatus.ERROR);
        map.save(context, "table");

        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(context, "table");

        CacheItem item = loaded.getItem("http://host/a b.mp3");
        assertTrue(loaded.hasFile(item.key));
        assertEquals(map.getItemPath(item.key), item.path);
        assertEquals(map.getTempPath(item.key), item.tempPath);
        assertEquals(40, item.progress);
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getItem("other").status);
        assertFalse(loaded.getItem("other").persistent);

        // A two-field line must fail as a plain IOException, not as a missing file.
        try (OutputStream out = context.openFileOutput("damaged", Context.MODE_PRIVATE)) {
            out.write("key\tpath\n".getBytes("UTF-8"));
        }
        IOException damaged = assertThrows(IOException.class, () -> loaded.load(context, "damaged"));
        assertFalse(damaged instanceof FileNotFoundException);
        assertThrows(FileNotFoundException.class, () -> loaded.load(context, "missing"));
    }
}
