/*
 * Loads an audio cache map for a given file name on the IntentService worker thread and reports
 * the outcome through local broadcasts. On success it publishes the map via
 * AudioCacheService.putCacheMap and sends LOADED. Otherwise it sends CANCELLED, FILE_NOT_FOUND or
 * ERROR, copying the request's extras into each broadcast. Cancelling crosses threads:
 * onStartCommand and onDestroy run on the main thread and trip the CancelSignal that the worker
 * created for the running load, and the load checks that signal.
 */
package com.ixlerel.dev500880.app769356;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read on the main thread, hence volatile; it holds the
     * signal of the most recent load.
     */
    private volatile CancelSignal cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Destroying the service aborts a load still in progress through its signal.
        if(cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.ixlerel.dev500880.app769356.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        // The file name is the only required extra; if it is missing or empty, execution skips
        // straight to the ERROR broadcast at the end.
        final String fileName = intent.getStringExtra("com.ixlerel.dev500880.app769356.extra.FILENAME");

        if(fileName != null && fileName.length() > 0) {
            AudioCacheMap cacheMap;
            // The field is kept for onStartCommand; onDestroy may clear it while the load runs.
            final CancelSignal signal = cancelSignal = new CancelFlag();
            try {
                // Each request builds a fresh map with the default cache size. load may return
                // early once the signal is cancelled, which is why the signal is checked right
                // after it.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);
                cacheMap.load(this, fileName, signal);
                if (signal.isCancelled()) {
                    // Load was aborted so send 'CANCELLED' and exit
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The original extras are copied so receivers can match this broadcast to
                        // their request.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra("com.ixlerel.dev500880.app769356.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    // Load completed, store the map and send 'LOADED' and exit
                    AudioCacheService.putCacheMap(fileName, cacheMap);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } catch (FileNotFoundException e) {
                // Error file does not exists
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } catch (IOException e) {
                // Error reading file - send 'ERROR'
                e.printStackTrace();
            }
        }

        // Add error broadcast if we reach this line
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app769356.AudioCacheLoader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent == null || intent.getExtras() == null) {
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            broadcastIntent.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent would queue it behind the running
            // load; the queued CANCEL is then skipped there.
            if (action != null && action.equals("com.ixlerel.dev500880.app769356.AudioCacheLoader.action.CANCEL")) {
                // Only the load that is running is signalled. stopSelf then ends the service, and
                // onDestroy cancels the same signal again.
                if(cancelSignal != null)
                    cancelSignal.cancel();
                stopSelf();
            }
        }

        // Every intent, CANCEL included, goes to the base class, which queues it for the worker
        // thread and returns its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
