/*
 * A plain mutable record with public fields, guarded by the lock of the AudioCacheMap that holds
 * it.
 */
package com.dralano.quranrawaeia.manshawi;

/**
 * One entry of the audio cache table: the key (the file's URI), where its file is kept, where it
 * is being downloaded to, and its download state.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key;
    public String path;
    /**
     * The same "" that AudioCacheMap.getTempPath returns for an unlisted key.
     */
    public String tempPath = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /**
     * AudioCacheMap.hasFile reads only this flag.
     */
    public boolean persistent;

    public CacheItem(String key, String path) {
        this.key = key;
        this.path = path;
    }

    /** An item with no key and no file */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
