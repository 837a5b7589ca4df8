/*
 * Drives the PlaylistManager service with save, load, expand and cancel intents and checks the
 * local broadcast each one sends. It also checks the status readStatus reports and the shared
 * current playlist. Playlists are written and read back through Playlist.PlaylistStore to confirm
 * what reached the file. The current playlist is static, so setUp clears it before each test.
 */
package com.elratec.laguthomasaryaoffline;

import static com.elratec.laguthomasaryaoffline.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;

    private Application app;
    private ServiceTestSupport broadcasts;
    private ServiceController<PlaylistManager> controller;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        broadcasts = new ServiceTestSupport(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED,
                BROADCAST_ERROR);
        controller = Robolectric.buildService(MANAGER).create();
        // The current playlist outlives the test that set it, so it is cleared here to keep tests
        // independent.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown()
    {
        broadcasts.unregister();
    }

    private void start(Intent intent)
    {
        // Every start uses start id 1 on the same service controller.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Intent action(String action, String filename)
    {
        // The intent names PlaylistManager explicitly. A null or empty filename is passed through
        // as given.
        return new Intent(action, null, app, MANAGER).putExtra(EXTRA_FILENAME, filename);
    }

    private static String statusOf(Intent broadcast)
    {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    /**
     * Builds a one-track playlist with fixed artist, genre, album and year (2019), so the tests
     * can check the fields that survive a save and reload.
     */
    private static Playlist playlist(String id)
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Best of");
        expander.artist = "Artist";
        expander.genre = "Folk";
        expander.album = "Album";
        expander.year = 2019;
        return expander.addTracks(new String[] {"one.mp3"}, new String[] {"One"}, new String[] {"First"}, new String[] {"audio"}).build();
    }

    private LoadStatus status()
    {
        return readStatus(app);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception
    {
        setCurrentPlaylist(playlist("saved"));

        start(action(ACTION_SAVE, "saved.list"));

        // The saved broadcast echoes the filename.
        assertEquals("saved.list", broadcasts.await(BROADCAST_PLAYLIST_SAVED)
                .getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, status());
        final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "saved.list");
        final Playlist loaded = new Playlist(store, app);
        assertEquals("saved", loaded.id);
        assertEquals(2019, loaded.year);
        assertEquals("One", loaded.tracks.get(0).title);

        // An empty filename makes the save fail, reported as ERROR_SAVING on the error broadcast.
        start(action(ACTION_SAVE, ""));
        assertEquals(LoadStatus.ERROR_SAVING.name(), statusOf(broadcasts.await(BROADCAST_ERROR)));
    }

    @Test
    public void loadMakesAFreshPlaylistCurrent() throws Exception
    {
        new Playlist.PlaylistStore(playlist("fresh")).save(app, "fresh.list");

        start(createLoadIntent(app, "fresh.list"));

        final Intent loaded = broadcasts.await(BROADCAST_PLAYLIST_LOADED);
        assertEquals("fresh", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("fresh", getCurrentPlaylist().id);
        // Loading hands AudioService the very same object that becomes current, not a copy.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(LoadStatus.FRESH, status());
        // Once the loaded broadcast has arrived, no load or expansion is still marked as running.
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void staleMissingAndUnnamedPlaylistsAreNotLoaded() throws Exception
    {
        new Playlist.PlaylistStore(playlist("old")).save(app, "old.list");
        // The 20 ms sleep makes the file older than the 10 ms maximum age passed below, so the
        // load reports STALE.
        Thread.sleep(20);

        start(action(ACTION_LOAD, "old.list")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(LoadStatus.STALE.name(), statusOf(broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED)));

        start(action(ACTION_LOAD, "nothing.list"));
        // A file that does not exist is NOT_FOUND and goes to the not-loaded broadcast, while an
        // empty name goes to the error broadcast.
        assertEquals(LoadStatus.NOT_FOUND.name(), statusOf(broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED)));

        start(action(ACTION_LOAD, ""));
        assertEquals(LoadStatus.ERROR_LOADING.name(), statusOf(broadcasts.await(BROADCAST_ERROR)));
        // None of the three refused loads made a playlist current.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheBundledTracksAndSavesThem() throws Exception
    {
        setCurrentPlaylist(playlist("base"));

        // The four resource array ids give the files, titles, descriptions and types of the
        // bundled tracks. EXTRA_SAVE_AFTER_EXPANDING asks for a save once the expansion ends.
        start(action(ACTION_EXPAND, "expanded.list")
                .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        broadcasts.await(BROADCAST_PLAYLIST_EXPANDED);
        final Playlist expanded = getCurrentPlaylist();
        // Expansion keeps the base playlist's id and artist. Its track count equals the length of
        // the bundled file array, and the track titles come from the title array.
        assertEquals("base", expanded.id);
        assertEquals("Artist", expanded.artist);
        assertEquals(app.getResources().getStringArray(R.array.track_files).length, expanded.tracks.size());
        assertEquals(app.getResources().getStringArray(R.array.track_titles)[1], expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        // The saved broadcast follows the expanded one, and the saved file holds the same number
        // of tracks.
        broadcasts.await(BROADCAST_PLAYLIST_SAVED);
        final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "expanded.list");
        assertEquals(expanded.tracks.size(), new Playlist(store, app).tracks.size());
    }

    @Test
    public void expandWithoutACurrentPlaylistFails()
    {
        // With no current playlist, which setUp ensures, expansion fails as ERROR_EXPANDING.
        start(action(ACTION_EXPAND, "x.list"));

        assertEquals(LoadStatus.ERROR_EXPANDING.name(), statusOf(broadcasts.await(BROADCAST_ERROR)));
    }

    @Test
    public void cancelStopsTheLoadAndExpansionThatFollow() throws Exception
    {
        new Playlist.PlaylistStore(playlist("cancelled")).save(app, "cancelled.list");
        setCurrentPlaylist(playlist("base"));

        // Cancel is sent before the load, yet still stops the load started after it, and then the
        // expansion after that too.
        start(action(ACTION_CANCEL, null));
        start(createLoadIntent(app, "cancelled.list"));
        assertEquals(LoadStatus.CANCELLED_LOADING.name(), statusOf(broadcasts.await(BROADCAST_ERROR)));

        start(action(ACTION_EXPAND, null));
        assertEquals(LoadStatus.CANCELLED_EXPANDING.name(), statusOf(broadcasts.await(BROADCAST_ERROR)));
        // The cancelled load left the earlier current playlist in place.
        assertEquals("base", getCurrentPlaylist().id);
    }
}
