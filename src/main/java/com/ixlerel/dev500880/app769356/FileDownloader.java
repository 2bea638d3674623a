package com.ixlerel.dev500880.app769356;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Work runs one intent at a time on a worker thread. Cancel requests arrive through onStartCommand
 * on the main thread, so the shared state is volatile.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel broadcast.
     *
     * <p>It is sent when a file download has been cancelled.</p>
     */
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev500880.app769356.FileDownloader.broadcast.CANCELLED";
    /**
     * Downloaded broadcast.
     *
     * <p>It is sent when a file is successfully downloaded.</p>
     */
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev500880.app769356.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Downloading broadcast.
     *
     * <p>It is sent when a file download has started.</p>
     */
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev500880.app769356.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Error broadcast.
     *
     * <p>It is sent when an error occurs.</p>
     */
    public static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app769356.FileDownloader.broadcast.ERROR";
    /**
     * Progress broadcast.
     *
     * <p>It is sent to send events during a file download.</p>
     * <p>It includes information about the amount of bytes downloaded.</p>
     */
    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev500880.app769356.FileDownloader.broadcast.PROGRESS";
    /**
     * Cancel action.
     *
     * <p>Intent sent to cancel a file download.</p>
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev500880.app769356.FileDownloader.action.CANCEL";
    /**
     * Uri extra.
     *
     * <p>Uri of the file to download or to check if the download of which should be cancelled.</p>
     * <p>It is a String value.</p>
     */
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev500880.app769356.extra.FROM_URI";
    /**
     * Progress bytes extra.
     *
     * <p>It includes information about the amount of bytes downloaded for a file.</p>
     * <p>It is a long value.</p>
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev500880.app769356.extra.PROGRESS_BYTES";
    /**
     * Total bytes extra.
     *
     * <p>It includes information about the total amount of bytes to download for a file.</p>
     * <p>It is a long value.</p>
     */
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev500880.app769356.extra.TOTAL_BYTES";
    /**
     * Error message extra.
     *
     * <p>Contains the error message which occurred during a file download.</p>
     * <p>It is a String value.</p>
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev500880.app769356.extra.ERROR_MESSAGE";
    /**
     * Download file path extra.
     *
     * <p>File path at which the file is downloaded.</p>
     * <p>It is a String value.</p>
     */
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev500880.app769356.extra.TO_PATH";
    /**
     * Accept header extra.
     *
     * <p>It is a String value.</p>
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev500880.app769356.extra.ACCEPT_HEADER";
    /**
     * Unacceptable mime types extra.
     *
     * <p>It is an ArrayList<String> value.</p>
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev500880.app769356.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Overwrite extra.
     *
     * <p>It is a boolean value.</p>
     */
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev500880.app769356.extra.OVERWRITE";
    /**
     * Timestamp extra.
     *
     * <p>Timestamp value identifying a file download, compared when a cancel request arrives.</p>
     */
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev500880.app769356.extra.TIMESTAMP";
    /**
     * Intent service name.
     */
    private static final String BASE_LABEL = "FileDownloader";

    /** Set when the service has been cancelled. */
    private volatile boolean cancelled;
    /**
     * Uri of the file, which is currently downloaded, or was download recently. It is used to identify the file and
     * check which file are we cancelling.
     */
    private volatile String uri;
    /**
     * A value of 0 means no timestamp was given. Cancel matching treats 0 as matching any
     * download.
     */
    private volatile long timestamp;
    /** The local broadcast manage. */
    LocalBroadcastManager broadcastManager;
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super(BASE_LABEL);
    }

    /**
     * Downloads the file at given uri (from) and returns it at 'to'.
     *
     * @param from      original file uri
     * @param to        destination local file path
     * @param accepts   Accept header value for the request
     * @param blacklist mime types of files known to be non-downloadable
     * @param replace   true to overwrite the local file if it already exists
     * @param original  intent whose extras are copied into the broadcasts
     * @return the local file, or null when the download failed
     */
    private File downloadFile(final String from, final String to, final String accepts, final Collection<String> blacklist, final boolean replace, final Intent original) {
        if (from == null || to == null) {
            return null;
        }

        final File file;
        File destination = new File(to);

        // This IllegalArgumentException is unchecked, so it escapes the IOException handler below
        // and no error broadcast is sent.
        if (destination.isDirectory()) {
            String filename = URLUtil.guessFileName(from, null, null);
            if (filename != null) {
                file = new File(destination, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        } else {
            file = destination;
        }

        // The existing file counts as a success. The caller then broadcasts DOWNLOADED without any
        // DOWNLOADING first.
        if (!replace && file.exists()) {
            // This means that the file had been downloaded earlier.
            return file;
        }

        final WifiManager.WifiLock wifiLock;
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however often it was
                // acquired. The finally block releases it on every exit, including the normal
                // return.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock cannot be acquired, the download still goes ahead without it.
                    e.printStackTrace();
                }
            }

            final String path = file.getAbsolutePath();

            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (original != null) {
                // The original extras go in first, so the uri and path put after them replace any
                // values of the same key.
                broadcast.putExtras(original.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, from);
            broadcast.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(broadcast);

            // Kept in a field so onStartCommand and onDestroy can set its cancel flag while the
            // download runs. Each download gets a new listener.
            listener = new DownloadProgressListener(from, new Intent(original));
            DownloadTask.download(from, file, accepts, blacklist, listener);

            // The file is returned even when the task stopped early. onHandleIntent checks the
            // cancel flag before it reports success.
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(from, e.getMessage(), original);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(final String from, final Intent original) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null && original.getExtras() != null) {
            broadcast.putExtras(original.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String from, final String error, final Intent original) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null && original.getExtras() != null) {
            broadcast.putExtras(original.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcasts download progress and carries the cancel flag for a running download. */
    final class DownloadProgressListener implements DownloadTask.ProgressCallback {

        private String uri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never below 2 MiB. For example, 100,000,000
            // bytes gives 5,000,000, while 10,000,000 bytes gives 500,000 and so 2,097,152 is
            // used. Before setTotalBytes is called the total is 0, which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long bytesDownloaded) {
            // Once cancelled, no more progress broadcasts are sent.
            if (!cancelled) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // True tells the download task to stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker may still be inside a download, so both flags are set to let it stop.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        // Stored so that cancel requests can be matched against the current or most recent
        // download.
        uri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String to = intent.getStringExtra(EXTRA_TO_PATH);
        final String accepts = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> blacklist = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is overwritten.
        final boolean replace = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (this.uri == null || to == null) {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File localFile = downloadFile(uri, to, accepts, blacklist, replace, intent);
        // Checked before the result, so a cancelled download never reports DOWNLOADED. A cancel
        // sent through ACTION_CANCEL has already produced one CANCELLED broadcast, so this sends a
        // second one.
        if (cancelled) {
            broadcastCancelled(uri, intent);
            return;
        }

        // A null file means an error broadcast has already gone out.
        if (localFile != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, uri);
            broadcast.putExtra(EXTRA_TO_PATH, localFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Handles the cancel action for the current download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null && action.equals(ACTION_CANCEL)) {
            final String check = intent.getStringExtra(EXTRA_FROM_URI);
            final long checkTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // A request older than the current download is ignored. For example, if the download
            // has timestamp 1000, a cancel with 900 is ignored, while 1000 or 1200 cancels it.
            boolean cancel = checkTimestamp == 0 || timestamp == 0 || checkTimestamp >= timestamp;
            // A null uri cancels whatever is running. An empty uri never cancels. Any other uri
            // must equal the current one and pass the timestamp rule.
            if (check == null || (check.length() > 0 && check.equals(uri) && cancel)) {
                // cancel the currently downloading or last finished download
                cancelled = true;
                if (listener != null) {
                    listener.cancelled = true;
                }
                broadcastCancelled(uri, intent);
                stopSelf(); // no more downloading in this service
            }
        }
        // Cancel intents also reach super, so they are queued like any other intent; onHandleIntent
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
