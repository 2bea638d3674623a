/*
 * Runs the EXPAND, SAVE, LOAD and CANCEL jobs through each of four playlist-manager
 * IntentServices, building every intent as its screen would, and checks the broadcasts, the status
 * each manager reports, its playlist and its JSON file. Each Manager entry bundles the parts that
 * differ between services: the action prefix, from differently named getters, and static methods
 * to read the status and to get or set the current playlist. The helpers run in this order:
 * start() registers the listener and creates the service, then send() delivers one intent and runs
 * the worker and main loopers to completion before anything is asserted.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Each job runs through all four playlist managers, as their screens send it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This extra prefix is the same for all four managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app769356.PlaylistManager.extra.";

    /** One manager and the names its screen reaches it by. */
    private static class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final String prefix;
        /**
         * The status reader takes the running service as its context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        /**
         * The indices are fixed: files at 0, titles at 1, descriptions at 2 and track types at 3,
         * read in that order by expand().
         */
        final int[] arrays;

        Manager(Class<? extends IntentService> type, String screen, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist, int... arrays) {
            this.type = type;
            this.screen = screen;
            this.prefix = prefix;
            this.status = status;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.arrays = arrays;
        }

        String file() {
            // Each screen gets its own file name, so the managers never read each other's saved
            // playlist.
            return screen + "_playlist.json";
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1591109982_735004081f_PlaylistManager.class, "Audioplayer_1591109982_735004081f",
                Audioplayer_1591109982_735004081f_PlaylistManager.getNamePrefix(),
                Audioplayer_1591109982_735004081f_PlaylistManager::getStatus,
                Audioplayer_1591109982_735004081f_PlaylistManager::setPlaylist,
                Audioplayer_1591109982_735004081f_PlaylistManager::getPlaylist,
                R.array.Audioplayer_1591109982_735004081f_track_files, R.array.Audioplayer_1591109982_735004081f_track_titles,
                R.array.Audioplayer_1591109982_735004081f_track_descriptions, R.array.Audioplayer_1591109982_735004081f_track_types),
        new Manager(Audioplayer_1591110315_5b7af00f3f_PlaylistManager.class, "Audioplayer_1591110315_5b7af00f3f",
                Audioplayer_1591110315_5b7af00f3f_PlaylistManager.getKeyPrefix(),
                Audioplayer_1591110315_5b7af00f3f_PlaylistManager::getStatus,
                Audioplayer_1591110315_5b7af00f3f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1591110315_5b7af00f3f_PlaylistManager::getCurrentPlaylist,
                R.array.Audioplayer_1591110315_5b7af00f3f_track_files, R.array.Audioplayer_1591110315_5b7af00f3f_track_titles,
                R.array.Audioplayer_1591110315_5b7af00f3f_track_descriptions, R.array.Audioplayer_1591110315_5b7af00f3f_track_types),
        new Manager(Audioplayer_1591110587_248f41a2b2_PlaylistManager.class, "Audioplayer_1591110587_248f41a2b2",
                Audioplayer_1591110587_248f41a2b2_PlaylistManager.getKeyPrefix(),
                Audioplayer_1591110587_248f41a2b2_PlaylistManager::readStatus,
                Audioplayer_1591110587_248f41a2b2_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1591110587_248f41a2b2_PlaylistManager::getCurrentPlaylist,
                R.array.Audioplayer_1591110587_248f41a2b2_track_files, R.array.Audioplayer_1591110587_248f41a2b2_track_titles,
                R.array.Audioplayer_1591110587_248f41a2b2_track_descriptions, R.array.Audioplayer_1591110587_248f41a2b2_track_types),
        new Manager(Audioplayer_1591110759_30c700b97b_PlaylistManager.class, "Audioplayer_1591110759_30c700b97b",
                Audioplayer_1591110759_30c700b97b_PlaylistManager.getActionPrefix(),
                Audioplayer_1591110759_30c700b97b_PlaylistManager::readStatus,
                Audioplayer_1591110759_30c700b97b_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1591110759_30c700b97b_PlaylistManager::getCurrentPlaylist,
                R.array.Audioplayer_1591110759_30c700b97b_track_files, R.array.Audioplayer_1591110759_30c700b97b_track_titles,
                R.array.Audioplayer_1591110759_30c700b97b_track_descriptions, R.array.Audioplayer_1591110759_30c700b97b_track_types),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Receivers are never unregistered, so broadcasts pile up across the managers in one test, and
     * the assertions read only the newest ones.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(Manager manager) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        // A filter with no categories would reject broadcasts that carry the default category, so
        // adding it lets those still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private IntentService service;
    /**
     * startId rises with every send(), as repeated startService calls would number them.
     */
    private int startId;

    private IntentService start(Manager manager) {
        listen(manager);
        // Only create() is run, and send() later drives onStartCommand itself.
        service = Robolectric.buildService(manager.type).create().get();
        return service;
    }

    /** Hands the intent to the running manager as startService does and waits for its worker. */
    private void send(Intent intent) {
        // IntentService hands the intent to its own worker looper, so the non-main loopers are
        // idled first to run the job, then the main looper to deliver its local broadcasts.
        service.onStartCommand(intent, 0, ++startId);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                Shadows.shadowOf(looper).idle();
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(Manager manager, String name) {
        // The intent is explicit, naming both the manager's action and its service class.
        return new Intent(manager.prefix + "action." + name, null, context, manager.type);
    }

    /** The screen's expandPlaylist: a shell playlist, then EXPAND with its four arrays. */
    private Intent expand(Manager manager, boolean save) {
        // EXPAND needs a playlist to be present, and the test expects the expanded playlist's id
        // to equal this key, "screen/playlist".
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.key = manager.screen + "/playlist";
        manager.setPlaylist.accept(shell.build());
        Intent intent = action(manager, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", manager.arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", manager.arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", manager.file());
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private Intent load(Manager manager, long maxAge) {
        Intent intent = action(manager, "LOAD");
        intent.putExtra(EXTRA + "FILENAME", manager.file());
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandBuildsTheScreensArraysBroadcastsAndSaves() {
        for (Manager manager : MANAGERS) {
            start(manager);
            send(expand(manager, true));
            Playlist expanded = manager.playlist.get();
            // Two tracks are expected, built from the screen's four resource arrays.
            assertEquals(2, expanded.size());
            assertEquals(manager.screen + "/playlist", expanded.id);
            // With saving on, PLAYLIST_EXPANDED comes second to last and PLAYLIST_SAVED last.
            assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
            assertEquals(expanded.id, broadcasts.get(broadcasts.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(service));
            assertTrue(service.getFileStreamPath(manager.file()).exists());
            // Without a playlist to expand the screen gets the ERROR broadcast it handles.
            manager.setPlaylist.accept(null);
            send(action(manager, "EXPAND"));
            assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), last().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void anExpandedPlaylistKeepsItsOwnerWhoseScreenTheNotificationOpens() {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (Manager manager : MANAGERS) {
            start(manager);
            Intent expand = expand(manager, false);
            String owner = context.getPackageName() + "." + manager.screen;
            // The owner is set on the shell before EXPAND, so it must survive expansion for the
            // notification to open that screen's class.
            manager.playlist.get().ownerName = owner;
            send(expand);
            audio.setPlaylist(manager.playlist.get());
            audio.updateNotification();
            Notification notification = Shadows.shadowOf(audio).getLastForegroundNotification();
            assertEquals(owner, Shadows.shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void aPlayRequestWaitingForTheExpandedPlaylistGetsItsTracks() {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (Manager manager : MANAGERS) {
            start(manager);
            Intent expand = expand(manager, false);
            // The play request names the playlist id and carries the EXPAND intent as a
            // PendingIntent, and it is started before that EXPAND runs.
            Intent play = new Intent(audio.getPlayAction());
            play.putExtra(AudioService.EXTRA_PLAYLIST_ID, manager.playlist.get().id);
            play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, expand, PendingIntent.FLAG_IMMUTABLE));
            audio.onStartCommand(play, 0, 1);
            send(expand);
            // Once the expand finishes, the audio service is expected to hold the two expanded
            // tracks.
            assertEquals(2, audio.getPlaylist().size());
        }
    }

    @Test
    public void saveWritesTheFileAndLoadReadsItBackUnlessStaleMissingOrUnreadable() throws Exception {
        for (Manager manager : MANAGERS) {
            start(manager);
            send(expand(manager, false));
            Playlist saved = manager.playlist.get();
            saved.ownerName = "ScreenClass"; // the screen its notification opens
            Intent save = action(manager, "SAVE");
            save.putExtra(EXTRA + "FILENAME", manager.file());
            send(save);
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(service));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", last().getAction());

            manager.setPlaylist.accept(null);
            // A maximum age of 86400000 ms (24 hours) on a file just written gives FRESH and
            // PLAYLIST_LOADED.
            send(load(manager, 86400000L));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(service));
            Playlist loaded = manager.playlist.get();
            // Both the identity check and the content check must pass, and the folder and owner
            // must also come back.
            assertTrue(loaded.isSameAs(saved) && loaded.isSameContent(saved));
            assertEquals(saved.folder, loaded.folder);
            assertEquals("ScreenClass", loaded.ownerName);

            // The 5 ms sleep makes the file older than the 1 ms maximum age, so the load is
            // expected to report STALE through PLAYLIST_NOT_LOADED.
            Thread.sleep(5);
            send(load(manager, 1L));
            assertEquals(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals(PlaylistStatus.STALE.name(), last().getStringExtra(EXTRA + "STATUS"));

            File file = service.getFileStreamPath(manager.file());
            try (FileWriter writer = new FileWriter(file)) {
                writer.write("not json");
            }
            // With a maximum age of 0 the bad JSON is reported as ERROR_LOADING, not STALE, in
            // both the broadcast and the stored status.
            send(load(manager, 0L));
            assertEquals(PlaylistStatus.ERROR_LOADING.name(), last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(service));

            assertTrue(file.delete());
            // With the file deleted, the same load reports NOT_FOUND.
            send(load(manager, 0L));
            assertEquals(PlaylistStatus.NOT_FOUND.name(), last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(service));
        }
    }

    @Test
    public void cancelStopsALoad() {
        for (Manager manager : MANAGERS) {
            start(manager);
            send(expand(manager, true));
            // A CANCEL sent before the LOAD makes that load end in an ERROR broadcast with
            // CANCELLED_LOADING, while the already expanded playlist stays set.
            send(action(manager, "CANCEL"));
            send(load(manager, 0L));
            assertEquals(manager.prefix + "broadcast.ERROR", last().getAction());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(service));
            assertNotNull(manager.playlist.get());
        }
    }
}
