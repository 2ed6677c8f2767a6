/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a saved
 * playlist with a staleness check, expanding the current playlist from string array resources, and
 * saving it to a file. Each job reports back through local broadcasts that carry the status name
 * and a filename or playlist id. The static currentPlaylist is the state the jobs share: expand
 * and save read it, and a successful load or expansion replaces it. Every status change is also
 * committed to private SharedPreferences, so the static getStatus helpers can see progress from
 * outside the service. Cancel intents are handled in onStartCommand on the main thread, so they
 * take effect while a job is still running.
 */
package com.dralano.quranrawaeia.manshawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594940025_6e08201208_PlaylistManager extends IntentService {

    /**
     * Shared by the command actions and the broadcast actions; getActionPrefix hands it out so
     * receivers can build the same strings.
     */
    private static final String ACTION_PREFIX =
        "com.dralano.quranrawaeia.manshawi.Audioplayer_1594940025_6e08201208.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.dralano.quranrawaeia.manshawi.PlaylistManager.extra.STATUS";

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers in this process
     * get them; each is sent with CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Prefs file and key under which setStatus commits the name of the latest status.
     */
    private static final String PLAYLIST_MANAGER_PREFS =
        "com.dralano.quranrawaeia.manshawi.Audioplayer_1594940025_6e08201208.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives each service instance; IntentService stops itself once its queue is
     * empty, and a later EXPAND or SAVE still finds the playlist from an earlier load.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread to cancel the job in flight.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent; each new service instance starts with false.
     */
    private volatile boolean cancelled;

    public Audioplayer_1594940025_6e08201208_PlaylistManager() {
        super("Audioplayer_1594940025_6e08201208_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the playlistLoader field for writing, so while status is SAVING the loader
        // is left alone and the write is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (
                playlistLoader.status == Playlist.PlaylistLoader.LoadStatus.PENDING ||
                playlistLoader.status == Playlist.PlaylistLoader.LoadStatus.RUNNING)) {
            playlistLoader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
        }
        if (playlistExpander != null && (
                playlistExpander.status == Playlist.PlaylistExpander.ExpandStatus.PENDING ||
                playlistExpander.status == Playlist.PlaylistExpander.ExpandStatus.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
        // set here reaches the running job instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf() stops the service whatever is still queued, which also runs onDestroy.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent has no work to do for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Committed first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is one day. A value of 0 or less turns the staleness check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty filename skips loading, and the error broadcast then carries no
            // filename extra.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // Checked after the load, so a cancel that arrives mid-load wins even if a
                // playlist was built; that playlist is dropped and currentPlaylist stays as it
                // was.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here leaves the status loadPlaylist set (STALE, NOT_FOUND or
                // ERROR_LOADING), or still LOADING when the loader reported FAILED; the NOT_LOADED
                // broadcast carries that name.
                if (playlist == null) {
                    final Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {// Loaded and not stale
                broadcastPlaylistLoaded(playlist, filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so the whole expansion and its error broadcasts use a single
            // playlist even if currentPlaylist is replaced meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String sourcePlaylistId = sourcePlaylist.id;
            Playlist playlist;

            // String array resource ids
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Filename to save the expanded playlist to
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs both the flag and a filename other than ""; for example, flag true with
            // filename "" gives false and nothing is saved.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Checked before any resources are read, so a cancel queued ahead of this job costs no
            // work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            } else if (sourcePlaylist != null) {
                // Load the raw resources and construct an expanded playlist from them
                final Resources res = getResources();
                if (res == null) {
                    playlist = null;
                } else {
                    final String[] files;
                    final String[] titles;
                    final String[] descriptions;
                    final String[] trackTypes;
                    // Stored in the volatile field before expanding, so onStartCommand or
                    // onDestroy can cancel it while expand runs; the source's metadata is carried
                    // over to it below.
                    playlistExpander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id,
                            sourcePlaylist.title
                    );
                    if (playlistExpander != null) {
                        files = res.getStringArray(filesId);
                        titles = res.getStringArray(titlesId);
                        descriptions = res.getStringArray(descriptionsId);
                        trackTypes = res.getStringArray(trackTypesId);
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.tags = sourcePlaylist.tags;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }
            } else {
                playlist = null;
            }
            // A cancel seen after expand takes precedence over a built playlist, which is then
            // discarded.
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            // AudioService is told about the source playlist before the broadcast swaps
            // currentPlaylist to the expanded one; the optional save runs last and is given the
            // expanded playlist directly.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(sourcePlaylist);
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {// Playlist is null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds right now; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only if the loader ends neither cancelled nor FAILED and the data is
     * fresh; for example, with maxAge one day (86,400,000 ms) and loadedTime 25 hours before now,
     * the age is 90,000,000 ms, more than maxAge, so the status is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time the load takes is not counted in the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !(playlistLoader.status ==
                        Playlist.PlaylistLoader.LoadStatus.FAILED)) {
                    long age = now - playlistLoader.loadedTime;
                    // With maxAge above 0, a negative age, that is a loadedTime after now, also
                    // counts as stale; with maxAge 0 or less every age is accepted.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // currentPlaylist is not set here but in broadcastPlaylistLoaded, so a
                        // load cancelled afterwards leaves it unchanged.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Besides broadcasting, this is where a loaded playlist becomes currentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Likewise the point where the expanded playlist replaces the source as currentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status name is always included, but filename and playlist id only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Rejects a null playlist or a null or empty filename. It then sets SAVING before reusing the
     * playlistLoader field for writing, which is what makes onDestroy leave the loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes to disk synchronously, which is acceptable here because this runs on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatusPref(STATUS_PREF, status);
    }

    private void putStatusPref(String key, PlaylistStatus s) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            s = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of 0, so loads started with this intent never end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audioplayer_1594940025_6e08201208_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1594940025_6e08201208_PlaylistManager.class);
        intent.putExtra(Audioplayer_1594940025_6e08201208_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1594940025_6e08201208_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
