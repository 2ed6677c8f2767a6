/*
 * Runs on the IntentService worker thread, one intent at a time: it builds a table sized by
 * AudioCacheService.getMaxCacheSize, fills it from the named app file, and hands it to
 * AudioCacheService.registerMap only when that read succeeds. The outcome becomes the last segment
 * of the broadcast action. All incoming extras ride along, so the receiver can match the reply to
 * its request.
 */
package com.dralano.quranrawaeia.manshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache table from the app file FILENAME and registers it under that name
 * (AudioCacheService.registerMap), then broadcasts AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR with the incoming FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
        String result;
        try {
            // No delete listener is set here. Reading more lines than the capacity still drops the
            // least recently used items and deletes their files.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            cacheMap.load(this, filename);
            AudioCacheService.registerMap(filename, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every incoming extra, so FILENAME and MERGE_AND_DELETE come back unchanged.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
