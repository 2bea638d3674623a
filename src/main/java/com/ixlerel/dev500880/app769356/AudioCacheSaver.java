/*
 * Runs each save request in turn on the IntentService's worker thread. On API 26 and higher,
 * onStartCommand posts a foreground notification before the request is queued. onHandleIntent
 * finds the map, saves it with a fresh cancel signal and takes the notification down after each
 * request. onDestroy cancels a save still running.
 */
package com.ixlerel.dev500880.app769356;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under the requested filename (AudioCacheService.getCacheMap) to
 * that file, one request at a time on a worker thread. The outcome is reported by a local SAVED,
 * CANCELLED or ERROR broadcast that carries the filename.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The same key carries the filename in the request and in every outcome broadcast, so
     * receivers can match a reply to its file.
     */
    static public final String EXTRA_FILENAME = "com.ixlerel.dev500880.app769356.extra.FILENAME";

    static final public String BROADCAST_SAVED = "com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.SAVED";
    static final public String BROADCAST_ERROR = "com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.ERROR";
    static final public String BROADCAST_CANCELLED = "com.ixlerel.dev500880.app769356.AudioCacheSaver.broadcast.CANCELLED";

    private static String channelId = "audio_cache";
    /**
     * A fixed id, so each request's notification replaces the previous one.
     */
    private static int foregroundNotificationId = R.id.audio_cache_save_notification;

    /**
     * True only after startForeground was called, so stopForeground runs only to undo it.
     */
    private boolean foregroundStarted;
    /**
     * Set only while a save runs, so onDestroy can cancel it.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager localBroadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void sendBroadcast(String action, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        // The default category is added so receivers filtering on it match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            // A cancelled save deletes its temporary file and leaves the named file unchanged.
            cancelSignal.cancel();
            cancelSignal = null;
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map must be registered under the same name as the file it is saved to.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            // With no map to save, the requester gets ERROR and no file is touched.
            sendBroadcast(BROADCAST_ERROR, filename);
        }
        else {
            // A new signal per request, so an earlier cancel does not affect this save.
            cancelSignal = new CancelFlag();
            try {
                cacheMap.save(this, filename, cancelSignal);
                // A cancel that arrives during the save is reported as CANCELLED rather than
                // SAVED, even though save() returned without an error.
                sendBroadcast(cancelSignal.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED, filename);
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException also covers a failed rename; the named file then keeps its
                // earlier contents.
                sendBroadcast(BROADCAST_ERROR, filename);
            }
            cancelSignal = null;
        }
        // The notification goes after every request, and the next request's onStartCommand posts
        // it again.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    /**
     * Started with startForegroundService, so the notification is posted before the save is
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a real request on API 26 and higher is put in the foreground.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foregroundStarted = true;
            startForeground(foregroundNotificationId, notification);
        }
        // The framework's IntentService handling queues the intent for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
