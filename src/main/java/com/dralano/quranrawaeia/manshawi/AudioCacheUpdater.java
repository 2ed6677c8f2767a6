/*
 * Runs on the worker thread after a download completes. It marks one key kept and DOWNLOADED,
 * either in the table registered under the file name or in a copy read from that file. It then
 * writes the whole table back and reports by local broadcast. Because it runs in the foreground,
 * the save can finish while the app is in the background.
 */
package com.dralano.quranrawaeia.manshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * action SET_DOWNLOADED: records KEY as downloaded and kept in the cache table of
 * AUDIO_CACHE_FILENAME, the one in memory if it is registered, else its file, and saves that table
 * to its file. Then it broadcasts AudioCacheUpdater.broadcast.SAVED, or ERROR, with the incoming
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must run in the foreground.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.AUDIO_CACHE_FILENAME");
        // Both extras are used unchecked; the key is the cache table key.
        String key = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getMap(filename);
            // Without a registered table, the change goes into a fresh copy loaded from the file,
            // and only the saved file carries it.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                try {
                    cacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // the table was never saved: it starts with this item
                }
            }
            // persistent is set before the status, so a registered table's statusListener, told
            // inside setStatus, already sees hasFile true for the key.
            cacheMap.setPersistent(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Writes every item of the table. A damaged table file makes load throw first, so
            // nothing is saved and ERROR is sent.
            cacheMap.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("com.dralano.quranrawaeia.manshawi.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every incoming extra back, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT reach the
        // receiver.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
