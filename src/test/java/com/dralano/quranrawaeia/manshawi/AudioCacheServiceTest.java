/*
 * Drives AudioCacheService the way the app does, through ServiceHost: tests send it action intents
 * (START, DOWNLOAD, DELETE, SAVE_CACHE, LOAD_CACHE) or bind to it and call it directly. They then
 * check the AudioCache broadcasts the host recorded, the files on disk and the cache table.
 * Downloads come from a local HttpServer started before each test on a free port. Its response
 * bodies are built from the request path, so each cached file's content can be rebuilt and
 * compared. The setup points java.io.tmpdir at the app's cache folder, and the teardown destroys
 * the services, stops the server and puts the property back.
 */
package com.dralano.quranrawaeia.manshawi;

import static com.dralano.quranrawaeia.manshawi.ServiceHost.AUDIO_CACHE;
import static com.dralano.quranrawaeia.manshawi.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A new host for each test, since JUnit makes a new instance per test method; its constructor
     * registers the receiver whose recordings the tests read through received.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Read when the instance is made, before serve overwrites the property, so stop can restore
     * it.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private HttpServer server;

    /**
     * Serves 100000 bytes made from the path, as text/html for paths ending in .html. The cache
     * folder is in this test's own cache folder, where Android sets java.io.tmpdir too.
     */
    @Before
    public void serve() throws IOException {
        System.setProperty("java.io.tmpdir", host.context.getCacheDir().getPath());
        // Port 0 lets the system choose a free port, which url reads back from getAddress; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // Only the .html ending decides the type; the page.html download relies on text/html
            // being sent to make the service report an error.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Giving the exact length up front sends a fixed-length response rather than a chunked
            // one.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange, so the client's read finishes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Destroying the services also unregisters the host's receiver, and comes before the
        // server stops.
        host.destroy();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Repeats the path's UTF-8 bytes over 100000 bytes: for "/one.mp3" (8 bytes), byte i is
     * pattern[i % 8], so the last byte, i = 99999, is pattern[7], the '3'.
     */
    private static byte[] body(String path) {
        byte[] body = new byte[100000];
        byte[] pattern = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < body.length; i++) {
            body[i] = pattern[i % pattern.length];
        }
        return body;
    }

    /**
     * The full URL on the chosen port; the cache table's keys are these URLs.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Actions are AUDIO_CACHE + "action." + the name, and the explicit component sends the intent
     * to AudioCacheService whatever the action.
     */
    private Intent action(String action) {
        return new Intent(AUDIO_CACHE + "action." + action, null, host.context, AudioCacheService.class);
    }

    /**
     * The autoplay PendingIntent sends an ordinary application broadcast, not a
     * LocalBroadcastManager one, so it is counted from the shadow application rather than from
     * host.broadcasts.
     */
    private long autoplaysSent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "autoplay".equals(intent.getAction())).count();
    }

    /**
     * A DOWNLOAD with no autoplay extras, run to its end by host.start.
     */
    private void download(String url) {
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() {
        host.start(action("START"));

        NotificationManager notificationManager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // START must create the notification channel with id "audio_cache".
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        // the DOWNLOADING status comes only from the service's FileDownloader receiver
        download(url("/heard.mp3"));
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADING").size());
    }

    @Test
    public void downloadPutsTheServedFilesIntoTheCacheAndSendsTheAutoplayIntent() throws IOException {
        // Only the first download carries AUTOPLAY and this intent, so exactly one autoplay
        // broadcast is expected although two files are downloaded.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/one.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        download(url("/two.mp3"));

        // The foreground checks below read this instance, so it has to be the one that ran the
        // downloads; bind hands back the controller the host still keeps for the class.
        AudioCacheService service = host.bind(AudioCacheService.class);
        List<Intent> downloaded = host.received("AudioCache.broadcast.DOWNLOADED");
        assertEquals(2, downloaded.size());
        // Keys come from the broadcasts, so each check pairs a DOWNLOADED intent with that item's
        // own path and content.
        for (int i = 0; i < 2; i++) {
            String key = downloaded.get(i).getStringExtra(EXTRA + "FROM_URI");
            String path = service.getItemPath(key);
            assertEquals(path, downloaded.get(i).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(path + ".tmp", service.getItemTempPath(key));
            // The substring keeps the slash: for a key ending in "/one.mp3" it gives "/one.mp3",
            // the same path the server built the file from.
            assertArrayEquals(body(key.substring(key.lastIndexOf('/'))), Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.getCacheItem(key).persistent);
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(key).status);
        }
        // The DOWNLOADED broadcasts keep the order in which the downloads were started.
        assertEquals(url("/one.mp3"), downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, autoplaysSent());
        // the progress notification was shown in the foreground and taken down at the end
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAnswersFromTheCacheOrWithErrors() {
        AudioCacheService service = host.bind(AudioCacheService.class);
        // Uses its own named table, so the SAVED broadcasts counted below belong to this test's
        // downloads.
        service.switchToFile("download-table", false);
        download(url("/one.mp3"));
        // The same URL a second time is answered from the cache: one ALREADY_IN_CACHE, and
        // DOWNLOADED stays at 1.
        download(url("/one.mp3"));
        assertEquals(1, host.received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());

        download(url("/page.html"));
        List<Intent> errors = host.received("AudioCache.broadcast.ERROR");
        // Only the latest ERROR is checked, and only for naming the text/html type the server
        // sent.
        assertTrue(errors.get(errors.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url("/page.html")).status);
        // the table is saved when each last download ends: the answer from the cache holds none up
        assertEquals(2, host.received("AudioCache.broadcast.SAVED").size());

        download("");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // The empty URL adds no DOWNLOADED: the count stays at the one from /one.mp3.
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
    }

    @Test
    public void deleteRemovesTheCachedFileAfterAnswersFromTheCache() {
        // each answer from the cache leaves the file kept: no second download, and DELETE finds it
        download(url("/one.mp3"));
        download(url("/one.mp3"));
        download(url("/one.mp3"));
        // Three requests for one URL: the first fetches it, and the other two each give
        // ALREADY_IN_CACHE.
        assertEquals(2, host.received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
        AudioCacheService service = host.bind(AudioCacheService.class);
        // Read before DELETE, while the item is still tracked.
        String path = service.getItemPath(url("/one.mp3"));

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url("/one.mp3")));

        assertFalse(new File(path).exists());
        List<Intent> deleted = host.received("AudioCache.broadcast.DELETED");
        assertEquals(1, deleted.size());
        // DELETED reports the removed file's path in TO_PATH.
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isFileCached(url("/one.mp3")));
    }

    @Test
    public void saveAndLoadTheCacheTable() throws IOException {
        AudioCacheService service = host.bind(AudioCacheService.class);
        service.switchToFile("saved-table", false);
        service.setItemPersistent("key", true);
        service.setItemStatus("key", CacheItem.CacheStatus.DOWNLOADED);

        // SAVE_CACHE without FILENAME writes the current table, whose name comes back in the SAVED
        // broadcast.
        host.start(action("SAVE_CACHE"));
        List<Intent> saved = host.received("AudioCache.broadcast.SAVED");
        assertEquals(1, saved.size());
        assertEquals("saved-table", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        // A separate AudioCacheMap loads the file, showing the table reached storage and not only
        // the service's memory.
        AudioCacheMap fromFile = new AudioCacheMap(10, null);
        fromFile.load(host.context, "saved-table");
        assertTrue(fromFile.hasFile("key"));

        // nothing changed since: no save
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // ONLY_IF_CHANGED with nothing changed since the last save: the count stays at 1.
        assertEquals(1, host.received("AudioCache.broadcast.SAVED").size());

        // The other table doesn't track "key", which shows that tables are kept apart by name.
        service.switchToFile("other-table", false);
        assertFalse(service.isItemTracked("key"));
        service.switchToFile("saved-table", false);
        // Cleared in memory after the save while the saved copy still has it set, so the check
        // after LOAD_CACHE depends on what was read back from the file.
        service.setItemPersistent("key", false);
        host.start(action("LOAD_CACHE"));
        assertEquals(1, host.received("AudioCache.broadcast.LOADED").size());
        assertTrue(service.isFileCached("key"));

        int errors = host.received("AudioCache.broadcast.ERROR").size();
        // ERRORs are counted first, so the check holds whatever came before; a missing table file
        // adds exactly one more ERROR.
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "no-such-table"));
        assertEquals(errors + 1, host.received("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void switchToFileAdoptsAndMergesTheRegisteredTable() {
        AudioCacheService service = host.bind(AudioCacheService.class);
        AudioCacheMap registered = new AudioCacheMap(10, null);
        registered.setPersistent("kept", true);
        registered.setStatus("kept", CacheItem.CacheStatus.DOWNLOADED);
        // registerMap and getMap are static, so the table is found by name by whichever service
        // instance switches to it.
        AudioCacheService.registerMap("registered-table", registered);
        service.setItemPersistent("current", true);
        service.setItemStatus("current", CacheItem.CacheStatus.DOWNLOADED);

        // With true, the registered table is taken in and the current items are merged into it, so
        // "kept" and "current" are both cached afterwards.
        service.switchToFile("registered-table", true);

        assertTrue(service.isFileCached("kept"));
        assertTrue(service.isFileCached("current"));
        // the adopted table reports to the service
        shadowOf(Looper.getMainLooper()).idle();
        host.broadcasts.clear();
        registered.setStatus("kept", CacheItem.CacheStatus.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.received("AudioCache.broadcast.STATUS_CHANGE").size());

        // without a registered table, an empty one is installed and its file is asked for
        service.switchToFile("new-table", true);
        // A name with no registered table brings none of the previous items along.
        assertFalse(service.isItemTracked("kept"));
        // The new empty table is registered under its name, and it is the very object the service
        // now uses.
        assertSame(service.cacheMap, AudioCacheService.getMap("new-table"));
        // Only direct calls ran in this test, so this queued start is the one switchToFile made,
        // and it names new-table's file.
        assertEquals("new-table", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void itemCallsChangeTheItemAndBroadcastItsStatus() {
        AudioCacheService service = host.bind(AudioCacheService.class);

        service.setItemStatus("key", CacheItem.CacheStatus.QUEUED);
        service.setItemProgress("key", 10);
        service.setItemProgressStatus("key", 50, CacheItem.CacheStatus.DOWNLOADING);
        service.setItemPersistent("key", true);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> changes = host.received("AudioCache.broadcast.STATUS_CHANGE");
        // Of the four calls, only two count as status changes, and the second of them is to
        // DOWNLOADING.
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", changes.get(1).getStringExtra(EXTRA + "FILE"));
        CacheItem item = service.getCacheItem("key");
        // The later progress, 50, replaced the earlier 10.
        assertEquals(50, item.progress);
        assertTrue(item.persistent);
        assertTrue(service.isItemTracked("key"));
        assertTrue(service.isFileCached("key"));
        assertTrue(service.getItemPath("key").startsWith(service.getCachePath()));
        // Without a download the temp path is empty, whereas after a download it was path +
        // ".tmp".
        assertEquals("", service.getItemTempPath("key"));
    }

    @Test
    public void aDownloadForAnotherTableIsRecordedInThatTable() throws IOException {
        AudioCacheService service = host.bind(AudioCacheService.class);
        service.switchToFile("first-table", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The table is switched after this call and before host.run lets the work finish, and the
        // file is still expected in first-table: a download is recorded in the table that was
        // current when it was asked for.
        service.download(url("/one.mp3"), false, true, autoplay);
        service.switchToFile("second-table", false);
        host.run();

        AudioCacheMap firstTable = new AudioCacheMap(10, null);
        firstTable.load(host.context, "first-table");
        assertTrue(firstTable.hasFile(url("/one.mp3")));
        // second-table, now current, does not get the item.
        assertFalse(service.isItemTracked(url("/one.mp3")));
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
        assertEquals(1, autoplaysSent());
    }

    @Test
    public void pastItsCapacityTheTableDropsItemsAndTheirFiles() throws IOException {
        download(url("/one.mp3"));
        AudioCacheService service = host.bind(AudioCacheService.class);
        String path = service.getItemPath(url("/one.mp3"));
        // the next item's path is a folder with a file in it, which can't be deleted
        File folder = new File(service.getItemPath("undeletable"));
        assertTrue(new File(folder, "inside").mkdirs());
        // READY makes the item tracked without any download.
        service.setItemStatus("undeletable", CacheItem.CacheStatus.READY);

        // getMaxCacheSize more items on top of /one.mp3 and "undeletable" push the table past
        // capacity. The expected result is one DELETED for /one.mp3 and one ERROR for the folder.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemStatus("key" + i, CacheItem.CacheStatus.READY);
        }
        // LocalBroadcastManager delivers on the main looper, so idling is needed before the
        // broadcasts are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        List<Intent> deleted = host.received("AudioCache.broadcast.DELETED");
        assertEquals(1, deleted.size());
        assertEquals(url("/one.mp3"), deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The dropped item leaves the table as well as the disk.
        assertFalse(service.isItemTracked(url("/one.mp3")));
        List<Intent> errors = host.received("AudioCache.broadcast.ERROR");
        assertEquals(1, errors.size());
        // The message is the app's unable_to_delete_file string, formatted with the folder's path.
        assertEquals(host.context.getString(R.string.unable_to_delete_file, folder.getPath()),
                errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
