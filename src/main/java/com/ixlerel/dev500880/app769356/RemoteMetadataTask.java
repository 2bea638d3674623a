/*
 * Fetches a stream server's status page on a worker thread, parses its line into a MediaResult and
 * delivers it on the main thread. doInBackground stores the uri and an error code in fields that
 * onPostExecute later reads, so one instance serves a single execute. Every failure becomes null
 * in the background step, and onPostExecute turns that into onError followed by onResult with the
 * shared empty result.
 */
package com.ixlerel.dev500880.app769356;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream server's status page (7.html beside the stream) off the main thread. The page's
 * body holds one line: current listeners, online flag, peak listeners, max listeners, unique
 * listeners, bitrate and the stream title, separated by commas.
 */
public class RemoteMetadataTask extends LoadTask<String, MediaResult> {

    /**
     * Receives the status of one stream on the main thread. A failed read calls onError and then
     * onResult with MediaResult.empty().
     */
    public interface MediaCallback {
        void onResult(MediaResult result);

        void onError(String uri, int code);
    }

    /** The page holds no status line. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The connection or the read failed. */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Applies to both connecting and reading, so a silent server fails with ERROR_IO after at most
     * 15 seconds in either phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * (?is) makes the match ignore case and lets the dot span newlines; the lazy group stops at
     * the first closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");

    private final MediaCallback callback;
    private String uri;
    /**
     * Meaningful only when doInBackground returned null.
     */
    private int errorCode;

    public RemoteMetadataTask(MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaResult doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            Uri streamUri = Uri.parse(uri);
            URL statusUrl = new URL(streamUri.getScheme() + "://" + streamUri.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers hand the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 ends with ERROR_HTTP_STATUS before any body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Checked once per 4 KB chunk; a cancelled task stops reading, and AsyncTask then
            // skips onPostExecute.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            // The page is always decoded as UTF-8, whatever charset the server declares.
            MediaResult result = parse(page.toString("UTF-8"));
            if (result == null) {
                errorCode = ERROR_NOT_A_STATUS_PAGE;
            }
            return result;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the page's body is not a status line.
     */
    private static MediaResult parse(String page) {
        Matcher matcher = BODY.matcher(page);
        // Without a body element, the whole page is taken as the status line.
        String body = (matcher.find() ? matcher.group(1) : page).trim();
        // The limit of 7 keeps commas inside the title: "5,1,10,100,8,128,Song, Live" gives the
        // title "Song, Live".
        String[] fields = body.split(",", 7);
        // The six numeric fields are required and the title is optional.
        if (fields.length < 6) {
            return null;
        }
        try {
            // Html.fromHtml decodes entities in the title, so &amp; becomes &.
            MediaResult result = new MediaResult(fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "");
            // The page order differs from MediaResult's: "5,1,10,100,8,128" gives current 5,
            // online 1, peak 10, max 100, unique 8 and bitrate 128.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        // callback must be non-null, since the constructor does not check it.
        if (result == null) {
            callback.onError(uri, errorCode);
            result = MediaResult.empty();
        }
        callback.onResult(result);
    }
}
