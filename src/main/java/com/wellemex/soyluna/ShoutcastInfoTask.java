/*
 * Fetches a stream server's status page in the background and parses it into a ShoutcastInfo.
 * doInBackground records the URL and a status code in fields. onPostExecute then reports both
 * through the Listener, status first, followed by the parsed info or the shared empty one.
 */
package com.wellemex.soyluna;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the /7.html status line of a SHOUTcast v1 stream's server:
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onTrackResult(ShoutcastInfo info);

        /**
         * The HTTP code of the fetch; -1 when it failed, -3 when the page held no status line.
         */
        void onStatus(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int code;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        url = streamUrls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port but replaces the path with /7.html. A URL
            // without a port keeps -1, which means the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Without a browser's User-Agent, a SHOUTcast v1 server sends the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            code = connection.getResponseCode();
            // Any non-200 response is reported as that HTTP code, with no info.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = Playlist.readAll(in);
            }
            // The body is the text between the tags, and start + 6 skips the six characters of
            // "<body>".
            int start = page.indexOf("<body>");
            int end = page.indexOf("</body>");
            // The limit of 7 keeps commas inside the title. For example, "3,1,10,100,5,128,Artist,
            // Song" gives fields[6] = "Artist, Song". A page without both tags in order gives no
            // fields.
            String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
            if (fields.length != 7) {
                code = -3;
                return null;
            }
            ShoutcastInfo info = new ShoutcastInfo();
            // The field order is current, status, peak, max, unique listeners, bitrate, then
            // title. Any non-numeric figure throws and is reported as -3.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // Unlike the figures, the title is not trimmed.
            info.streamTitle = fields[6];
            return info;
        } catch (NumberFormatException e) {
            code = -3;
            return null;
        } catch (IOException e) {
            // Malformed URLs are IOExceptions too, so they are reported as -1.
            code = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onStatus(url, code);
        // Listeners never receive null; a failed fetch yields the shared empty instance.
        listener.onTrackResult(info != null ? (ShoutcastInfo) info : ShoutcastInfo.empty());
    }
}
