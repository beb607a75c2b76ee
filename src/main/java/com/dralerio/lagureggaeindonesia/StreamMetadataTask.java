/*
 * Runs as an AsyncTask. doInBackground turns the stream URL into its /7.html status-page URL,
 * fetches about 16 KB of it at most, strips the HTML and hands the text to
 * ShoutcastMetadata.parse. Failures are recorded in the url and error fields and returned as null.
 * onPostExecute, on the main thread, then calls onError with those fields, or onMetadataReady on
 * success.
 */
package com.dralerio.lagureggaeindonesia;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Shoutcast stream's status from the /7.html page on the stream's host and port. The
 * listener gets either the metadata or an error with the stream URL and one of the codes below.
 */
public class StreamMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /**
     * The URL is not an http or https URL with a host.
     */
    public static final int ERROR_BAD_URL = -1;
    /**
     * The page could not be fetched; trying again later may work.
     */
    public static final int ERROR_IO = -2;
    /**
     * The server answered with something other than a 7.html status page.
     */
    public static final int ERROR_BAD_PAGE = -3;

    public interface Listener {
        void onMetadataReady(ShoutcastMetadata metadata);

        /**
         * url is the stream URL the task was given.
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 8000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String url;
    /**
     * Set only before a null return and read in onPostExecute, which AsyncTask runs after
     * doInBackground with its writes visible.
     */
    private int error;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        url = params[0];
        URL statusPage;
        try {
            URL stream = new URL(url);
            if (!("http".equals(stream.getProtocol()) || "https".equals(stream.getProtocol()))
                    || stream.getHost().length() == 0) {
                error = ERROR_BAD_URL;
                return null;
            }
            // Keeps protocol, host and port and drops path and query: a stream at
            // host:8000/stream?type=mp3 is asked for host:8000/7.html. A port of -1 means the
            // protocol's default.
            statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            return null;
        }

        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server sends the audio itself instead of the page to other agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try {
                String contentType = connection.getContentType();
                // A content type starting with audio/ means the server sent the stream instead of
                // the page despite the User-Agent.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || (contentType != null && contentType.startsWith("audio/"))) {
                    error = ERROR_BAD_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // disconnect runs on every path, including the early ERROR_BAD_PAGE return.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        }

        Matcher body = BODY.matcher(page);
        ShoutcastMetadata metadata = ShoutcastMetadata.parse(
                Html.fromHtml(body.find() ? body.group(1) : page).toString());
        if (metadata == null) {
            error = ERROR_BAD_PAGE;
        }
        return metadata;
    }

    private String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reading stops once 16 KB or more is buffered, so the page can exceed the cap by up
            // to one 4 KB read; cancelling also stops it early.
            while (bytes.size() < MAX_PAGE_BYTES && !isCancelled() && (count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata != null) {
            listener.onMetadataReady(metadata);
        } else {
            listener.onError(url, error);
        }
    }
}
