package com.dralano.quranrawaeia.manshawi;

import static com.dralano.quranrawaeia.manshawi.ServiceHost.AUDIO_CACHE;
import static com.dralano.quranrawaeia.manshawi.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final ServiceHost host = new ServiceHost();
    private HttpServer server;

    /** Serves 100000 bytes made from the path, as text/html for paths ending in .html */
    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        host.destroy();
        server.stop(0);
    }

    private static byte[] body(String path) {
        byte[] body = new byte[100000];
        byte[] pattern = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < body.length; i++) {
            body[i] = pattern[i % pattern.length];
        }
        return body;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action) {
        return new Intent(AUDIO_CACHE + "action." + action, null, host.context, AudioCacheService.class);
    }

    private void download(String url) {
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    }

    @Test
    public void downloadPutsTheServedFileIntoTheCache() throws IOException {
        download(url("/one.mp3"));

        AudioCacheService service = host.bind(AudioCacheService.class);
        List<Intent> downloaded = host.received("AudioCache.broadcast.DOWNLOADED");
        assertEquals(1, downloaded.size());
        String path = service.getItemPath(url("/one.mp3"));
        assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body("/one.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isFileCached(url("/one.mp3")));
    }
}
