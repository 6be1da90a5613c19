/*
 * Runs the same save, load, expand and cancel scenarios against three playlist manager
 * IntentServices. Each Manager record maps one class's differently named static accessors and its
 * resource arrays onto common slots, so every test body is a loop over MANAGERS. Intents are built
 * from each manager's action prefix, onHandleIntent is invoked reflectively on the test thread,
 * and the main looper is then idled so the broadcasts land in received. Assertions compare the
 * exact broadcast sequence and the static status each manager reports.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers' jobs, each manager driven through its intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All three managers share this extras prefix, while their actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.";

    /** A manager with the static members its own activity calls, and its playlist's arrays. */
    private record Manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> setPlaylist,
                           Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status,
                           int files, int titles, int descriptions, int types) {
    }

    /**
     * Each entry pairs a manager class with its playlist accessors, its status reader and the four
     * arrays its expand reads.
     */
    private static final List<Manager> MANAGERS = asList(
            new Manager(Audio520868_PlaylistManager.class, Audio520868_PlaylistManager.getActionPrefix(),
                    Audio520868_PlaylistManager::setSharedPlaylist, Audio520868_PlaylistManager::getSharedPlaylist,
                    Audio520868_PlaylistManager::getStatus, R.array.Audio520868_track_files,
                    R.array.Audio520868_track_titles, R.array.Audio520868_track_descriptions,
                    R.array.Audio520868_track_types),
            new Manager(Audio520870_PlaylistManager.class, Audio520870_PlaylistManager.getActionPrefix(),
                    Audio520870_PlaylistManager::setCurrentPlaylist, Audio520870_PlaylistManager::getCurrentPlaylist,
                    Audio520870_PlaylistManager::loadStatus, R.array.Audio520870_track_files,
                    R.array.Audio520870_track_titles, R.array.Audio520870_track_descriptions,
                    R.array.Audio520870_track_types),
            new Manager(Audio520871_PlaylistManager.class, Audio520871_PlaylistManager.getActionPrefix(),
                    Audio520871_PlaylistManager::setPlaylist, Audio520871_PlaylistManager::getPlaylist,
                    Audio520871_PlaylistManager::getStatus, R.array.Audio520871_track_files,
                    R.array.Audio520871_track_titles, R.array.Audio520871_track_descriptions,
                    R.array.Audio520871_track_types));

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts received, as "NAME" or "NAME STATUS". */
    private final List<String> received = new ArrayList<>();

    /**
     * Receivers from earlier managers stay registered but only match their own prefixes, so
     * received holds only this manager's broadcasts.
     */
    private void listen(Manager m) {
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(m.prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix and "broadcast." to leave the NAME, then appends " STATUS"
                // when a status extra is present, for example "PLAYLIST_NOT_LOADED STALE".
                received.add(intent.getAction().substring(m.prefix().length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(Manager m, String action, String filename) {
        return new Intent(m.prefix() + "action." + action, null, app, m.type()).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Creates the service and hands it the intent as its worker thread would. */
    private IntentService run(Manager m, Intent intent) throws Exception {
        IntentService service = Robolectric.buildService(m.type(), intent).create().get();
        handle(service, intent);
        return service;
    }

    private List<String> handle(IntentService service, Intent intent) throws Exception {
        received.clear();
        // The method is looked up on IntentService and made accessible, so the call works whatever
        // visibility the subclass override has; invoke still dispatches to the override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A copy, so a later clear of received does not change what a caller holds.
        return new ArrayList<>(received);
    }

    private Playlist build(Manager m, boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = m.type().getSimpleName() + "/playlist";
        if (withTracks) {
            builder.addTracks(app, m.files(), m.titles(), m.descriptions(), m.types());
        }
        return builder.build();
    }

    @Test
    public void saveThenLoadAFreshAStaleABadAndAMissingFile() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            String file = m.type().getSimpleName() + ".json";
            Playlist playlist = build(m, true);
            // SAVE writes the playlist set here.
            m.setPlaylist().accept(playlist);
            run(m, intent(m, "SAVE", file));
            assertEquals(asList("PLAYLIST_SAVED"), received);
            assertEquals(PlaylistStatus.SAVED, m.status().apply(app));

            // Cleared so LOAD can only restore the playlist from the file.
            m.setPlaylist().accept(null);
            run(m, intent(m, "LOAD", file));
            assertEquals(asList("PLAYLIST_LOADED"), received);
            assertEquals(PlaylistStatus.FRESH, m.status().apply(app));
            assertTrue(m.getPlaylist().get().contentEquals(playlist));

            // Written two days ago: older than the default day
            File saved = app.getFileStreamPath(file);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // Only the timestamp is changed, so the STALE result comes from age alone.
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            run(m, intent(m, "LOAD", file));
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), received);

            // Unparsable content gives ERROR_LOADING rather than NOT_FOUND.
            Files.write(saved.toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
            run(m, intent(m, "LOAD", file));
            assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status().apply(app));

            run(m, intent(m, "LOAD", "missing.json"));
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), received);
            assertEquals(PlaylistStatus.NOT_FOUND, m.status().apply(app));
        }
    }

    private Intent expand(Manager m, String file, boolean save) {
        // EXPAND reads the four array resource ids and whether to save afterwards.
        return intent(m, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", m.files())
                .putExtra(EXTRA + "TITLES_RES_ID", m.titles()).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.descriptions())
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.types()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void expandWithAndWithoutSaving() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            String file = m.type().getSimpleName() + ".json";
            // A base without tracks; the expand must fill in its tracks from the arrays and keep
            // its id.
            Playlist base = build(m, false);
            m.setPlaylist().accept(base);
            run(m, expand(m, file, false));
            assertEquals(asList("PLAYLIST_EXPANDED"), received);
            assertEquals(PlaylistStatus.EXPANDED, m.status().apply(app));
            Playlist expanded = m.getPlaylist().get();
            assertEquals(base.id, expanded.id);
            assertEquals(app.getResources().getStringArray(m.titles())[0], expanded.getItem(0).title);
            // Expanding without saving writes no file.
            assertFalse(app.getFileStreamPath(file).exists());

            run(m, expand(m, file, true));
            // With saving, EXPANDED comes before SAVED, and the status ends as SAVED.
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
            assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
            assertTrue(app.getFileStreamPath(file).exists());
        }
    }

    @Test
    public void cancelEndsALoadOrAnExpandWithOneError() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            Intent cancel = new Intent(m.prefix() + "action.CANCEL", null, app, m.type());
            IntentService service = Robolectric.buildService(m.type(), cancel).create().get();
            // CANCEL is delivered through onStartCommand only, never handled, and the same
            // instance then handles a LOAD and an EXPAND; each ends with a single ERROR naming the
            // cancelled step, so one cancel affects both.
            service.onStartCommand(cancel, 0, 1);
            assertEquals(asList("ERROR CANCELLED_LOADING"), handle(service, intent(m, "LOAD", "any.json")));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status().apply(app));
            m.setPlaylist().accept(build(m, false));
            assertEquals(asList("ERROR CANCELLED_EXPANDING"), handle(service, expand(m, "any.json", false)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(app));
        }
    }
}
