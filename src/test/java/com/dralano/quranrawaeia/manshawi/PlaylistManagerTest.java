/*
 * Drives the playlist manager service with its action intents through ServiceHost, then checks the
 * playlist broadcasts, the EXTRA_STATUS they carry and the static current playlist. setUp installs
 * a one-track playlist before each test so expanding and saving have something to work on. Tests
 * then set it to null to make the same actions fail. EXPAND builds tracks from four string-array
 * resources, SAVE and LOAD go through the app's private files, and CANCEL is checked against an
 * EXPAND queued just before it.
 */
package com.dralano.quranrawaeia.manshawi;

import static com.dralano.quranrawaeia.manshawi.Audioplayer_1594940025_6e08201208_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * A new host per test; tearDown destroys its services and unregisters its receiver.
     */
    private final ServiceHost host = new ServiceHost();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Playlist playlist = new Playlist("id", "title");
        playlist.author = "author";
        playlist.tracks.add(new Playlist.Track("file", "track title", "description", "type"));
        // The current playlist is static, so this resets it whatever the test before left behind.
        setCurrentPlaylist(playlist);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /**
     * The explicit component routes every action to the playlist manager service.
     */
    private Intent intent(String action) {
        return new Intent(action, null, application, Audioplayer_1594940025_6e08201208_PlaylistManager.class);
    }

    /**
     * EXPAND takes the four arrays by resource id, and the last entries of each are checked
     * together below.
     */
    private Intent expandIntent() {
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Status of the latest broadcast with this action; get(-1) throws when none was received.
     */
    private String lastStatus(String action) {
        List<Intent> received = host.received(action);
        return received.get(received.size() - 1).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void expandBuildsTheAppsPlaylistAndSavesIt() {
        // SAVE_AFTER_EXPANDING also saves the result under FILENAME, which the SAVED broadcast
        // reports.
        host.start(expandIntent().putExtra(EXTRA_FILENAME, "expanded").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("id", host.received(ACTION_PLAYLIST_EXPANDED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        String[] titles = application.getResources().getStringArray(R.array.playlist_titles);
        // One track per title: the expanded list follows the resources, not the single track from
        // setUp.
        assertEquals(titles.length, expanded.tracks.size());
        Playlist.Track last = expanded.tracks.get(titles.length - 1);
        assertEquals(titles[titles.length - 1], last.title);
        // The expected last file, description and type are the last entries of the resource
        // arrays.
        assertEquals("003.mp3", last.file);
        assertEquals("Surah 3", last.description);
        assertEquals("audio", last.type);
        // The author of the playlist that was current before the expand is kept.
        assertEquals("author", expanded.author);
        assertEquals("expanded", host.received(ACTION_PLAYLIST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));

        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        setCurrentPlaylist(null);
        host.start(expandIntent());
        assertEquals("ERROR_EXPANDING", lastStatus(ACTION_PLAYLIST_ERROR));
    }

    @Test
    public void saveThenLoadBringsThePlaylistBack() {
        Playlist saved = getCurrentPlaylist();
        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list"));
        assertEquals(1, host.received(ACTION_PLAYLIST_SAVED).size());

        setCurrentPlaylist(null);
        // createLoadIntent builds the LOAD for the file named "list".
        host.start(createLoadIntent(application, "list"));

        assertEquals("id", host.received(ACTION_PLAYLIST_LOADED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        // The loaded playlist is handed to AudioService.playlist as the same object.
        assertSame(loaded, AudioService.playlist);
        assertEquals(saved.title, loaded.title);
        assertEquals(saved.author, loaded.author);
        assertEquals(1, loaded.tracks.size());
        assertEquals("track title", loaded.tracks.get(0).title);
        assertEquals("type", loaded.tracks.get(0).type);

        setCurrentPlaylist(null);
        // Saving with no current playlist gives ERROR_SAVING.
        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list"));
        assertEquals("ERROR_SAVING", lastStatus(ACTION_PLAYLIST_ERROR));
    }

    @Test
    public void loadTellsWhyNoPlaylistWasLoaded() throws Exception {
        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "old"));
        // Sleeping 20 ms against a maximum age of 10 ms makes the saved file older than allowed,
        // so LOAD answers STALE.
        Thread.sleep(20);
        host.start(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", lastStatus(ACTION_PLAYLIST_NOT_LOADED));

        host.start(createLoadIntent(application, "missing"));
        assertEquals("NOT_FOUND", lastStatus(ACTION_PLAYLIST_NOT_LOADED));

        // A JSON object cut short can't be parsed, which gives ERROR_LOADING as a NOT_LOADED
        // status.
        try (OutputStream out = application.openFileOutput("damaged", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        host.start(createLoadIntent(application, "damaged"));
        assertEquals("ERROR_LOADING", lastStatus(ACTION_PLAYLIST_NOT_LOADED));

        // A LOAD with no filename gives an ERROR rather than a NOT_LOADED, and none of the loads
        // in this test succeeds.
        host.start(intent(ACTION_LOAD));
        assertEquals("ERROR_LOADING", lastStatus(ACTION_PLAYLIST_ERROR));
        assertEquals(0, host.received(ACTION_PLAYLIST_LOADED).size());
    }

    @Test
    public void cancelEndsAQueuedExpandAndALaterLoadRuns() {
        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list"));
        // sent together, as an app does: the CANCEL reaches the service while the EXPAND waits or runs
        application.startService(expandIntent());
        host.start(intent(ACTION_CANCEL));

        List<Intent> errors = host.received(ACTION_PLAYLIST_ERROR);
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("id", errors.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(0, host.received(ACTION_PLAYLIST_EXPANDED).size());
        // The CANCELLED_EXPANDING status stays readable after the job ends, and nothing is left
        // loading or expanding.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(application));
        assertFalse(isLoadingOrExpanding(application));

        // the cancelled service was destroyed: the next job runs on a new one
        host.start(createLoadIntent(application, "list"));
        // Exactly one LOADED shows the new service ran the load.
        assertEquals(1, host.received(ACTION_PLAYLIST_LOADED).size());
    }
}
