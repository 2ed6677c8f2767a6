/*
 * Keeps an in-memory cache table (AudioCacheMap) that maps download keys to local audio files, and
 * runs downloads, table saves and table loads through the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Results come back as local broadcasts to four
 * inner receivers, which update item status and re-broadcast AudioCache events for the UI. Tables
 * are exchanged with the saver and loader through a static registry keyed by file name;
 * savingFilename and loadingFilename allow one save and one load per name at a time, and
 * queuedLoadFilename holds a load until the running save ends. Each queued download raises
 * activeDownloads and is listed in pendingDownloads; when the matching result brings the count to
 * zero, changed data is saved and the foreground notification is removed. Whether a save is needed
 * is decided by comparing lastChangeTime with lastSaveTime.
 */
package com.dralano.quranrawaeia.manshawi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*************************************************************************************************************************
 *
 * Cache service for downloaded audio files. Keeps downloaded files associated to their key names.
 *
 * Supported intents:
 *
 * Start service:
 * case ACTION_START:
 *
 * Start up the caching service
 *
 *
 * case ACTION_SAVE_CACHE:
 *
 * Saves cache table to file
 *
 * @param extra FILENAME: optional filename to save to, defaults to current
 * @param extra ONLY_IF_CHANGED: true to save only if there have been changes
 *
 *
 * case ACTION_LOAD_CACHE:
 *
 * Loads cache table from file
 *
 * @param extra FILENAME: filename to load from, defaults to current
 *
 *
 * case ACTION_SET_ITEM:
 *
 * Accepted, no action is taken
 *
 *
 * case ACTION_DOWNLOAD:
 *
 * Downloads FROM_URI into the cache directory, sets cache table entry upon completion
 *
 * @param extra FROM_URI: the key to be downloaded
 * @param extra OVERWRITE: true to overwrite a previous file for this key, if it exists
 * @param extra AUTOPLAY: true to send AUTOPLAY_INTENT once the file is downloaded
 * @param extra AUTOPLAY_INTENT: the PendingIntent to send
 *
 *
 * case ACTION_DELETE:
 *
 * Deletes the cached file of FROM_URI and clears its persistent flag in the internal cache table
 *
 * @param extra FROM_URI: the key to be deleted
 *
 *************************************************************************************************************************/

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Handles the loader's results. LOADED either names the current file, which is swapped in
     * through switchToFile, or, with MERGE_AND_DELETE, names an older copy under another name;
     * that copy becomes the base of the current table and its file is then deleted. CANCELLED,
     * FILE_NOT_FOUND and ERROR go onward only when they name the load in progress, and each then
     * clears loadingFilename.
     */
    public  class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loaded cache file into memory.
                // Either it is the current cache file, or another cache file that needs merging into the current one.
                String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
                // Broadcasts without a name are dropped, because every branch below compares or
                // looks the table up by name.
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks the loaded file as an older copy to fold into the
                    // current table rather than the current table itself.
                    boolean isOldCopy = intent.getBooleanExtra("com.dralano.quranrawaeia.manshawi.extra.MERGE_AND_DELETE", false);
                    if (isOldCopy) {
                        boolean notifyLoaded = false;
                        // if filename refers to the current cache, ignore it, otherwise
                        // take over the loaded cache map and merge the current one into it
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded copy is looked up in the static registry under its own
                            // name. If nothing is registered there, nothing changes and no LOADED
                            // broadcast is sent.
                            AudioCacheMap otherCopyCacheMap = getMap(filename);
                            if (otherCopyCacheMap != null) {
                                // The adopted table gets this service's listeners, so its
                                // deletions and status changes produce this service's broadcasts.
                                otherCopyCacheMap.deleteListener = deleteListener;
                                otherCopyCacheMap.statusListener = itemStatusListener;
                                // Entries of the table in use are merged into the loaded copy. The
                                // identity check stops a table from being merged into itself, and
                                // the null check covers a service whose table was cleared.
                                if (otherCopyCacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    otherCopyCacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                // The merged copy becomes the live table and is registered under
                                // currentFilename, so a later save of the current name writes the
                                // merged content.
                                AudioCacheService.this.cacheMap = otherCopyCacheMap;
                                registerMap(currentFilename, AudioCacheService.this.cacheMap);
                                // Create a FileDeleteTask to delete the old copy of this file.
                                File file = getFileStreamPath(filename);
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is ignored.
                                        }
                                    });
                                    deleteTask.execute(file.getAbsolutePath());
                                }
                                // The old name is flagged with the same notfound_ preference used
                                // for missing files. Its registry entry is then removed, so the
                                // merged table is reachable only under the current name.
                                markNotFound(AudioCacheService.this, filename);
                                // delete cache map
                                if (filename != null && filename.length() > 0 && audioMaps != null) {
                                    audioMaps.remove(filename);
                                }
                                notifyLoaded = true;
                            }
                        }
                        // lastChangeTime is stamped so hasPendingChanges turns true and the merged
                        // table is written at the next saveIfChanged.
                        if (notifyLoaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        // This cache belongs to the current file and we need to swap it in
                        switchToFile(filename, true);
                        // switchToFile has just adopted the map registered under this name,
                        // merging in the entries of the table that was live. A queued load for the
                        // same name is therefore already done and is cleared.
                        if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                            AudioCacheService.this.queuedLoadFilename = "";
                        }
                        // The merge counts as an unsaved change, so the table is written back at
                        // the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // startLoadService refuses a name equal to loadingFilename, so this clear
                        // is what allows a later load of the same file.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
                // Only the load in progress is reported. A late cancellation for another name
                // changes nothing.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found
                String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
                // For an older copy a missing file is only remembered as notfound_<name>, with no
                // error broadcast. For the load in progress, a generic error is broadcast and
                // loadingFilename is cleared.
                boolean isOldCopy = intent.getBooleanExtra("com.dralano.quranrawaeia.manshawi.extra.MERGE_AND_DELETE", false);
                if (isOldCopy) {
                    // mark filename as "not found"
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // ERROR
                String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
                // Errors while reading an older copy are not reported. Only a failure of the load
                // in progress clears loadingFilename and is broadcast.
                boolean isOldCopy = intent.getBooleanExtra("com.dralano.quranrawaeia.manshawi.extra.MERGE_AND_DELETE", false);
                if (!isOldCopy && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes a save started by startSaveService. Each outcome that names the save in progress is
     * broadcast onward and clears savingFilename, so a new save of that name may start. Any load
     * waiting in queuedLoadFilename is then started. Only SAVED advances lastSaveTime.
     */
    public  class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralano.quranrawaeia.manshawi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // saved to file
                String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is updated only when the reported name matches the save in
                    // progress. hasPendingChanges compares against it. It takes the time the save
                    // started, so changes made while the save ran are still pending.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    // broadcast for UI updates
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME", filename);
                    // The SAVED broadcast goes through the process-local broadcast manager, so
                    // only receivers registered in this app see it.
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // startSaveService refuses a name equal to savingFilename, so this clear lets
                    // the same file be saved again.
                    AudioCacheService.this.savingFilename = "";

                    // startLoadService already clears the queued name when it starts that load.
                    // The extra clear here matters when the load was refused because the same name
                    // is already loading.
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        startLoadService(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename="";
                    }
                }
            } else if ("com.dralano.quranrawaeia.manshawi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
                // A cancelled save leaves lastSaveTime alone, so the changes stay pending and the
                // next saveIfChanged tries again.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        startLoadService(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename="";
                    }
                }
            } else if ("com.dralano.quranrawaeia.manshawi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // ERROR
                String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so hasPendingChanges stays
                // true. The queued load still starts so it does not wait forever on the failed
                // save.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        startLoadService(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename="";
                    }
                }
            }
        }
    }

    /* FileDownloaderReceiver
     *
     * Updates cache
     * Broadcasts download status
     * Posts download progress notifications
     *
     */
    public  class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every downloader broadcast carries AUDIO_CACHE_FILENAME, the table that was current when
         * the download was queued. Events are applied to the live table when that name is still
         * current or when the live table already has the key. Finished downloads for any other
         * table are passed on to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while table "a" was current reports "a". If the service
            // has since switched to "b", thisCache is false and only a matching key in "b" lets
            // the event touch the live table.
            boolean thisCache = filename != null && filename.equals(currentFilename);

            if ("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING
                String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI");
                // The key is added to pendingDownloads again here. Because pendingDownloads is a
                // set, a key already added by download() is kept only once.
                if (fromUri != null && fromUri.length()>0 && (thisCache || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH");
                    cacheMap.setStatus(fromUri,CacheItem.CacheStatus.DOWNLOADING);
                    markDownloading(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }

            } else if ("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // downloaded new cache value, check cache
                String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (thisCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH");
                        // The persistent flag is set before the DOWNLOADED status so that both
                        // describe the finished file.
                        cacheMap.setPersistent(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay is honoured only after the table entry is updated. A cancelled
                        // PendingIntent is ignored and the download still counts as finished.
                        if (intent.getBooleanExtra("com.dralano.quranrawaeia.manshawi.extra.AUTOPLAY", false)) {
                            // cache supports requesting PendingIntent completion notification
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dralano.quranrawaeia.manshawi.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore and finish
                                }
                            }
                        }


                        // Pending status is read before the key is removed, because
                        // isDownloadPending is false afterwards. Each showForegroundNotification
                        // call raised activeDownloads by one, and this decrement is its match.
                        boolean hasForegroundNotification = thisCache || isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty. isDownloadPending treats null as
                                // empty, and markDownloading creates a new set on demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (hasForegroundNotification) {
                            // Example: two queued downloads give activeDownloads 2. The first
                            // result brings it to 1 and the foreground notification stays. The
                            // second brings it to 0, so changed data is saved and
                            // stopForeground(true) also removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // must be 0 but just in case
                                activeDownloads = 0;
                                // save data and stop foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }

                // This runs even when the key was also found in the live table above. A download
                // for another table is always handed to the updater when name, key and path are
                // all present.
                if (!thisCache) {
                    // Not for the current cache table: let the updater record it in the table it belongs to.
                    String toPath = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty()) {
                        if (fromUri != null && !fromUri.isEmpty()) {
                            if (toPath != null && !toPath.isEmpty()) {
                                // The downloader's extras are copied first, so the three explicit
                                // extras that follow replace any of the same name.
                                // ContextCompat.startForegroundService uses the foreground start
                                // on Android O and later.
                                Intent updIntent = new Intent("com.dralano.quranrawaeia.manshawi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // copy incoming extras (this means AUTOPLAY parameters if any are passed along!)
                                    updIntent.putExtras(intent.getExtras());
                                }
                                updIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.AUDIO_CACHE_FILENAME", filename);
                                updIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.KEY", fromUri);
                                updIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                            }
                        }
                    }
                }
            } else if ("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // progress report
                String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI");
                // Progress only updates the shared notification. The item status in the table is
                // not changed here.
                if (fromUri != null && fromUri.length()>0 && (thisCache || cacheMap.hasItem(fromUri))) {
                    // update only if file from this cache, or if the cache table has an item for it
                    long progressSize = intent.getLongExtra("com.dralano.quranrawaeia.manshawi.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.dralano.quranrawaeia.manshawi.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH");
                    String filenameOnly = "";
                    if (toPath != null) {
                        // Example: "/data/cache/12.mp3" gives "12.mp3". The backslash is tried
                        // only when there is no '/', and a path with neither separator is shown
                        // whole.
                        int sep = toPath.lastIndexOf('/');
                        if (sep < 0) {
                            sep = toPath.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            filenameOnly = toPath.substring(sep + 1);
                        } else {
                            filenameOnly = toPath;
                        }
                    }
                    // Both sizes default to 0 when absent and are narrowed to int for setProgress.
                    // The builder is shared, so the new text replaces the previous one. Notifying
                    // with the foreground id updates that same notification.
                    Notification notification = getNotificationBuilder().setContentText(filenameOnly).setProgress((int) totalSize, (int) progressSize, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0 && (thisCache || cacheMap.hasItem(fromUri))) {
                    // A cancellation is settled like a finished download, with the same foreground
                    // accounting and save, but the persistent flag is left unchanged and no
                    // DOWNLOADED broadcast is sent.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    boolean hasForegroundNotification = thisCache || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasForegroundNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // must be 0 but just in case
                            activeDownloads = 0;
                            // save data and stop foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0 && (thisCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A message from the downloader is broadcast together with the key. Without
                    // one, the generic error with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorForFile(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // The accounting matches the DOWNLOADED and CANCELLED branches, so a failed
                    // download also releases its share of activeDownloads.
                    boolean hasForegroundNotification = thisCache || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasForegroundNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // must be 0 but just in case
                            activeDownloads = 0;
                            // save data and stop foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Settles downloads that were handed to AudioCacheUpdater for another table. Here no table
     * entry is checked. activeDownloads drops only while the key is still in pendingDownloads, so
     * a key already settled by FileDownloaderReceiver is not counted twice.
     */
    public  class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralano.quranrawaeia.manshawi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.KEY");
                if (fromUri != null && fromUri.length()>0) {
                    String toPath = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.PATH");
                    // Check for auto-play
                    if (intent.getBooleanExtra("com.dralano.quranrawaeia.manshawi.extra.AUTOPLAY", false)) {
                        // cache supports requesting PendingIntent completion notification
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dralano.quranrawaeia.manshawi.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore and finish
                            }
                        }
                    }

                    // If the key is not pending, only the DOWNLOADED broadcast is sent and the
                    // foreground count is left alone.
                    boolean hasForegroundNotification = isDownloadPending(fromUri);
                    if (hasForegroundNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The pending entry is removed before the broadcast and decrement, the
                        // same order the downloader receiver uses.
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // must be 0 but just in case
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.dralano.quranrawaeia.manshawi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.KEY");
                if (fromUri != null && fromUri.length()>0) {
                    // A cancelled update only settles the foreground accounting. No broadcast is
                    // sent to the UI.
                    boolean hasForegroundNotification = isDownloadPending(fromUri);
                    if (hasForegroundNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // must be 0 but just in case
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dralano.quranrawaeia.manshawi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.KEY");
                if (fromUri != null && fromUri.length()>0) {
                    // A failed update is settled the same way as a cancelled one: the count drops
                    // if the key was pending, and no error is broadcast.
                    boolean hasForegroundNotification = isDownloadPending(fromUri);
                    if (hasForegroundNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // must be 0 but just in case
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /** The current file name for the cache */
    private String currentFilename = "";
    /** The name of the file being saved at the moment */
    private String savingFilename;
    /** The name of the file being loaded at the moment */
    private String loadingFilename;
    /** The next file name to load when cache saving is done */
    private String queuedLoadFilename = "";
    /** The time the current cache map was last modified */
    private long lastChangeTime;
    /** The time the current cache map was last saved */
    private long lastSaveTime;
    /** The time the save in progress was started */
    private long savingTime;
    /** Saver service action receiver */
    private AudioCacheSaverReceiver saverReceiver;
    /** Loader service action receiver */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Cache entry updater */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /** The file downloader action receiver */
    private FileDownloaderReceiver downloaderReceiver;
    /** The currently active downloads for the cache */
    private Set<String> pendingDownloads;
    /** The number of active download jobs for background service status management */
    private int activeDownloads;
    /** Notification manager for download progress */
    private NotificationManager notificationManager;
    /** Notification builder for downlod progress */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * This fixed capacity is passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /** Local broadcast manager */
    LocalBroadcastManager localBroadcastManager;

    /** mapping with names of audio file caches in memory */
    private static Map<String, AudioCacheMap> audioMaps;

    /**
     * The registry is static, so tables outlive a single service instance and the saver and loader
     * can reach them by name. A null map removes the entry. An empty or null name is ignored,
     * because ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioMaps == null) {
                audioMaps = new ConcurrentHashMap<>();
            }
            if (audioMaps != null) {
                if (cacheMap != null) {
                    audioMaps.put(filename, cacheMap);
                } else {
                    audioMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or an unknown name, and also before the first registerMap
     * call has created the registry.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && audioMaps != null) {
            return audioMaps.get(filename);
        }
        return null;
    }

    /** DeleteListener object for cache table items */
    private AudioCacheMap.MapListener deleteListener = new AudioCacheMap.MapListener() {
        // A failed delete is reported through the same error broadcast as other failures, with the
        // path put into the unable_to_delete_file text.
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorForFile(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** The internal copy of the cache table based on file name */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * The audio_cache channel must exist before getNotificationBuilder posts on that id on Android
     * O and later. The field initializer has already made cacheMap, so a new one is made only if
     * it is null or AudioCacheMap.EMPTY.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
        // download progress stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel for Android O and above. Silent channel id "audio_cache".
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        // Set up cacheMap status listener to auto-update status on listener notifications
        cacheMap.statusListener = itemStatusListener;

        // Set up downloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered only when its field is null. Every filter includes
            // CATEGORY_DEFAULT, which all the broadcasts it listens for also carry.
            IntentFilter intentFilter = new IntentFilter("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Set up save service complete receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dralano.quranrawaeia.manshawi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFilename starts empty, so no save counts as running.
                savingFilename = "";
            }
        }
        // Set up load service complete receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFilename starts empty, so the first startLoadService call is accepted.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Set up updater service complete receiver
            IntentFilter intentFilter = new IntentFilter("com.dralano.quranrawaeia.manshawi.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dralano.quranrawaeia.manshawi.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The binder wraps this instance, so bound clients call the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // provide access to service object
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each call raises activeDownloads. startForeground with the same id replaces the notification
     * already shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Nothing is saved unless lastChangeTime is newer than the last confirmed save.
     * startSaveService also does nothing for an empty currentFilename or for a name that is
     * already saving.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // save to same file name as cache map contents
            startSaveService(currentFilename, cacheMap);
        }
    }

    /** Starts saving the current cache table to the given file */
    final void saveCache(String filename) {
        // Unlike saveIfChanged, there is no change check here. The caller decides whether to save.
        startSaveService(filename, cacheMap);
    }

    private void startSaveService(String fileName, AudioCacheMap cacheMap) {
        // A second save of the same name is refused while one is running. A save of a different
        // name replaces savingFilename, so the earlier save's result no longer matches and is
        // ignored by the saver receiver.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the table is put into the static
            // registry under that name first.
            AudioCacheService.registerMap(fileName, cacheMap);
            saveIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME", fileName);
            savingFilename = fileName;
            // savingTime becomes lastSaveTime when SAVED arrives, so changes made while the save
            // runs stay pending.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /** Starts loading the cache table from the given file */
    final void startLoadService(String filename) {
        // Loads start as a normal service, not a foreground one. A load for a name that is already
        // loading is refused.
        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME", filename);
            AudioCacheService.this.loadingFilename = filename;
            startService(loadIntent);
            // reset queued filename (either it was empty or it was this one)
            if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                AudioCacheService.this.queuedLoadFilename = "";
            }
        }
    }

    /**
     * currentFilename changes first, so download events for the new name count as thisCache at
     * once. If no map is registered, an empty table is registered and its load is started. When
     * that load reports LOADED, the receiver calls this again with mergeAndDelete true and adopts
     * the registered map, merging in the live table.
     */
    final void switchToFile(String filename, boolean mergeAndDelete) {
        AudioCacheService.this.currentFilename = filename;
        AudioCacheMap cacheMap = getMap(filename);
        if (cacheMap == null) {
            // empty or missing cache - start a new one (it is empty at the start) and request its load
            this.cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            this.cacheMap.statusListener = itemStatusListener;
            registerMap(filename, this.cacheMap);
            startLoadService(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = itemStatusListener;
            // A merge runs only when asked for and only between two distinct tables.
            if (mergeAndDelete && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
    }

    /**
     * Strict comparison: a change stamped at 1000 with lastSaveTime 1000 counts as saved, and 1001
     * counts as pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // keep track of downloads in progress
    private void markDownloading(String fromUri) {
        // The set is created lazily because the receivers set it to null when it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isDownloadPending(String fromUri) {
        // Null-safe for both the set and the key, so settled or unknown keys simply report false.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /* enqueueDownload()
    *
    * Starts downloading the file for the given key, without overwriting and without autoplay
    */
    public final boolean enqueueDownload(String fromUri)  {
        // Queues the key without overwrite, autoplay or an autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * The builder is built once and shared by the foreground and progress notifications. Callers
     * set the content text on every use. setOnlyAlertOnce stops repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already cached, or newly queued. Returns false
     * when there is no table, no key or no network. The pending check comes first so a repeat
     * request cannot raise activeDownloads a second time.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)  {

        // If the from file is already in the downloading list, return true.
        if (isDownloadPending(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            // no cache table or no key, so we cannot perform any operation
            return false;
        }

        // An entry whose file has gone from storage falls through and is downloaded again.
        if (!overwrite && cacheMap.hasFile(fromUri)) {
            String toPath = cacheMap.getItemPath(fromUri);
            if (new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
            // else download it again
        }

        // Without a network no foreground notification is started, so activeDownloads is left
        // unchanged.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        // Run as foreground service when downloading audio. Only a queued download is matched by
        // a decrement in a receiver, so the returns above leave the count alone.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The foreground notification starts before the downloader service, and each path of the
        // receivers lowers the count again.
        showForegroundNotification(notification);

        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // make sure destination folder exists
        File cacheDir = new File(cacheMap.getCacheDir());
        // mkdirs does nothing when the folder already exists, so calling it on every download is
        // harmless.
        cacheDir.mkdirs();

        // The temp path is stored in the table entry. The downloader is given the item's final
        // path as TO_PATH.
        String toTempPath = cacheMap.createTempPath(fromUri);
        cacheMap.setTempPath(fromUri,toTempPath);

        // Start the downloader service for fromUri
        Intent queueintent = new Intent(this, FileDownloader.class);
        queueintent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI", fromUri);
        queueintent.putExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH", cacheMap.getItemPath(fromUri));
        queueintent.putExtra("com.dralano.quranrawaeia.manshawi.extra.ACCEPT_HEADER", "audio/*");
        queueintent.putExtra("com.dralano.quranrawaeia.manshawi.extra.AUTOPLAY", autoplay);
        // The current table name goes with the download so the receivers can tell later whether
        // the result still belongs to the live table.
        queueintent.putExtra("com.dralano.quranrawaeia.manshawi.extra.AUDIO_CACHE_FILENAME", currentFilename);
        queueintent.putExtra("com.dralano.quranrawaeia.manshawi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            // if a pendingIntent is passed, copy it over
            queueintent.putExtra("com.dralano.quranrawaeia.manshawi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always receives OVERWRITE false. The overwrite argument only decides
        // above whether an existing file ends the call early.
        queueintent.putExtra("com.dralano.quranrawaeia.manshawi.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // reject HTML responses
        unacceptableMimeTypes.add("text/html");
        queueintent.putStringArrayListExtra("com.dralano.quranrawaeia.manshawi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(queueintent);
        // The key is recorded after the service is started. The DOWNLOADING broadcast adds it
        // again without duplication.
        markDownloading(fromUri);
        return true;
    }

    /** Handles deleting files and making sure the status map is updated properly */
    public final boolean deleteCachedFile(final String fromUri) {
        // The result is true whenever the entry has a file, because the actual delete finishes
        // later in a task and reports through broadcasts.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        boolean result = false;

        if (cacheMap.hasFile(fromUri)) {
            final String toPath = cacheMap.getItemPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                // If the file is already gone, the entry is reset at once and no DELETED broadcast
                // is sent.
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The entry is reset only when the delete succeeded. On failure the
                            // entry keeps its flag and an error naming the path is broadcast.
                            if (success) {
                                // clear this item's persistent status flag
                                cacheMap.setPersistent(fromUri, false);
                                // set the item's status to handle lifecycle properly
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorForFile(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    // Delete the file
                    deleteTask.execute(toPath);
                } else {
                    // clear this item's persistent status flag
                    cacheMap.setPersistent(fromUri, false);
                    // set the item's status to handle lifecycle properly
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns an empty string when there is no table, such as after onDestroy.
     */
    public final String getCachePath()  {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCacheDir();
        }
        return result;
    }

    public final void setItemPersistent(String key, boolean persistent)  {
        if (cacheMap != null) {
            cacheMap.setPersistent(key, persistent);
        }
    }

    /**
     * Never returns null: CacheItem.empty() stands in when there is no table.
     */
    public final CacheItem getCacheItem(String key)  {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Tracked means the table has an entry for the key. isFileCached asks the table whether that
     * entry has a file.
     */
    public final boolean isItemTracked(String key)  {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }
        return result;
    }

    public final boolean isFileCached(String key)  {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasFile(key);
        }
        return result;
    }

    /**
     * Each setter below does nothing when there is no table.
     */
    public final void setItemProgress(final String fromUri, int progress)  {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(final String fromUri, CacheItem.CacheStatus status)  {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgressStatus(final String fromUri, int progress, CacheItem.CacheStatus status)  {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    /**
     * Returns an empty string when there is no table; otherwise the table decides the path.
     */
    public final String getItemPath(final String key)  {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getItemPath(key);
        }
        return result;
    }

    public final String getItemTempPath(final String key)  {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getTempPath(key);
        }
        return result;
    }

    /**
     * Receivers are unregistered first, so no results reach this instance later. saveIfChanged
     * registers the table under currentFilename before cacheMap is cleared, so the registry still
     * holds it for the saver.
     */
    @Override
    public void onDestroy() {

        // remove receivers so they don't leak
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must come before cacheMap is set to null, because saveIfChanged passes the
        // field itself.
        saveIfChanged();

        // The table stays in the static registry, so its listeners are detached to stop it from
        // calling back into this service.
        if (cacheMap != null) {
            // detach the listeners from the cache map
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the default behaviour applies here, so downloads and saves carry on when the task
        // is swiped away.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // No cache data is released here on low memory; only the default behaviour applies.
        super.onLowMemory();
    }

  /* onStartCommand
  *
  * Executes commands for items encoded in intents
  *
  * intent      Intent object that determines what the AudioCacheService should do next
   */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action calls one method of this service. Any other action does nothing and the
        // service is still returned as not sticky.
        String action = intent.getAction();
        if (action.equals("com.dralano.quranrawaeia.manshawi.AudioCache.action.START")) {
            // nothing to do, the service is started

        } else if (action.equals("com.dralano.quranrawaeia.manshawi.AudioCache.action.SAVE_CACHE")) {

            // An empty FILENAME falls back to currentFilename. If both are empty, saveCache is
            // given an empty name and startSaveService ignores it.
            String fileName = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
            // confirmed save.
            if (intent.getBooleanExtra("com.dralano.quranrawaeia.manshawi.extra.ONLY_IF_CHANGED", false) && !hasPendingChanges()) {
                // skip if no pending changes

            } else {
                saveCache(fileName);
            }

        } else if (action.equals("com.dralano.quranrawaeia.manshawi.AudioCache.action.LOAD_CACHE")) {

            // load cache table from file
            String fileName = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME");
            // The same fallback applies to loads. An empty name is ignored by startLoadService.
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            startLoadService(fileName);

        } else if (action.equals("com.dralano.quranrawaeia.manshawi.AudioCache.action.SET_ITEM")) {
            // not handled

        } else if (action.equals("com.dralano.quranrawaeia.manshawi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dralano.quranrawaeia.manshawi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dralano.quranrawaeia.manshawi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dralano.quranrawaeia.manshawi.extra.AUTOPLAY_INTENT");
            // The result of download is not used here. Failures are only visible through the
            // broadcasts and the item status.
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.dralano.quranrawaeia.manshawi.AudioCache.action.DELETE")) {
            // A missing FROM_URI gives null, which deleteCachedFile refuses.
            deleteCachedFile(intent.getStringExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI"));
        }

        // do not recreate the service after it has been killed
        return Service.START_NOT_STICKY;
    }

    /* CacheStatusListener interface */

    /** StatusListener object for cache table operations */
    private CacheStatusListener.StatusListener statusListener;

    /** Default implementation for itemStatusListener */
    private CacheStatusListener.StatusListener itemStatusListener = new CacheStatusListener.StatusListener() {
        // Every status change stamps lastChangeTime, which is what makes hasPendingChanges and
        // saveIfChanged write the table. It then broadcasts the change and forwards it to
        // statusListener when one is set.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name, and the key goes in the FILE extra.
            intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.STATUS", status.name());
            intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /* Broadcast methods */

    final void broadcastDownloaded(String fromUri, String toFilePath) {
        // All AudioCache broadcasts use the local broadcast manager with CATEGORY_DEFAULT, so
        // listeners' filters must include that category.
        Intent intent = new Intent();
        intent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI", fromUri);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH", toFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        // Sent when download finds the file already present, in place of a DOWNLOADED broadcast.
        intent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI", fromUri);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH", toFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that a cache table file was loaded. */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that an operation was cancelled. */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FROM_URI", fromUri);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.TO_PATH", toFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tie it to
     * a key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but fills in the key and the message.
     */
    final void broadcastErrorForFile(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dralano.quranrawaeia.manshawi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dralano.quranrawaeia.manshawi.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Remembers cache files that were not found
    private static void markNotFound(Context context, String filename) {
        // Static, so a context is passed in. The flag is stored as notfound_<name> in the private
        // AudioCacheService preferences, and apply() writes it without blocking.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putBoolean("notfound_" + filename, true);
                    sharedPreferencesEditor.apply();
                }
            }
        }
    }

}
