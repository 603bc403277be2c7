/*
 * Puts one screen under test. The constructor clears the audio cache maps, starts the sample
 * server, fixes the media duration and switches AsyncTasks to inline running, and only then opens
 * the activity, so the tasks and services the screen starts while loading already run inline. Each
 * touch helper acts on a view and then calls settle(), which runs the started services and drains
 * the main looper before the next assertion. close() stops only the server.
 */
package com.wellemex.soyluna;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: starts a screen as the launcher would, with the sample server and the services the
 * system runs, and works its list, buttons and menus as a person would.
 */
class ScreenDriver<A extends Activity> implements AutoCloseable {
    final SampleServer server;
    final A activity;

    ScreenDriver(Class<A> screen) throws Exception {
        // A new process: the cache maps of an earlier test are gone.
        AudioCacheService.putCache("audio_cache.dat", null);
        // The port is fixed, so a second driver open at the same time would fail to bind it,
        // unlike SampleServer(0), where the system picks the port.
        server = new SampleServer(8089);
        // Every media source reports 125000 ms, which the screens show as 2:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        TestServices.runTasksInline();
        activity = open(screen);
    }

    /** Opens the screen as the launcher would, and lets it load. */
    A open(Class<A> screen) throws Exception {
        A opened = Robolectric.buildActivity(screen).setup().get();
        settle();
        return opened;
    }

    /** Lets services, tasks and broadcasts run, as the system would between two touches. */
    void settle() throws Exception {
        TestServices.runStarted();
    }

    AudioService audioService() {
        return TestServices.bound(AudioService.class);
    }

    AudioCacheService cacheService() {
        return TestServices.bound(AudioCacheService.class);
    }

    RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring at 1000 by 5000 pixels and laying out makes the RecyclerView create its row
        // views. After that, getChildAt(position) matches a row's position only while all rows fit
        // in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    String rowTitle(int position) {
        return text(list().getChildAt(position), R.id.row_title);
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void tapRow(int position) throws Exception {
        list().getChildAt(position).performClick();
        settle();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    void contextMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder through the view's context-menu callbacks. The first
        // item with the group id is chosen, and a group that is missing fails the test.
        list().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("no context-menu entry of group " + group);
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Override
    public void close() {
        server.close();
    }
}
