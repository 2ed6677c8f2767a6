/*
 * Holds the single playlist reference shared with the player. Both callbacks just replace it, and
 * volatile lets another thread read the latest one.
 */
package com.dralano.quranrawaeia.manshawi;

/**
 * The player's side of the playlist manager: it keeps the playlist handed over for playback.
 * Playback itself is not part of this code.
 */
public final class AudioService {

    /** The playlist that the player plays */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
