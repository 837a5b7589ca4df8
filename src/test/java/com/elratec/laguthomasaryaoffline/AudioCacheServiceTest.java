/*
 * Exercises AudioCacheService under Robolectric, both by binding to it as a client and by passing
 * action intents straight to onStartCommand, then checks the broadcasts, cache files and item
 * state that result. setUp registers for every broadcast action the service sends, and tearDown
 * unregisters and destroys any service still created. Save and load work is done by separate
 * AudioCacheSaver and AudioCacheLoader services, which each test runs explicitly through
 * runStarted before awaiting the matching broadcast. The helpers write and read cache files
 * through AudioCacheMap, so tests can seed and inspect disk state without going through the
 * service.
 */
package com.elratec.laguthomasaryaoffline;

import static com.elratec.laguthomasaryaoffline.ServiceTestSupport.runStarted;
import static com.elratec.laguthomasaryaoffline.ServiceTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of every broadcast action the service sends; setUp appends the suffix of each action
     * the tests await.
     */
    static final String BROADCAST = "com.example.songoffline.AudioCache.broadcast.";
    /**
     * Prefix of the extra names shared by action intents and the broadcasts that answer them.
     */
    static final String EXTRA = "com.example.songoffline.extra.";
    /**
     * The last path segment, a.mp3, becomes the cached filename checked in
     * aBoundClientQueriesAndMarksItems.
     */
    private static final String SONG = "http://example.com/music/a.mp3";

    private Application app;
    private ServiceTestSupport broadcasts;
    /**
     * Kept so tearDown can destroy the service; a test that destroys it itself sets this to null
     * so it is not destroyed twice.
     */
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Registered before any service starts, so every broadcast sent during a test can later be
        // awaited by its action name.
        broadcasts = new ServiceTestSupport(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE");
    }

    @After
    public void tearDown()
    {
        broadcasts.unregister();
        // Null when no service was bound or the test already destroyed it.
        if (controller != null)
        {
            controller.destroy();
        }
    }

    /**
     * Creates the service as Android does and binds to it as a client in the app would.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind()
    {
        // create runs onCreate without a start command, so the service only handles the commands a
        // test passes to it explicitly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder is cast to LocalBinder to reach the same service instance a client would get;
        // the cast is what needs the unchecked suppression.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private static Intent action(String name)
    {
        // No component is set because the intent is handed straight to onStartCommand and never
        // dispatched.
        return new Intent("com.example.songoffline.AudioCache.action." + name);
    }

    private static void writeCacheFile(Context context, String filename, String... downloadedKeys) throws IOException
    {
        // Capacity 16 is plenty for the few keys tests seed, and no eviction listener is passed.
        final AudioCacheMap map = new AudioCacheMap(16, null);
        for (String key : downloadedKeys)
        {
            // Each key is flagged downloaded, which is what isCached reports once the file is
            // loaded.
            map.setFlag(key, true);
        }
        map.writeFile(context, filename);
    }

    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap(16, null);
        map.readFile(context, filename);
        return map;
    }

    /**
     * Puts a downloaded song's file in the cache folder and flags it downloaded.
     */
    static File cachedSong(AudioCacheService service, String key) throws IOException
    {
        // The path comes from the service, so the file sits exactly where delete and eviction look
        // for it.
        final File song = new File(service.getCachedPath(key));
        // The cache folder is created first because createNewFile throws when the parent directory
        // is missing.
        song.getParentFile().mkdirs();
        song.createNewFile();
        service.setItemFlag(key, true);
        return song;
    }

    @Test
    public void saveCacheWritesTheCurrentFileAndSkipsAnUnchangedOne() throws Exception
    {
        final AudioCacheService service = bind();
        service.switchCache("save.cache", false);
        service.setItemStatus(SONG, CacheItem.Status.QUEUED);

        // Without a FILENAME extra, SAVE_CACHE saves under the name set by switchCache; the saver
        // it starts is run before awaiting SAVED.
        service.onStartCommand(action("SAVE_CACHE"), 0, 2);
        assertNotNull(runStarted(AudioCacheSaver.class));
        assertEquals("save.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back shows the QUEUED status reached disk, not just that SAVED was
        // broadcast.
        assertEquals(CacheItem.Status.QUEUED, readCacheFile(app, "save.cache").getItem(SONG).status);

        // With ONLY_IF_CHANGED and no change since the last save, no saver is started, so
        // runStarted returns null.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        assertNull(runStarted(AudioCacheSaver.class));

        // Lets the clock move past the last save before the next change is made.
        Thread.sleep(5);
        service.setItemStatus(SONG, CacheItem.Status.DOWNLOADING);
        // Destroying the service with an unsaved change starts a saver.
        controller.destroy();
        controller = null;
        assertNotNull(runStarted(AudioCacheSaver.class));
        // The written status is polled for rather than checked once.
        waitUntil(() -> readStatusQuietly("save.cache") == CacheItem.Status.DOWNLOADING);
    }

    /**
     * A failed read gives null, so waitUntil keeps polling instead of the test failing outright.
     */
    private CacheItem.Status readStatusQuietly(String filename)
    {
        try
        {
            return readCacheFile(app, filename).getItem(SONG).status;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Test
    public void anEmptyNameStartsNoSaverOrLoader()
    {
        final AudioCacheService service = bind();
        // An item exists, but no file name was ever set through switchCache.
        service.setItemStatus(SONG, CacheItem.Status.QUEUED);

        service.onStartCommand(action("SAVE_CACHE"), 0, 2);
        service.onStartCommand(action("LOAD_CACHE"), 0, 3);

        // No started service is pending, so both actions did nothing while the current name is
        // empty.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadCacheSwitchesToTheLoadedList() throws Exception
    {
        writeCacheFile(app, "load.cache", SONG);
        final AudioCacheService service = bind();

        // Switching starts a loader without waiting for it, so the song is not cached until that
        // loader runs.
        service.switchCache("load.cache", false);
        assertFalse(service.isCached(SONG));
        runStarted(AudioCacheLoader.class);
        assertEquals("load.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(SONG));

        // LOAD_CACHE without a name reloads the current file.
        writeCacheFile(app, "load.cache", SONG, SONG + "2");
        service.onStartCommand(action("LOAD_CACHE"), 0, 2);
        runStarted(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "LOADED");
        assertTrue(service.isCached(SONG + "2"));
        // Reloading the same name keeps the service on the map registered under that name.
        assertSame(AudioCacheService.getCache("load.cache"), service.cache);

        // LOAD_CACHE with another name switches to that file.
        writeCacheFile(app, "other.cache", SONG + "3");
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"), 0, 3);
        runStarted(AudioCacheLoader.class);
        assertEquals("other.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // currentFilename follows the name given in the extra.
        assertEquals("other.cache", service.currentFilename);
        assertTrue(service.isCached(SONG + "3"));
    }

    @Test
    public void aMissingOrUnreadableCurrentFileGivesAnError() throws Exception
    {
        final AudioCacheService service = bind();

        // A file that was never written fails the load with ERROR.
        service.switchCache("missing.cache", false);
        runStarted(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");

        // The test expects a one-byte file to be unreadable as a cache.
        try (java.io.OutputStream out = app.openFileOutput("broken.cache", Context.MODE_PRIVATE))
        {
            out.write(7);
        }
        service.switchCache("broken.cache", false);
        runStarted(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");
        // take returns null here, showing no LOADED broadcast followed the error.
        assertNull(broadcasts.take(BROADCAST + "LOADED"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentList() throws Exception
    {
        writeCacheFile(app, "old.cache", SONG);
        final AudioCacheService service = bind();
        service.switchCache("current.cache", false);
        service.setItemFlag(SONG + "2", true);

        // The loader is started directly with FILENAME and MERGE_AND_DELETE, without any action on
        // the service.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        broadcasts.await(BROADCAST + "LOADED");

        // Both the old file's song and the one flagged beforehand are present, so the old list was
        // folded into the current one rather than replacing it.
        assertTrue(service.isCached(SONG));
        assertTrue(service.isCached(SONG + "2"));
        assertSame(service.cache, AudioCacheService.getCache("current.cache"));
        // The old name no longer has a registered map.
        assertNull(AudioCacheService.getCache("old.cache"));
        // The old file's removal is polled for rather than checked at once.
        waitUntil(() -> !app.getFileStreamPath("old.cache").exists());
        // After the merge, a notfound_ preference is set for the old file name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void aBoundClientQueriesAndMarksItems()
    {
        final AudioCacheService service = bind();
        final List<String> heard = new ArrayList<>();
        service.setStatusListener((key, status) -> heard.add(key + " " + status));

        service.setItemStatus(SONG, CacheItem.Status.DOWNLOADING);
        // The listener runs within setItemStatus, so the change is already recorded here.
        assertEquals("[" + SONG + " DOWNLOADING]", heard.toString());
        final Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals(SONG, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        // A DOWNLOADING item is in the map, but it does not count as cached until its downloaded
        // flag is set.
        assertTrue(service.isInCache(SONG));
        assertFalse(service.isCached(SONG));

        service.setItemFlag(SONG, true);
        service.setItemProgressStatus(SONG, 50, CacheItem.Status.DOWNLOADED);
        service.setItemProgress(SONG, 60);
        assertTrue(service.isCached(SONG));
        assertEquals(60, service.getItem(SONG).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(SONG).status);
        // Only the two status changes, DOWNLOADING and DOWNLOADED, reached the listener;
        // setItemFlag and setItemProgress did not call it.
        assertEquals(2, heard.size());
        assertEquals("a.mp3", service.getCachedFilename(SONG));
        assertEquals(new File(service.getCachePath(), "a.mp3").getAbsolutePath(), service.getCachedPath(SONG));
        assertFalse(service.isInCache(SONG + "2"));
        // An unknown key yields a READY item rather than null.
        assertEquals(CacheItem.Status.READY, service.getItem(SONG + "2").status);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
    {
        final AudioCacheService service = bind();
        final File song = cachedSong(service, SONG);
        service.setItemStatus(SONG, CacheItem.Status.DOWNLOADED);

        // DELETE removes the file, clears the downloaded flag and resets the item to READY.
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", SONG), 0, 2);
        assertEquals(SONG, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(song.exists());
        assertFalse(service.isCached(SONG));
        assertEquals(CacheItem.Status.READY, service.getItem(SONG).status);

        // A non-empty folder in the song's place cannot be deleted.
        final String stuck = "http://example.com/music/stuck.mp3";
        final File folder = new File(service.getCachedPath(stuck));
        // A child entry leaves a non-empty directory at the song's path, which File.delete cannot
        // remove.
        new File(folder, "inside").mkdirs();
        service.setItemFlag(stuck, true);
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", stuck), 0, 3);
        final Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the downloaded flag set.
        assertTrue(service.isCached(stuck));
    }

    @Test
    public void theLeastRecentlyUsedItemIsEvictedBeyondCapacity() throws Exception
    {
        final AudioCacheService service = bind();
        final File oldest = cachedSong(service, SONG);

        // Together with SONG this fills the cache to exactly its capacity, with SONG as the oldest
        // entry.
        for (int i = 1; i < AudioCacheService.getCacheCapacity(); i++)
        {
            service.setItemFlag(SONG + i, true);
        }
        assertTrue(service.isInCache(SONG));
        // One entry past capacity evicts the least recently used entry, SONG, deleting its file
        // and broadcasting DELETED.
        service.setItemFlag(SONG + "-last", true);

        assertEquals(SONG, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isInCache(SONG));
        assertFalse(oldest.exists());
    }

    @Test
    public void usingAnItemKeepsItFromEviction()
    {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each evicted key and whether its deletion
        // succeeded.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setFlag("a", true);
        map.setFlag("b", true);
        // Reading a marks it as recently used, which leaves b as the least recently used entry.
        map.getItem("a");

        // A third key added through setStatus evicts b, whose deletion is reported as successful
        // even though no file was ever created for it.
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertEquals("[b true]", deleted.toString());
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertTrue(map.contains("c"));
    }
}
