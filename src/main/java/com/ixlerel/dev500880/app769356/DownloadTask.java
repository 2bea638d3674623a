/*
 * Streams an HTTP response body into a local file. A callback sizes the buffer, learns the
 * expected length and can halt the copy after any read. Status and content type are checked before
 * the file is opened, so a rejected response never creates a file. The complete flag links the two
 * finally blocks: the file is deleted unless the read loop reached the end of the stream.
 */
package com.ixlerel.dev500880.app769356;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL into a file, reporting progress to a callback that can stop it. A download
 * that fails or is stopped leaves no file behind.
 */
public final class DownloadTask {

    public interface ProgressCallback {
        /** Size of each read from the connection. */
        int getBufferSize();

        /** Called after each read with the bytes so far; returns true to stop the download. */
        boolean reportProgress(long bytesDownloaded);

        /** The length the server announced, or -1 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadTask() {
    }

    /**
     * Throws an IOException for a failed connection, an HTTP error status, or a content type
     * listed in unacceptableMimeTypes.
     */
    public static void download(String url, File file, String accept,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may wait up to 15 s and each read up to 30 s before an exception ends the
        // download.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        OutputStream out = null;
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            // Only a 2xx status passes. For example, a 404 or an unfollowed 3xx throws here,
            // before any file exists.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the type is lowercased: "Text/HTML;
                // charset=UTF-8" becomes "text/html". Entries in the collection must therefore be
                // lowercase to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, and that value is
            // passed on unchanged.
            callback.setTotalBytes(connection.getContentLengthLong());

            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Returning true leaves here with complete still false, so the outer finally
                    // deletes the partial file.
                    if (callback.reportProgress(total)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (out != null && !complete) {
                file.delete();
            }
        }
    }
}
