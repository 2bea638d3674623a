/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the track,
 * its playlist folder and the sound type. openAudio picks the stream to read from, and
 * copyToMediaStore writes the audio and returns its media store uri, which then becomes the system
 * default. getDirectory ties each type to its shared folder, and exactly one local broadcast goes
 * out per request.
 */
package com.ixlerel.dev500880.app769356;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track's audio is
 * copied to the shared folder of that kind in the media store and set as the default.
 * The result is sent as a local broadcast: RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * A missing track, or a track without a uri, skips all work and ends in BROADCAST_ERROR.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_ITEM";
    /**
     * Read only for asset tracks, as the folder their uri is relative to.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev500880.app769356.SetRingtoneService.AUDIO_FOLDER";
    /** One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both broadcasts carry no extras, so a receiver learns only success or failure, not which
     * type was set.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev500880.app769356.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app769356.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error, so an early exit or an exception leaves it unchanged; only a
        // completed set switches it.
        String action = BROADCAST_ERROR;
        try {
            if (item != null && item.uri != null) {
                Uri uri = copyToMediaStore(openAudio(item, folder), item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent after the try, so it goes out on success and on failure alike.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Assets are read relative to the playlist folder, e.g. folder "music" and uri "a.mp3" read
     * "music/a.mp3"; a web track from its downloaded copy, else from its address; other tracks
     * are read from the file the uri names.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder reads the uri from the asset root.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            // A null map or an uncached uri falls through to the web address, so the download then
            // happens inside this call.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            return cacheMap != null && cacheMap.isCached(item.uri) ? new FileInputStream(cacheMap.getPath(item.uri)) : new URL(item.uri).openStream();
        }
        // Any other uri is taken as a plain file path, e.g. /sdcard/Ringtones/bell.wav.
        return new FileInputStream(item.uri);
    }

    /**
     * Copies the audio into the shared folder of the sound's type and returns its media store
     * entry. From Android 10 shared storage is written through the media store itself.
     */
    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // The name is the last path segment, so a web uri ending in /song.mp3 gives song.mp3. It
        // serves as the stored file's name and as the title when the track has none.
        String name = new File(item.uri).getName();
        String directory = getDirectory(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // For each of the three known types exactly one flag is true, so the sound is listed under
        // that kind only.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        OutputStream out;
        // On Android 10 and later the row is inserted first, and the audio is written through its
        // content uri under the relative path of the kind's folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = resolver.openOutputStream(uri);
        } else {
            // Older versions write straight into the public folder, creating it when missing, and
            // record the absolute path in DATA for the insert that follows the copy.
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            folder.mkdirs();
            File file = new File(folder, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
        }
        try {
            // Copies in 8192-byte chunks until read returns -1. The finally block closes both
            // streams even when a read or write throws.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        // Only before Android 10 is uri still null here, so the row is inserted only after the
        // copy has completed.
        if (uri == null) {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uri;
    }

    /**
     * Notification and alarm map to their own folders; every other type value, ringtone included,
     * uses the ringtones folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
