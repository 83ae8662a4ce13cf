/*
 * Does Android's part for tests that drive the app's services. It creates each service once
 * through Robolectric and reuses it. It turns the queue of started service intents into
 * startCommand calls, idles each IntentService worker looper and then the main looper, and records
 * the local broadcasts whose actions match the given prefixes. Tests call service for an instance,
 * run to settle pending work once, and await to repeat run until a condition holds or a broadcast
 * comes. close unregisters the receiver, destroys the services and clears the named cache maps.
 */
package com.draderen.mtwomofflinealbums;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does for the app: keeps one instance of each service, hands each
 * started service intent on to it, runs the IntentServices' workers and the main looper, and
 * collects the app's local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every matching broadcast in the order it arrived. Tests clear the list so that they
     * await only the broadcasts that come later.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One controller per service class.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Goes up for each intent handed on, so start ids stay distinct through a test.
     */
    private int startId;

    /** Collects the broadcasts whose actions start with one of the prefixes. */
    Host(String... prefixes) {
        IntentFilter filter = new IntentFilter();
        for (String prefix : prefixes) {
            // Only these names are listened for, so any other action under a prefix is not
            // collected.
            for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED",
                    "CANCELLED", "ALREADY_IN_CACHE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" }) {
                filter.addAction(prefix + name);
            }
        }
        // An intent matches only if all of its categories are in the filter, so this keeps
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Ends the services and the listening: LocalBroadcastManager and the app's static maps outlive
     * a test.
     */
    void close(String... cacheFiles) {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        for (String cacheFile : cacheFiles) {
            // A null map clears that file's static entry.
            AudioCacheService.putCacheMap(cacheFile, null);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Creates the service on its first request, so a service a test fetches and one an intent
        // starts are the same instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Hands on the started services, then runs the workers and the main looper until nothing is left. */
    void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue; // Robolectric lists a bindService intent too; binding starts nothing
            }
            try {
                // Resolves the intent's target by its class name. A class that is not a Service
                // fails asSubclass.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                // Uses flags 0 and the next start id.
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // The workers are idled after every intent has been handed on, so each IntentService
        // handles the commands just started on its own looper.
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                shadowOf(worker(controller.get())).idle();
            }
        }
        // The main looper runs last to deliver what the workers posted. Work that starts more
        // services is handled on the next run, which await provides.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Looper worker(Service service) {
        // Reads IntentService's private mServiceLooper by reflection.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Runs until the condition holds, for ten seconds at most. */
    void await(BooleanSupplier condition) {
        // The deadline is ten seconds in nanoseconds.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Runs once before the first check, so work already queued is done. Between runs it sleeps
        // 5 ms to give other threads, such as the server's, time.
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.nanoTime() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until a broadcast with the action has come, and gives the first. */
    Intent await(String action) {
        // Gives the first match even if later ones have come, since broadcast scans from the start
        // of the list.
        await(() -> broadcast(action) != null);
        return broadcast(action);
    }

    Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            // Compares whole actions, so a prefix alone never matches.
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }
}
