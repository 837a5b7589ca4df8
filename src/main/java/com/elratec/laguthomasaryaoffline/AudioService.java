/*
 * Keeps the last playlist handed to it in a volatile static field, so a playlist published from
 * PlaylistManager's worker thread is visible to other threads. Both callbacks simply replace it.
 */
package com.elratec.laguthomasaryaoffline;

/**
 * The part of the app's audio service that the playlist manager reaches: it keeps the playlist
 * handed to it as the one that it plays. The player itself is not part of this code.
 */
public class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
