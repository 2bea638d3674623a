/*
 * Marks one audio cache entry as downloaded in the background and reports the outcome through
 * local broadcasts. For ACTION_SET_DOWNLOADED, onHandleIntent checks three string extras, loads
 * the named cache map file, sets path, cached flag and DOWNLOADED status for the key, and saves
 * the map back under the same filename. Each outcome (saved, error or cancelled) is broadcast with
 * the request's extras copied in. onStartCommand runs on the main thread before each intent is
 * queued. It raises a foreground notification on Android O and later, and for ACTION_CANCEL it
 * trips the cancel signal that the worker thread shares through a volatile field.
 */
package com.ixlerel.dev500880.app769356;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	/**
	 * Acted on in onStartCommand; onHandleIntent receives it later and does nothing with it.
	 */
	static public final String ACTION_CANCEL = "com.ixlerel.dev500880.app769356.AudioCacheUpdater.action.CANCEL";
	static public final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev500880.app769356.AudioCacheUpdater.action.SET_DOWNLOADED";
	
	/**
	 * This extra, EXTRA_KEY and EXTRA_PATH must all be non-empty, or the request ends with
	 * BROADCAST_ERROR and no file is touched.
	 */
	static public final String EXTRA_CACHE_FILENAME = "com.ixlerel.dev500880.app769356.extra.AUDIO_CACHE_FILENAME";
	static public final String EXTRA_KEY = "com.ixlerel.dev500880.app769356.extra.KEY";
	static public final String EXTRA_PATH = "com.ixlerel.dev500880.app769356.extra.PATH";
	
	/**
	 * Receivers get the request's extras on these broadcasts, so they can tell which key the
	 * result belongs to.
	 */
	static final public String BROADCAST_SAVED = "com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.SAVED";
	static final public String BROADCAST_ERROR = "com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.ERROR";
	static final public String BROADCAST_CANCELLED = "com.ixlerel.dev500880.app769356.AudioCacheUpdater.broadcast.CANCELLED";

    /**
     * onCreate registers the channel under this id, and onStartCommand posts the notification to
     * it.
     */
    private static String channelId = "audio_cache";
    private static int foregroundNotificationId = R.id.audio_cache_save_notification;

    /**
     * Records whether startForeground was called, so the notification is removed at the end of
     * onHandleIntent or in onDestroy.
     */
    private boolean foregroundStarted;
	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onStartCommand
	 * and onDestroy.
	 */
	private volatile CancelSignal cancelSignal;
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Unlike the cancelled broadcast, this also checks that the extras are non-null before copying
	 * them.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null)
			broadcastIntent.putExtras(intent.getExtras());
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, which is also the only level where onStartCommand posts
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
            // Hidden from the lock screen, with no badge, light or vibration, so saving stays
            // unobtrusive.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
	}
	
	@Override
	public void onDestroy() {
		// Trips any load or save still running, so the worker can stop when the service is torn
		// down.
		if (cancelSignal != null) {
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SET_DOWNLOADED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
				// The checks run in the order filename, key, path, and the first empty one sends
				// the error broadcast.
				if (filename == null || filename.length() <= 0) {
					sendErrorBroadcast(intent);
				}
				else {
					final String key = intent.getStringExtra(EXTRA_KEY);
					if (key == null || key.length() <= 0) {
						sendErrorBroadcast(intent);
					}
					else {
						final String path = intent.getStringExtra(EXTRA_PATH);
						if (path == null || path.length() <= 0) {
							sendErrorBroadcast(intent);
						}
						else {
							AudioCacheMap cacheMap = new AudioCacheMap();
							
							// Kept in a field so onStartCommand, on the main thread, can cancel it
							// while the load runs here. onDestroy may clear the field meanwhile,
							// so this thread reads the signal from its own variable.
							CancelSignal signal = cancelSignal = new CancelFlag();
							// Tells whether the load succeeded, or found no file, so that the
							// entry may be updated and saved.
							boolean ok = true;
							try {
								cacheMap.load(this, filename, signal);
								// The load can return normally after a cancel, so only the signal
								// tells a cancelled load from a finished one.
								if (signal.isCancelled()) {
									sendCancelledBroadcast(intent);
									ok = false;
								}
								cancelSignal = null;
							}
							catch (FileNotFoundException e) {
								// no saved cache yet: continue with an empty map
							}
							catch (IOException e) {
								e.printStackTrace();
								sendErrorBroadcast(intent);
								ok = false;
								cancelSignal = null;
							}
							
							// For example, key "a" with path "/x" gets path "/x", cached true and
							// status DOWNLOADED, and then the whole map is written back.
							if (ok) {
								cacheMap.setPath(key, path);
								cacheMap.setCached(key, true);
								cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

								// From here, ok means an outcome was already broadcast. It stays
								// false only when saving throws, and that leads to the error
								// broadcast below.
								ok = false;
								if (filename != null && filename.length() > 0) {
									signal = cancelSignal = new CancelFlag();
									try {
										cacheMap.save(this, filename, signal);
										// A cancelled save counts as handled: it sends only the
										// cancelled broadcast, never the error one.
										if (signal.isCancelled()) {
											sendCancelledBroadcast(intent);
											ok = true;
										}
										else {
											cancelSignal = null;
											Intent broadcastIntent = new Intent();
											broadcastIntent.setAction(BROADCAST_SAVED);
											broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
											if (intent != null)
												broadcastIntent.putExtras(intent.getExtras());
											localBroadcaster.sendBroadcast(broadcastIntent);
											ok = true;
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
								if (!ok)
									sendErrorBroadcast(intent);
							}
						}
					}
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
        // Runs after every intent, so the notification is gone between requests, and the next
        // onStartCommand posts it again.
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
            String action = intent.getAction();
            // Cancelling here rather than in onHandleIntent matters because the worker may still
            // be busy with an earlier request.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                stopForeground(true);
                foregroundStarted = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread and returns the
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
