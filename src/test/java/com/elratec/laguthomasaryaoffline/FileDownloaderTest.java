/*
 * Runs AudioCacheService's download path against a small HTTP server bound to loopback on a free
 * port. Each test queues a URL on a bound service instance, then runs the FileDownloader service
 * that the queue started. It then waits for the local broadcast it expects and checks the cache
 * item's status, the files on disk and the foreground notification. The server's reply depends on
 * the path, so one server covers the success, HTML and 404 cases.
 */
package com.elratec.laguthomasaryaoffline;

import static com.elratec.laguthomasaryaoffline.AudioCacheServiceTest.BROADCAST;
import static com.elratec.laguthomasaryaoffline.AudioCacheServiceTest.EXTRA;
import static com.elratec.laguthomasaryaoffline.ServiceTestSupport.runStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

/**
 * Downloads from an HTTP server on this machine's loopback that each test starts itself.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * Filled from seed 7 in setUp, so the song bytes are the same on every run and can be compared
     * byte for byte after the download.
     */
    private final byte[] body = new byte[5000];
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private Application app;
    private ServiceTestSupport broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        new Random(7).nextBytes(body);
        // Port 0 lets the system choose a free port; url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A path ending in song.mp3 gets the 5000 random bytes as audio/mpeg. Any other path gets
        // a tiny HTML page, with status 404 for missing.mp3 and 200 otherwise. The Accept header
        // of the latest request is kept for the test to check.
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            final byte[] reply = path.endsWith("song.mp3") ? body : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("song.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        broadcasts = new ServiceTestSupport(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding directly gives the test the same service object the app would use, so it can
        // call queueDownload and read items without sending intents.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown()
    {
        broadcasts.unregister();
        // The service is destroyed before the server stops, so no download is left pointing at a
        // closed port.
        controller.destroy();
        server.stop(0);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/music/" + name;
    }

    @Test
    public void downloadFetchesTheSongIntoTheCache() throws Exception
    {
        service.switchCache("download.cache", false);
        final String song = url("song.mp3");
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The autoplay PendingIntent rides along with the download request and is expected to be
        // sent once the song is saved.
        service.onStartCommand(new Intent("com.example.songoffline.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        // Before FileDownloader runs, the item is only queued, with a temp path of the cached path
        // plus TEMP_SUFFIX. The service has already gone to the foreground with the download
        // notification.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(song).status);
        assertEquals(service.getCachedPath(song) + AudioCacheMap.TEMP_SUFFIX, service.getItem(song).tempPath);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        assertNotNull(runStarted(FileDownloader.class));
        assertEquals(service.getCachedPath(song), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        assertEquals("audio/*", acceptHeader);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getCachedPath(song)).toPath()));
        // After success only the final file remains; the temp file is gone.
        assertFalse(new File(service.getItem(song).tempPath).exists());
        assertTrue(service.isCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A finished download also starts AudioCacheSaver.
        assertNotNull(runStarted(AudioCacheSaver.class));
    }

    @Test
    public void htmlPagesAndHttpErrorsAreRefused()
    {
        // page.mp3 is answered with 200 and an HTML body, and missing.mp3 with 404. Both must end
        // as ERROR, with neither the cached file nor its temp file left behind.
        for (String name : new String[] {"page.mp3", "missing.mp3"})
        {
            final String song = url(name);
            assertTrue(service.queueDownload(song));
            runStarted(FileDownloader.class);

            assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains(name));
            assertEquals(CacheItem.Status.ERROR, service.getItem(song).status);
            assertFalse(service.isCached(song));
            assertFalse(new File(service.getCachedPath(song)).exists());
            assertFalse(new File(service.getCachedPath(song) + AudioCacheMap.TEMP_SUFFIX).exists());
        }
    }

    @Test
    public void aCachedSongIsNotDownloadedAgain() throws Exception
    {
        final String song = url("song.mp3");
        AudioCacheServiceTest.cachedSong(service, song);

        // queueDownload returns true for an already cached song, but only broadcasts
        // ALREADY_IN_CACHE and starts no FileDownloader.
        assertTrue(service.queueDownload(song));
        assertEquals(song, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(runStarted(FileDownloader.class));
        // An empty URL is refused outright.
        assertFalse(service.queueDownload(""));
        // Neither request starts a download, so neither leaves a download notification behind.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        // The cache is switched after the song is queued but before the download runs. This checks
        // where the finished download gets recorded.
        service.switchCache("before.cache", false);
        final String song = url("song.mp3");
        service.queueDownload(song);
        service.switchCache("after.cache", false);

        runStarted(FileDownloader.class);
        // AudioCacheUpdater may be started only after the download thread finishes, so it is
        // polled for rather than run at once.
        ServiceTestSupport.waitUntil(() -> runStarted(AudioCacheUpdater.class) != null);
        assertEquals(song, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // The song lands in before.cache, read from its file, while the current cache,
        // after.cache, does not list it.
        assertTrue(AudioCacheServiceTest.readCacheFile(app, "before.cache").exists(song));
        assertFalse(service.isInCache(song));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
