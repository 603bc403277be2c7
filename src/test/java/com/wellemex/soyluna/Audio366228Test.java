package com.wellemex.soyluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio366228Test {

    private SampleServer server;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<Audio366228> controller;
    private Audio366228 activity;

    @Before
    public void setUp() throws Exception {
        server = new SampleServer(8089);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        TestServices.runTasksInline();
        controller = Robolectric.buildActivity(Audio366228.class).setup();
        activity = controller.get();
        TestServices.runStarted();
        audioService = TestServices.bound(AudioService.class);
        cacheService = TestServices.bound(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listShowsTheSampleTracks() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Song 1", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    }
}
