/*
 * Drives AudioCacheService directly, through onStartCommand intents and its public methods,
 * against a local SampleServer. Background tasks run inline and the service's DOWNLOADED, ERROR
 * and DELETED broadcasts are recorded in order. The tests cover downloading and deleting, a failed
 * download, a cancel delivered before the download runs, entries kept across cache files, and
 * saving and loading a cache file.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's broadcast actions; setUp records the three that end in DOWNLOADED,
     * ERROR and DELETED.
     */
    private static final String BROADCAST = "com.wellemex.soyluna.AudioCache.broadcast.";
    private final Context context = RuntimeEnvironment.getApplication();
    private SampleServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new SampleServer(0);
        CacheSettings.init(context);
        // Settings and task mode are set before the service is built, because create() runs
        // onCreate at once.
        TestServices.runTasksInline();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Recording starts after creation, so broadcasts.get(0) is the first broadcast caused by
        // the test itself.
        broadcasts = TestServices.record(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "DELETED");
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server closes, so no download outlives the server it
        // reads from.
        controller.destroy();
        server.close();
    }

    /**
     * Wraps an action suffix and the URL extra into the intent the service reads; the start id is
     * always 1.
     */
    private void start(String action, String url) {
        service.onStartCommand(new Intent("com.wellemex.soyluna.AudioCache.action." + action)
                .putExtra("com.wellemex.soyluna.extra.FROM_URI", url), 0, 1);
    }

    @Test
    public void downloadLandsAtTheCachePathAndDeleteRemovesIt() throws Exception {
        String url = server.url("remote1.mp3");
        start("DOWNLOAD", url);
        TestServices.runStarted();
        String path = service.getItemPath(url);
        assertTrue(path.startsWith(CacheSettings.getDirectory()));
        // The cached file has the exact byte count of remote1.mp3 as served by SampleServer.
        assertEquals(1152, new File(path).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.isItemCached(url));
        assertEquals(url, broadcasts.get(0).getStringExtra("com.wellemex.soyluna.extra.FROM_URI"));
        // Asking again for a URL that is already cached still reports true.
        assertTrue(service.downloadItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        start("DELETE", url);
        TestServices.idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        // Index 1 follows the DOWNLOADED broadcast at index 0.
        assertEquals(BROADCAST + "DELETED", broadcasts.get(1).getAction());
    }

    @Test
    public void failedDownloadReportsTheKeyAndTheMessage() throws Exception {
        String url = server.url("missing.mp3");
        // The request is accepted at once; the 404 only shows up later, as an ERROR state and
        // broadcast.
        assertTrue(service.downloadItem(url));
        TestServices.runStarted();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        Intent error = broadcasts.get(0);
        // The error names the failed URL under the FILE extra, and its message carries the HTTP
        // status.
        assertEquals(url, error.getStringExtra("com.wellemex.soyluna.extra.FILE"));
        assertTrue(error.getStringExtra("com.wellemex.soyluna.extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String url = server.url("episode1.mp3");
        service.downloadItem(url);
        service.cancelDownload(url);
        // downloadItem and cancelDownload each start FileDownloader; the two intents are taken in
        // that order.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The cancel is delivered before the download is handled, so the download sees the cancel
        // when it runs and ends CANCELLED with no file left.
        Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(cancel, 0, 1);
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        TestServices.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void switchingFilesKeepsTheGlobalEntriesAndAnnouncesADownloadOnce() throws Exception {
        String url = server.url("remote1.mp3");
        // The entry is set before any cache file is chosen, and stays QUEUED after switching to
        // a.cache.
        service.setItemStatus(url, CacheItem.CacheState.QUEUED);
        service.selectFile("a.cache");
        TestServices.runStarted();
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);

        service.downloadItem(url);
        service.selectFile("b.cache");
        // Resetting to QUEUED after switching to b.cache does not lead to a second DOWNLOADED
        // broadcast, which the count of one below checks.
        service.setItemStatus(url, CacheItem.CacheState.QUEUED);
        TestServices.runStarted();
        assertEquals(1, broadcasts.stream().filter(b -> b.getAction().equals(BROADCAST + "DOWNLOADED")).count());
        // The download finished while a.cache was selected is still recorded in a.cache.
        assertTrue(AudioCacheService.getCache("a.cache").isCached(url));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        String url = server.url("episode2.mp3");
        service.selectFile("saved.cache");
        TestServices.runStarted();
        service.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        service.setItemProgress(url, 1234);
        service.onStartCommand(new Intent("com.wellemex.soyluna.AudioCache.action.SAVE_CACHE"), 0, 1);
        TestServices.runStarted();
        assertTrue(context.getFileStreamPath("saved.cache").exists());

        // The state is changed after saving, so LOAD_CACHE has to restore DOWNLOADED and the 1234
        // progress from the file.
        service.setItemStatus(url, CacheItem.CacheState.ERROR);
        service.onStartCommand(new Intent("com.wellemex.soyluna.AudioCache.action.LOAD_CACHE"), 0, 1);
        TestServices.runStarted();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertEquals(1234, service.getCacheItem(url).progress);
    }
}
