/*
 * Writes one registered cache table back to its app file on the worker thread and reports the
 * outcome by local broadcast. It finds the table through AudioCacheService.getMap, so registerMap
 * must have been called for that name first. An unregistered name ends in ERROR and no file is
 * touched.
 */
package com.dralano.quranrawaeia.manshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache table registered under FILENAME (AudioCacheService.registerMap) to the app file
 * of that name, then broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must run in the foreground. Its id differs
        // from the download notification's, so stopping this service leaves that one alone.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getMap(filename);
        // Starts as ERROR, so both an unregistered name and a failed write lead to the ERROR
        // broadcast.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.dralano.quranrawaeia.manshawi.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed back; the loader and the updater copy every incoming extra
        // instead.
        resultIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
