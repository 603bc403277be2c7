/*
 * Tests ShoutcastInfoTask and AssetTrackInfoLoader apart from the screens. With AsyncTasks running
 * inline, fetch() runs a task and idles the looper, so its callbacks land before the assertions.
 * The listener appends status codes and results to one list, so each fetch adds a code and then a
 * result. Index pairs 0-1, 2-3 and 4-5 therefore belong to the first, second and third fetch.
 */
package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final List<Object> results = new ArrayList<>();
    private final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
        @Override
        public void onTrackResult(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onStatus(String url, int code) {
            results.add(code);
        }
    };

    @Before
    public void setUp() {
        TestServices.runTasksInline();
    }

    private void fetch(String url) {
        new ShoutcastInfoTask(listener).execute(url);
        TestServices.idle();
    }

    @Test
    public void shoutcastStatusLineGivesTheFigures() throws Exception {
        try (SampleServer server = new SampleServer(0)) {
            // SampleServer(0) binds a free port. "stream" has no extension, so the sample resource
            // is served as audio/mpeg, and the task reads the figures and title it carries.
            fetch(server.url("stream"));
        }
        assertEquals(200, results.get(0));
        ShoutcastInfo info = (ShoutcastInfo) results.get(1);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Sample Artist - Song, Live", info.getStreamTitle());
    }

    @Test
    public void missingOrUnreadablePageGivesTheCodeAndTheEmptyResult() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>not a status line</body></html>".getBytes();
            // The first request answers 200 with a page that holds no status line, and every later
            // request answers 404. The three fetches therefore see a bad page, a missing page and
            // a stopped server.
            exchange.sendResponseHeaders(requests.getAndIncrement() == 0 ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        fetch(url);
        fetch(url);
        server.stop(0);
        fetch(url);
        // A 200 page without the status line reports -3, a 404 reports the code itself, and a
        // refused connection after stop(0) reports -1. Each code is followed by the one shared
        // empty result, hence assertSame.
        assertEquals(-3, results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
        assertEquals(404, results.get(2));
        assertSame(ShoutcastInfo.empty(), results.get(3));
        assertEquals(-1, results.get(4));
        assertSame(ShoutcastInfo.empty(), results.get(5));
    }

    @Test
    public void assetLoaderReadsTheTags() throws Exception {
        String path = "Audio366228/playlist_832988_702461_366228/song1.mp3";
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        // The metadata is keyed by the asset's descriptor, offset and length, so the loader must
        // hand the retriever that same range for the tags to be found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20240101");
        List<TrackInfo> infos = new ArrayList<>();
        new AssetTrackInfoLoader(infos::add).execute(fd);
        new AssetTrackInfoLoader(infos::add).execute(RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio366228/playlist_832988_702461_366228/song2.mp3"));
        // Both loads ran inline on execute. Idling delivers their results in order, song1 first.
        TestServices.idle();
        assertEquals("Artist", infos.get(0).artist);
        assertEquals("Album", infos.get(0).album);
        // The full date tag registered above comes back as a four-digit year.
        assertEquals("2024", infos.get(0).year);
        // song2 has no registered metadata, and the loader reports that as null.
        assertNull(infos.get(1));
    }
}
