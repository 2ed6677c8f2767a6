/*
 * Callers change items only through setters, which create a missing item on demand with a path
 * derived from its key. Every put may evict the least recently used entry. The services move whole
 * tables between memory and app files with save and load, and mergeFrom combines a loaded table
 * with another.
 */
package com.dralano.quranrawaeia.manshawi;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache table: cache items by key, their files kept in the "audio" folder of
 * java.io.tmpdir, which Android sets to the app's cache folder.
 *
 * It holds at most capacity items. Past that, the least recently used item is dropped and its
 * file deleted, which deleteListener is told of. Every status change is told to statusListener.
 * The service, the saver, the loader and the updater use it from different threads, so every
 * access is synchronized.
 *
 * File format, shared by the saver, the loader and the updater: one line an item, its fields
 * separated by tabs: key, path, temp path, status, progress, persistent.
 */
public class AudioCacheMap {

    /** Told when an item is dropped: whether its file at path was deleted */
    public interface MapListener {
        /**
         * deleted is true when no file is left at path afterwards, including when none ever
         * existed.
         */
        void onDelete(String key, String path, boolean deleted);
    }

    /** A table that stands for no table */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read inside put by removeEldestEntry, so replacing it after construction takes effect at the
     * next eviction.
     */
    public MapListener deleteListener;
    /**
     * Called by setStatus outside the table's lock; null means no one is told.
     */
    public CacheStatusListener.StatusListener statusListener;

    /**
     * Fixed when the table is built; every generated item path lies in this folder.
     */
    private final String cacheDir = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, MapListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                // A file that was already missing counts as deleted, for example an item whose
                // download never finished.
                boolean deleted = file.delete() || !file.exists();
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    /**
     * containsKey is not an access, so asking does not protect an item from eviction.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** True when the key's file is kept: the persistent flag alone says so, whatever the status */
    public synchronized boolean hasFile(String key) {
        // items.get counts as an access and moves the item to the most recently used end.
        return isFile(items.get(key));
    }

    private static boolean isFile(CacheItem item) {
        return item != null && item.persistent;
    }

    /**
     * Counts as an access: the item moves to the most recently used end, which the eviction test
     * relies on.
     */
    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    /**
     * A listed key's lookup counts as an access. An unlisted key gets a generated path and nothing
     * is added.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        // the key's last path segment, made safe for a file name, after the key's hash
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDir, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /** The path that the key's file is downloaded to before it is moved to its item path */
    public String createTempPath(String key) {
        // Matches the toPath + ".tmp" that FileDownloader writes to when its TO_PATH is this item
        // path.
        return getItemPath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        // Creates the item if it is absent, like every setter that goes through item().
        item(key).tempPath = tempPath;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // An unlisted key reads as "", the same as a new CacheItem's default.
        return item != null ? item.tempPath : "";
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            // An unknown key is added with this status and a generated path; that put may evict
            // another item.
            item(key).status = status;
        }
        // told outside the lock, as the listener may call back into the table
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPersistent(String key, boolean persistent) {
        item(key).persistent = persistent;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before the listener is told, so a listener reading the item sees
        // both.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Takes over the other table's items for keys that this one lacks or has no file for */
    public void mergeFrom(AudioCacheMap other) {
        // The other table's values are copied under its lock, then merged under this lock alone.
        // The method never holds both locks, so two tables merging into each other cannot wait on
        // each other.
        CacheItem[] otherItems;
        synchronized (other) {
            otherItems = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized (this) {
            for (CacheItem item : otherItems) {
                // && binds tighter than ||: the other's item is taken when the key is absent here,
                // or when this item is not kept but the other's is. If both items are kept, or
                // neither is, this table's item stays.
                if (!items.containsKey(item.key) || !hasFile(item.key) && isFile(item)) {
                    // The same CacheItem object then sits in both tables, so later setters on
                    // either table change it for both.
                    items.put(item.key, item);
                }
            }
        }
    }

    /** Writes the table to the app file of that name */
    public synchronized void save(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            // Iterating values does not reorder an access-ordered map. Items are written least
            // recently used first, so load puts them back in that order.
            for (CacheItem item : items.values()) {
                // load accepts only lines that split into exactly six fields, so a field holding a
                // tab or line break would make the file unreadable.
                writer.write(item.key + "\t" + item.path + "\t" + item.tempPath + "\t" + item.status.name()
                        + "\t" + item.progress + "\t" + item.persistent + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Reads the items of a table that save wrote to the app file of that name into this one.
     * Throws FileNotFoundException when there is no such file.
     */
    public synchronized void load(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps empty fields. For example, "key\tpath\t\tREADY\t0\tfalse"
                // still gives six fields, with an empty temp path.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) {
                    throw new IOException("bad cache table line: " + line);
                }
                CacheItem item = new CacheItem(fields[0], fields[1]);
                item.tempPath = fields[2];
                try {
                    // NumberFormatException is a subclass of IllegalArgumentException, so one
                    // catch covers both an unknown status name and a bad number.
                    item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("bad cache table line: " + line, e);
                }
                // Anything other than "true", in any letter case, reads as false.
                item.persistent = Boolean.parseBoolean(fields[5]);
                // Adds to the items already here and replaces any with the same key. Lines read
                // before a bad line stay in the table.
                items.put(item.key, item);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Get-or-create helper for the setters, which hold the lock. The new item's path is generated
     * because the key is not listed yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, getItemPath(key));
            items.put(key, item);
        }
        return item;
    }
}
