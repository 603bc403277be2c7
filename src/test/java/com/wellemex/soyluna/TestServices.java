/*
 * Stands in for the system's service and task scheduling in Robolectric tests. AsyncTasks run on
 * the calling thread, bound() gets a service instance through a real bind, and runStarted() keeps
 * draining the main looper and handling each recorded service start until none remain. record()
 * collects local broadcasts into a list that the caller reads after idling.
 */
package com.wellemex.soyluna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: runs the intent services that the code started, as the system would, and records
 * local broadcasts.
 */
final class TestServices {

    private TestServices() {
    }

    /** Runs AsyncTasks on the calling thread; their results arrive with the next idle(). */
    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every message already due on the main looper, which is where task results, service
        // connections and local broadcasts arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance of a service, bound (and so created) as a client would bind it. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T bound(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, so the anonymous connection can hand the binder back.
        IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper, so without idling, binder[0]
        // would still be null here.
        idle();
        // The service's binder must be a ServiceBinder or the cast fails; its serviceReference
        // yields the instance.
        return (T) ((ServiceBinder<?>) binder[0]).serviceReference.get();
    }

    /** Handles every service start so far, and those they lead to, then delivers broadcasts. */
    @SuppressWarnings("unchecked")
    static void runStarted() throws Exception {
        idle();
        // Starts made while handling a start are recorded too and get picked up by this same loop,
        // which ends once the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each start gets a fresh IntentService instance, which is created and then handed
                // the intent synchronously.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } else if (intent.getAction() != null) {
                // An intent without an action is a client's bind, which Robolectric records too.
                bound((Class<Service>) type).onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding CATEGORY_DEFAULT lets intents that carry that category match as well, since a
        // filter must list every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
