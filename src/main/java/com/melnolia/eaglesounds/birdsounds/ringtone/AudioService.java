package com.melnolia.eaglesounds.birdsounds.ringtone;

/**
 * The app's audio side, as far as the playlist manager reaches it: it keeps the playlist to play.
 */
public final class AudioService
{
    static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
