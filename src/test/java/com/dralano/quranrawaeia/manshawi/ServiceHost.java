/*
 * Stands in for the Android system in Robolectric tests. start queues an intent with the
 * application, and run feeds queued intents to onStartCommand, idles every looper, then destroys
 * services that called stopSelf, repeating until nothing is queued and the main looper is idle. A
 * map keeps one created service per class between starts and bind calls. A LocalBroadcastManager
 * receiver made in the constructor records the listed broadcasts in order, and received filters
 * them by the end of their action. destroy must be called at the end to release the services and
 * the receiver.
 */
package com.dralano.quranrawaeia.manshawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part, which starts the app's services from the manifest: it runs each service
 * that was started, one instance a class at a time, until nothing is left to do, and records the
 * app's broadcasts. Run alone (see README) it is the start: AudioCacheService gets START and a
 * DOWNLOAD of the URL given as -Durl, and every AudioCache broadcast that comes back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {

    /**
     * Prefix of the extras' keys, as in EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.dralano.quranrawaeia.manshawi.extra.";
    /**
     * Prefix of the actions: + "action." for commands sent to the service, + "broadcast." for what
     * it sends back.
     */
    static final String AUDIO_CACHE = "com.dralano.quranrawaeia.manshawi.AudioCache.";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; tests may clear it to count only later ones.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, so repeated starts reach the same instance until it stops
     * itself.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up across all starts, so each onStartCommand gets a different start id, the first
     * being 1.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public ServiceHost() {
        // AsyncTasks run on the main thread's turn, so their results are in when run returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only these actions are recorded; a broadcast with any other action never reaches
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED",
                "CANCELLED", "DELETED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(AUDIO_CACHE + "broadcast." + event);
        }
        filter.addAction(Audioplayer_1594940025_6e08201208_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1594940025_6e08201208_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1594940025_6e08201208_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1594940025_6e08201208_PlaylistManager.ACTION_PLAYLIST_SAVED);
        filter.addAction(Audioplayer_1594940025_6e08201208_PlaylistManager.ACTION_PLAYLIST_ERROR);
        // An intent's categories must all be in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** Sends the intent to its service, as the app does, and runs everything that follows */
    void start(Intent intent) {
        // Under Robolectric, startService only queues the intent with the application; run
        // delivers it.
        context.startService(intent);
        run();
    }

    /**
     * Runs the started services and every thread's queued work until all is done. As on Android,
     * the starts that came together each reach their service's onStartCommand before the worker
     * threads take up the work queued, and a service that stopped itself is destroyed once its
     * work is done: the next start creates a new one. The workers then run one after the other, in
     * the order they were made, so that no result hangs on thread timing.
     */
    void run() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        do {
            // Drains the queue, including starts made from within an onStartCommand.
            for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
                // The intent has to name its component, since the service class is taken from it.
                ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
                // the worker threads, a new service's too, wait until every start is in
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).pause();
                }
                // Delivered with flags 0 and the next start id.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
            loopers.sort(Comparator.comparingLong(looper -> looper.getThread().getId()));
            for (Looper looper : loopers) {
                shadowOf(looper).idle();
            }
            // Removing through the values view drops the map entry, so controller creates a new
            // instance for the next start of that class.
            services.values().removeIf(controller -> {
                boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
                if (stopped) {
                    controller.destroy();
                }
                return stopped;
            });
        } while (application.peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Binds to the service, creating it if needed, and returns what its ServiceBinder hands over */
    <T extends Service> T bind(Class<T> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        // The service's onBind must return a ServiceBinder, or the cast fails; its getService
        // result is cast to the class asked for.
        return serviceClass.cast(((ServiceBinder<?>) controller(serviceClass.getName()).get().onBind(intent)).getService());
    }

    private ServiceController<? extends Service> controller(String className) {
        try {
            // asSubclass throws ClassCastException for a component that is not a Service.
            Class<? extends Service> serviceClass = Class.forName(className).asSubclass(Service.class);
            if (!services.containsKey(serviceClass)) {
                // create runs onCreate once, when the class is first needed.
                services.put(serviceClass, Robolectric.buildService(serviceClass).create());
            }
            return services.get(serviceClass);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The recorded broadcasts whose action ends with this one */
    List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // endsWith lets tests pass a short "AudioCache.broadcast.X" or a full action name, so
            // a short suffix can match more than one action.
            if (intent.getAction().endsWith(action)) {
                result.add(intent);
            }
        }
        return result;
    }

    /** Destroys the services, as Android does when the app ends, so none of them hears later broadcasts */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void start() {
        start(new Intent(AUDIO_CACHE + "action.START", null, context, AudioCacheService.class));
        start(new Intent(AUDIO_CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", System.getProperty("url")));
        for (Intent intent : broadcasts) {
            // The AUDIO_CACHE prefix is cut off, so a full DOWNLOADED action prints as
            // "broadcast.DOWNLOADED" followed by its extras.
            System.out.println(intent.getAction().substring(AUDIO_CACHE.length()) + " " + intent.getExtras());
        }
        destroy();
    }
}
