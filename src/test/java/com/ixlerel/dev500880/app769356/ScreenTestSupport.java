/*
 * Base class for Robolectric tests of one player screen. It creates the real services for each
 * test, routes bindService to those very instances, and swaps the AsyncTask executor for a
 * single-thread one the test controls. idle() is the pump. It runs the main looper, then hands
 * every intent the app started to the matching service by class name, so each user action below
 * ends with a call to it. Call setUpScreenServices before open. Call startServer before url.
 */
package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the player screen tests share: the screen of type A with the real AudioService and
 * AudioCacheService bound to it, the services its started intents reach (FileDownloader,
 * SetRingtoneService), background tasks on an executor of the test's own, and a local server on
 * 127.0.0.1. Every track is a two-second sound to Robolectric's media player.
 */
abstract class ScreenTestSupport<A extends Activity> {
    private final Class<A> screenClass;
    protected Application app;
    protected AudioService service;
    protected AudioCacheService cache;
    /**
     * Index 0 is AudioService and index 1 is AudioCacheService, as the casts in setUp assume.
     * Teardown destroys both.
     */
    private ServiceController<?>[] services;
    /**
     * The single FileDownloader that started intents reach. idle rebuilds it only after it has
     * stopped itself, so cancel intents arrive at the instance running the download.
     */
    private ServiceController<FileDownloader> downloader;
    /** When set, the downloads the screen starts are kept here instead of run. */
    protected List<Intent> heldDownloads;
    protected ActivityController<A> controller;
    protected A screen;
    protected HttpServer server;
    /**
     * Runs AsyncTask work off the main thread. finishTasks replaces it, so don't keep a reference
     * to an old one.
     */
    private ExecutorService executor;
    /** The served stream status page (/7.html). */
    protected volatile String statusPage = "5,1,9,100,4,128,Morning Show";
    /** When set, the server holds each answer until it is counted down. */
    protected volatile CountDownLatch release;
    /**
     * Set by the default handler on every request, so a test can tell whether the screen reached
     * the server. It is volatile because server threads write it.
     */
    protected volatile boolean requested;

    protected ScreenTestSupport(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUpScreenServices() {
        // Every data source reports a duration of 2000 ms, whatever its uri.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Storage reads as mounted, so code that checks the storage state goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Called before the services are created, so the cache service starts from the map set
        // here.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        services = new ServiceController<?>[]{Robolectric.buildService(AudioService.class).create(),
                Robolectric.buildService(AudioCacheService.class).create()};
        service = (AudioService) services[0].get();
        cache = (AudioCacheService) services[1].get();
        // bindService for AudioService returns the binder of this same instance, so the screen and
        // the test share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The cache service is matched by intent as well as by component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        executor = Executors.newSingleThreadExecutor();
        // AsyncTasks run on this executor, so finishTasks can wait for them to end and the
        // shutdownNow in teardown can interrupt them.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDownScreenServices() {
        // the local broadcast manager outlives the test: the screen and services unregister
        if (controller != null && !screen.isDestroyed()) controller.pause().stop().destroy();
        // Services are destroyed after the screen, which may still unbind from them while it is
        // destroyed.
        for (ServiceController<?> running : services) running.destroy();
        if (server != null) server.stop(0);
        // shutdownNow interrupts a task still running, such as a read stuck on a held server
        // answer.
        executor.shutdownNow();
    }

    /**
     * Serves the stream status page at /7.html, 404 at /missing.mp3, a download that trickles until
     * the client hangs up at /slow.mp3 and 2000 bytes of audio elsewhere.
     */
    protected void startServer() throws IOException {
        startServer(exchange -> {
            // Set before waiting on release, so a test sees the request arrive while its answer is
            // still held.
            requested = true;
            String path = exchange.getRequestURI().getPath();
            try {
                // The wait is capped at five seconds, so a latch that is never counted down cannot
                // hold a server thread forever.
                if (release != null) release.await(5, TimeUnit.SECONDS);
                if (path.equals("/missing.mp3")) {
                    // A length of -1 tells HttpServer to send no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                boolean status = path.equals("/7.html");
                byte[] body = status ? ("<html><body>" + statusPage + "</body></html>").getBytes() : new byte[2000];
                exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/mpeg");
                // A length of 0 makes HttpServer send a chunked answer with no Content-Length, so
                // the client cannot tell when the slow download ends.
                exchange.sendResponseHeaders(200, path.equals("/slow.mp3") ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For the slow path: 500 chunks of 100 bytes with 20 ms between them, about
                    // ten seconds in all, unless a write fails first because the client
                    // disconnected.
                    for (int i = 0; i < (path.equals("/slow.mp3") ? 500 : 1); i++) { // slow: until the client hangs up
                        out.write(body, 0, path.equals("/slow.mp3") ? 100 : body.length);
                        out.flush();
                        if (path.equals("/slow.mp3")) Thread.sleep(20);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client hung up
            } finally {
                // The exchange is closed on every path, including the 404 return and a hung-up
                // client.
                exchange.close();
            }
        });
    }

    protected void startServer(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves each request on its own thread, so a held or trickling answer does
        // not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
    }

    /**
     * Needs startServer to have run first, since the port comes from the live server.
     */
    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected void open() {
        open(null);
    }

    protected void open(Intent intent) {
        // setup runs the screen through its create, start and resume steps. idle then delivers
        // whatever those steps posted or started.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the main looper and hands the services the intents the app started for them. */
    protected void idle() {
        // Six rounds, because handling one started intent can post messages or start further
        // services that the next round picks up. Longer chains are left for the next idle call.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every intent started so far. Each one is taken off the queue once handled.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    // Every intent is delivered with start id 1.
                    service.onStartCommand(started, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName()) && started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                } else if (name.equals(FileDownloader.class.getName()) && heldDownloads != null) {
                    // While heldDownloads is set, downloads are only recorded, so a test can
                    // inspect or deliver them itself.
                    heldDownloads.add(started);
                } else if (name.equals(FileDownloader.class.getName())) {
                    // one downloader, as the system keeps one running service: cancels reach it
                    if (downloader != null && shadowOf(downloader.get()).isStoppedBySelf()) downloader.destroy();
                    // A new downloader is built when none exists or the old one stopped itself, so
                    // later intents never go to a stopped service.
                    if (downloader == null || shadowOf(downloader.get()).isStoppedBySelf()) {
                        downloader = Robolectric.buildService(FileDownloader.class).create();
                    }
                    downloader.withIntent(started).startCommand(0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    // Each ringtone intent gets a fresh service built with that intent.
                    Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1);
                    // Idling every other looper lets work the service posted to its own threads
                    // finish before idle returns.
                    for (Looper looper : ShadowLooper.getAllLoopers()) {
                        if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
                    }
                }
            }
        }
    }

    /** Runs the looper until done holds, for at most ten seconds. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        await(done, 10000);
    }

    protected void await(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is fixed once at the start, so the time idle itself takes counts toward the
        // limit.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // Fails the test rather than looping forever once the limit has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The short sleep gives server and executor threads time to make progress between
            // looper runs.
            Thread.sleep(10);
        }
    }

    /** Lets the running background task end and delivers its result. */
    protected void finishTasks() throws InterruptedException {
        // shutdown refuses new tasks but lets the running one end. awaitTermination fails the test
        // if that takes more than ten seconds.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // A shut-down executor rejects tasks, so a fresh one is installed for the rest of the
        // test.
        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // idle then delivers the results the finished tasks posted to the main looper.
        idle();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Moves the seek bar as the user's finger does. */
    protected void dragSeekBarTo(int millis) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats the change as a drag by the user and not as a
        // progress update.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        idle();
    }

    protected View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out the list in a 480 by 800 area makes it create view holders.
        // Without this, the lookup below finds none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Only rows that fit within the 800 pixel height have a holder. For any other index this
        // line throws.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    protected void tapRow(int index) {
        row(index).performClick();
        idle();
    }

    /** The entry of one group in a row's context menu; null when the menu lacks it. */
    protected MenuItem contextItem(int index, int group) {
        // The row fills the menu exactly as a long press would, and the loop returns the first
        // entry of the wanted group.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    protected void pick(int index, int group) {
        assertTrue(screen.onContextItemSelected(contextItem(index, group)));
        idle();
    }

    /** Picks Track info with the reads held, then recreates the screen while its manager still loads the playlist. */
    protected void recreateWithTrackInfoPendingWhileThePlaylistLoads(String managerPrefs) {
        open();
        // An executor that drops every task keeps the track info reads pending for the rest of the
        // test.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the reads stay pending
        // Group 6 is the Track info entry, as the method's description says.
        pick(0, 6);
        // Marks the manager's status as LOADING before recreating, so the new screen sees the
        // playlist still loading.
        app.getSharedPreferences(managerPrefs, 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3); // as the system shows the managed dialog again
        idle();
        // Dialog 3 is the one the system shows again after recreation.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
    }

    protected String sharedText() {
        // Takes the next started activity off the queue, so each call reads a different share
        // intent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Presses a button of the latest dialog. */
    protected void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    protected void allowStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user's write-settings access, as the system screen sets it. */
    protected void allowWriteSettings(int mode) {
        // mode is an AppOpsManager MODE_ value, set for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The file name the default sound of that type points at, or null. */
    protected String defaultSoundName(int type) {
        // type is a RingtoneManager TYPE_ constant.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) return null;
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            // Fails the test if the default uri points at no row.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }
}
