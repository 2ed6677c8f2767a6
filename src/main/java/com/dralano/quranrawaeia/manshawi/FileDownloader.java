/*
 * Handles one intent at a time: it connects, checks the status code and content type, streams to a
 * temp file, then renames it into place. Each step reports through broadcast(), which tags every
 * event with the source URI and the table file name. Any IOException along the way becomes a
 * single ERROR broadcast, and the connection is always disconnected.
 */
package com.dralano.quranrawaeia.manshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time, sending ACCEPT_HEADER and
 * refusing answers of the UNACCEPTABLE_MIME_TYPES. The file is written to TO_PATH + ".tmp", the
 * cache table's temp path, and moved to TO_PATH when complete.
 *
 * Broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, TO_PATH),
 * DOWNLOADED (with the incoming extras: TO_PATH, AUTOPLAY, AUTOPLAY_INTENT...) or ERROR
 * (ERROR_MESSAGE), each with FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix shared by every extra key read and written here.
     */
    private static final String EXTRA = "com.dralano.quranrawaeia.manshawi.extra.";
    /** Bytes read between two progress broadcasts */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Sent before connecting, so receivers hear DOWNLOADING even when the connection then
        // fails.
        send(broadcast(intent, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes 400 and up become an IOException, whose message ends up in ERROR_MESSAGE.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Audio/MPEG; charset=x" gives "audio/mpeg", so entries in the list must
                // be lower case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // -1 when the server sends no length, and that -1 is broadcast as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // The same path that AudioCacheMap.createTempPath gives when TO_PATH is the item path.
            File tempFile = new File(toPath + ".tmp");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                long reportedBytes = 0;
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // With full 8192-byte reads, PROGRESS goes out after every 8 reads, at 65536
                    // bytes, 131072 bytes and so on. The last partial step is not reported.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        reportedBytes = progressBytes;
                        send(broadcast(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes).putExtra(EXTRA + "TO_PATH", toPath));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // The file appears at TO_PATH only through this rename, so readers of TO_PATH see only
            // a finished download.
            if (!tempFile.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + tempFile + " to " + toPath);
            }
            // putExtras adds every incoming extra, so DOWNLOADED carries TO_PATH and the autoplay
            // extras besides FROM_URI.
            send(broadcast(intent, "DOWNLOADED").putExtras(intent));
        } catch (IOException e) {
            // e.getMessage() may be null, and then so is ERROR_MESSAGE.
            send(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every event gets FROM_URI and AUDIO_CACHE_FILENAME, so a receiver can find the table and the
     * item it concerns.
     */
    private Intent broadcast(Intent intent, String event) {
        Intent broadcastIntent = new Intent("com.dralano.quranrawaeia.manshawi.FileDownloader.broadcast." + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
        broadcastIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcastIntent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
