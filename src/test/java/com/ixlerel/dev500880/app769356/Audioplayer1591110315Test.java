package com.ixlerel.dev500880.app769356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screen Audioplayer_1591110315_5b7af00f3f with the real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591110315Test {
    private Application app;
    private AudioService audio;
    private ActivityController<Audioplayer_1591110315_5b7af00f3f> controller;
    private Audioplayer_1591110315_5b7af00f3f screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        controller = Robolectric.buildActivity(Audioplayer_1591110315_5b7af00f3f.class).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the main looper and hands the screen's start intents to the service they name. */
    private void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    audio.onStartCommand(intent, 0, 1);
                }
            }
        }
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylist() {
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track Three", ((TextView) list.getChildAt(0).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        list().getChildAt(1).performClick();
        idle();
        assertTrue(audio.isPlaying());
        assertEquals("Track Four", audio.getCurrentItem().title);
        assertEquals("Track Four", text(R.id.track_title));
    }
}
