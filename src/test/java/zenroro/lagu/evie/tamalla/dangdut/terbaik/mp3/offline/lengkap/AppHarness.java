/*
 * Test harness that runs the app's activities and services on Robolectric's single main thread.
 * The constructor makes one AudioService instance both the bind target and the receiver of its
 * start intents, and gives every media source a length of TRACK_MILLIS. open and openListFirst
 * launch screens, run hands started-service intents to real services, and play advances the main
 * looper's clock and then runs. The static helpers lay out and tap lists, menus and dialogs. Tests
 * call run or play after each action, so queued service work is finished before they assert.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app under Robolectric as Android would: the activities bind to the real AudioService,
 * each intent they start goes to its real service, and every track plays for TRACK_MILLIS.
 */
final class AppHarness {

    /**
     * Package prefix; tests append class simple names or action and extra keys to it.
     */
    static final String P = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.";
    /**
     * Every track lasts one minute, so the total time shows 1:00.
     */
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    /**
     * Services started so far, by class name. Non-IntentService instances stay here and get every
     * later intent, as a running service would.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Grows with each delivered intent, so each onStartCommand gets a new start id.
     */
    private int startId;

    AppHarness() {
        // Start intents for AudioService reach the same instance the activities bind to, so both
        // share one player.
        services.put(AudioService.class.getName(), audio);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // Any data source the players open reports a duration of TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Opens a playlist screen as a user does: from the launcher, by its title. */
    <A extends Activity> ActivityController<A> open(Class<A> screen) {
        // setup takes the launcher through create, start and resume, so its list is filled.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The title comes from the string resource named after the screen's simple name plus
        // _activity_title.
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // The click must start the screen; the assertion below checks that the started
                // intent names it.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the launcher's intent keeps any extras it set; run then delivers the
        // service intents the screen started.
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /**
     * Opens a playlist screen whose saved list reaches it before the player service answers, as
     * it can on a device: a local broadcast already waits on the main thread when the screen
     * starts, and the broadcast of the list, read at once, joins it.
     */
    <A extends Activity> ActivityController<A> openListFirst(Class<A> screen, Class<? extends IntentService> manager)
            throws ReflectiveOperationException {
        // Only create runs, so the list-loading intent the screen starts is queued but not yet
        // handled.
        ActivityController<A> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).create();
        Intent load = shadowOf(app).getNextStartedService();
        IntentService service = Robolectric.buildService(manager, load).create().get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter("test.WAITING"));
        // LocalBroadcastManager posts delivery to the main looper, so this broadcast stays queued
        // until the looper is idled.
        broadcasts.sendBroadcast(new Intent("test.WAITING"));
        controller.start();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Handling the load directly, after start and before resume, queues the list broadcast
        // behind the waiting one and ahead of any answer from the player service.
        handle.invoke(service, load);
        controller.resume();
        // run idles the looper, which delivers both broadcasts in order, and then handles the
        // service intents.
        run();
        return controller;
    }

    /** Delivers every intent the app has started to its service, until none is left. */
    void run() {
        // Idling first lets main-thread work start services; the loop idles again after each
        // intent, because handling one can start more.
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                if (!IntentService.class.isAssignableFrom(type)) {
                    services.put(name, service = Robolectric.buildService(type, intent).create().get());
                    service.onStartCommand(intent, 0, ++startId);
                    continue;
                }
                // An IntentService handles its intent on this thread here, and is gone after it
                org.robolectric.android.controller.ServiceController<? extends Service> controller =
                        Robolectric.buildService(type, intent).create();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } catch (ReflectiveOperationException e) {
                // A named class that cannot be loaded, or that lacks onHandleIntent, fails the
                // test.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main thread run what is due, then the app's services. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread, as while a track plays. */
    void play(long millis) {
        // idleFor advances the looper clock and runs every post that falls due within millis; run
        // then handles the service intents those posts started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Taps a row of a screen's track list. */
    static void tapRow(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out a full-screen area of 1080 by 1920 makes the RecyclerView bind
        // its rows; without it no view holder exists for the position.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
    }

    /** The options menu as the app bar shows it, made anew as when the user opens it. */
    static Menu optionsMenu(Activity screen) {
        // Invalidating and then idling rebuilds the menu, so its check states reflect the current
        // modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Long-presses a row of a screen's track list and picks the context-menu entry titled so. */
    static void pickFromRowMenu(Activity screen, int position, String title) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press shows the row's menu as an AlertDialog list, and entries are matched by
        // their text.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** A field of a screen's track-info dialog, null when hidden. */
    static String field(Dialog info, int id) {
        TextView view = (TextView) info.findViewById(id);
        // GONE and INVISIBLE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Robolectric gives each test a new application but keeps LocalBroadcastManager's singleton,
     * and with it the receivers of the screens a test left open; a test that opens screens drops
     * it at its end, as a new process would, so that they hear no later test's broadcasts.
     */
    static void forgetReceivers() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build an empty manager.
        instance.set(null, null);
    }
}
