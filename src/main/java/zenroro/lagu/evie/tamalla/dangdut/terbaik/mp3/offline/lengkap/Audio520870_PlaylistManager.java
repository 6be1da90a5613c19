/*
 * Runs playlist load, expand and save requests as an IntentService: queued intents are handled one
 * at a time on its worker thread, while a cancel intent is acted on at once from onStartCommand on
 * the main thread. A load reads a playlist file through Playlist.PlaylistLoader and keeps it only
 * if it is fresh enough. An expand builds a larger playlist from four string-array resources
 * through Playlist.PlaylistExpander, and a save writes a playlist back through a loader. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so other components can poll
 * it through the static helpers, and each request ends with a local broadcast. The static
 * currentPlaylist is set just before the loaded or expanded broadcast is sent, so receivers can
 * fetch it with getCurrentPlaylist.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio520870_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below begins with this prefix; getActionPrefix hands it
     * out so callers can match all of them at once.
     */
    private static final String PlaylistManager_ActionPrefix =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.";
    private static final String PlaylistManager_ActionCancel =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.action.CANCEL";
    private static final String PlaylistManager_ActionLoad =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.action.LOAD";
    private static final String PlaylistManager_ActionExpand =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.action.EXPAND";
    private static final String PlaylistManager_ActionSave =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.action.SAVE";

    private static final String PlaylistManager_PlaylistLoadedBroadcast =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_PlaylistNotLoadedBroadcast =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManager_PlaylistExpandedBroadcast =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistManager_PlaylistSavedBroadcast =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManager_BroadcastForErrors =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix without the Audio520870 part, so they do not start with
     * PlaylistManager_ActionPrefix.
     */
    private static final String PlaylistManager_ExtraFilename =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME";
    private static final String PlaylistManager_ExtraMaxAgeMillisecs =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistManager_ExtraPlaylistId =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PlaylistManager_StatusExtra =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.STATUS";
    private static final String PlaylistManager_ExtraFilesResId =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistManager_ExtraTitlesResId =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistManager_ExtraDescriptionsResId =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_ExtraTrackTypesResId =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_ExtraSaveAfterExpanding =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PlaylistManager_SharedPreferences =
            "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager";
    private static final String PlaylistManager_Status = "STATUS";

    /**
     * One day. It applies only to load intents that omit the max-age extra;
     * createLoadIntent always sends 0.
     */
    private static final long PlaylistManager_DefaultMaxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

    /**
     * Shared by every caller in the process: written on the worker thread by the broadcast helpers
     * and by setCurrentPlaylist, and read by the expand and save actions as their source playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistBuilder = null;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after a load, and before
     * an expand starts.
     */
    private volatile boolean cancelled = false;

    /**
     * Obtained in onCreate; every broadcast helper uses it, so they rely on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio520870_PlaylistManager() {
        super("Audio520870_PlaylistManager");
    }

    /**
     * Lets other code choose which playlist a later expand or save intent acts on.
     */
    static void setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are interrupting the loading/parsing, stop it gracefully.
        /* Note that we need to get the playlistFile member once to avoid the race condition of null
         * check then null in-between (member is volatile):
         */
        if ( status != PlaylistStatus.SAVING ) {
            Playlist.PlaylistLoader localPlaylistFile = playlistFile;
            if ( (localPlaylistFile != null) && (localPlaylistFile.isPending() || localPlaylistFile.isRunning()) ) {
                // The loader is stopped by setting its state field directly, while the expander is
                // stopped through its cancel method; the worker thread then sees the cancelled
                // state when read or expand returns.
                localPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        /* Note that we need to get the playlistBuilder member once to avoid the race condition of
           null check then null in-between (member is volatile).
         */
        Playlist.PlaylistExpander localPlaylistBuilder = playlistBuilder;
        if ( (localPlaylistBuilder != null) && (localPlaylistBuilder.isPending() || localPlaylistBuilder.isRunning() ) ) {
            localPlaylistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
        // still inside an earlier intent instead of waiting behind it in the queue.
        if ( (intent != null)
                && PlaylistManager_ActionCancel.equals(intent.getAction()) ) {
            cancelled = true;

            // Again there is a race condition between the null checks and the actual uses here,
            // so we take the member reference once and use that.
            Playlist.PlaylistLoader localPlaylistFile = playlistFile;
            if (localPlaylistFile != null) {
                localPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            Playlist.PlaylistExpander localPlaylistBuilder = playlistBuilder;
            if (localPlaylistBuilder != null) {
                localPlaylistBuilder.cancel();
            }

            // Ensure we are stopped:
            stopSelf();
        }

        // The cancel intent is still passed to super and so reaches the queue, where
        // onHandleIntent lets it fall through without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( PlaylistManager_ActionLoad.equals(action) ) {
                // Status
                saveStatus(PlaylistStatus.LOADING);

                // The max age falls back to one day only when the extra is absent; intents made by
                // createLoadIntent carry 0, which turns the age check off.
                final String filename = intent.getStringExtra(PlaylistManager_ExtraFilename);
                final long maxAgeMillisecs =
                        intent.getLongExtra( PlaylistManager_ExtraMaxAgeMillisecs, PlaylistManager_DefaultMaxAgeMillisecs );

                // Load the file:
                if ( (filename != null) && !"".equals(filename) ) {
                    // loadPlaylist returns null for a cancelled, missing, stale or failed file.
                    // The test that follows separates cancellation using the flag, the loader's
                    // state, or an expander left over from an earlier intent in this instance, and
                    // its CANCELLED_LOADING overrides whatever status loadPlaylist set.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the playlist loading was cancelled part-way through because the user
                    // told the service to quit, then we broadcast an error:
                    if ( cancelled
                            || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((playlistBuilder != null) && playlistBuilder.isCancelled()) ) {
                        // Status
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast
                        broadcastError(filename, null);
                        return;
                    }

                    // Otherwise broadcast success or failure:
                    if (loadedPlaylist != null) {
                        // broadcastLoaded also makes this playlist the shared currentPlaylist
                        // before sending.
                        broadcastLoaded(loadedPlaylist, filename);
                    } else {
                        // The status extra is NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PlaylistManager_PlaylistNotLoadedBroadcast);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The receiver reads the status name to tell a missing file from a stale
                        // or unreadable one.
                        broadcast.putExtra(PlaylistManager_StatusExtra, status.name());
                        broadcast.putExtra(PlaylistManager_ExtraFilename, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {
                    // Status
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast
                    broadcastError(filename, null);
                    return;
                }

            } else if (PlaylistManager_ActionExpand.equals(action)) {
                // Status
                saveStatus(PlaylistStatus.EXPANDING);

                // If no playlist is loaded there's nothing to expand:
                final Playlist playlistToExpand = currentPlaylist;
                // Expanding works on whatever currentPlaylist holds when this intent starts,
                // normally the result of an earlier load.
                if (playlistToExpand != null) {
                    // Optional file to save the expanded playlist to:
                    final String existingFilename =
                            intent.getStringExtra(PlaylistManager_ExtraFilename);
                    // Captured up front so every error broadcast in this branch can name the
                    // playlist.
                    final String playlistId = playlistToExpand.id;
                    // Each ID defaults to 0 when absent; all four must name string-array
                    // resources, because getStringArray is called on each of them.
                    final int filesResId =
                            intent.getIntExtra(PlaylistManager_ExtraFilesResId, 0);
                    final int titlesResId =
                            intent.getIntExtra(PlaylistManager_ExtraTitlesResId, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(PlaylistManager_ExtraDescriptionsResId, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(PlaylistManager_ExtraTrackTypesResId, 0);
                    // The save flag needs the save-after-expanding extra to be true and the
                    // filename not to be empty; for example "p.json" with true gives save, and ""
                    // with true gives no save. A null filename passes this test, and savePlaylist
                    // then rejects it as ERROR_SAVING.
                    final boolean save =
                            !"".equals(existingFilename) &&
                                    intent.getBooleanExtra(PlaylistManager_ExtraSaveAfterExpanding,
                                            false);

                    Playlist expandedPlaylist = null;
                    // If the playlist expanding was cancelled because the user
                    // told the service to quit, then we broadcast an error:
                    if (cancelled) {
                        // Status
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast
                        broadcastError(null, playlistId);
                        return;

                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel the expansion while it runs.
                            playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (playlistBuilder != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // The expander is built from the id and name alone, so the
                                // remaining metadata is copied from the source playlist before
                                // expanding.
                                Playlist.PlaylistExpander builder = playlistBuilder;
                                builder.description = playlistToExpand.description;
                                builder.category = playlistToExpand.category;
                                builder.author = playlistToExpand.author;
                                builder.artwork = playlistToExpand.artwork;
                                builder.ownerClassName = playlistToExpand.ownerClassName;
                                // The four arrays are handed over together, and build() turns the
                                // expander into the finished Playlist.
                                expandedPlaylist =
                                        builder.expand(files, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the builder was cancelled part-way through, then we broadcast an error:
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        // Status
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Otherwise broadcast success or failure:
                    if (expandedPlaylist != null) {
                        // Status
                        saveStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist as it was before expanding to the audio service.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        // broadcastExpanded replaces currentPlaylist with the expanded one, so a
                        // later save intent with no expand in between writes the expanded version.
                        broadcastExpanded(expandedPlaylist);

                        if (save) {
                            // Saving runs after the expanded broadcast, so receivers see EXPANDED
                            // first and then SAVED or an error for the file.
                            savePlaylist(expandedPlaylist, existingFilename);
                        }
                    } else {
                        // Status
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast
                        broadcastError(null, playlistId);
                    }

                } else {
                    // Status
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast
                    broadcastError(null, null);
                    return;
                }

            } else if (PlaylistManager_ActionSave.equals(action)) {
                // Status
                saveStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(PlaylistManager_ExtraFilename);
                // Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (PlaylistManager_ActionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the file, decides freshness and sets the matching status. It returns the playlist only
     * when the status ends as FRESH and returns null in every other case, leaving the reason in
     * status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        Playlist playlist = null;

        // Assigned to the field before reading so that a cancel arriving during read can reach
        // this loader.
        playlistFile = new Playlist.PlaylistLoader();
        if ( playlistFile != null ) {
            try {
                // The clock is read before the file, so the time spent reading is not counted in
                // the data's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);

                // If reading the file was cancelled or failed, give up:
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // A file that is no playlist is ERROR_LOADING. Status stays LOADING when
                    // cancelled; onHandleIntent turns that into CANCELLED_LOADING.
                    if (playlistFile.hasFailed())
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    return null;

                // Otherwise, if the data is fresh by the max age metric, use it;
                // if not, return null.
                } else {
                    final long age = (now - playlistFile.timestamp);
                    // With the one-day default of 86,400,000 ms, a file stamped 3,600,000 ms ago
                    // is FRESH, while one stamped 90,000,000 ms ago is STALE. A timestamp in the
                    // future gives a negative age and is also STALE unless maxAgeMillisecs is 0 or
                    // less.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = playlistFile.toPlaylist(this);
                        // Status
                        saveStatus(PlaylistStatus.FRESH);
                        // The audio service hears only about fresh loads; stale or failed loads
                        // leave it untouched.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Status
                        saveStatus(PlaylistStatus.STALE);
                    }
                }

            // If the file didn't exist, we return null to indicate we couldn't load it.
            } catch (FileNotFoundException e) {
                // Status
                saveStatus(PlaylistStatus.NOT_FOUND);

            // Otherwise we have a serious error to report:
            } catch (IOException e) {
                e.printStackTrace();
                // Status
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Still null here after a stale result or either exception, because only the fresh branch
        // assigns it.
        return playlist;
    }

    /**
     * Writes a playlist to the file and broadcasts PLAYLIST_SAVED on success. A null playlist, a
     * null or empty filename or an IOException all end in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            // Status
            saveStatus(PlaylistStatus.SAVING);

            // The writer is kept in playlistFile, which onDestroy leaves alone while the status is
            // SAVING, so stopping the service does not mark the write as cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    // Status
                    saveStatus(PlaylistStatus.SAVED);
                    // Broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(PlaylistManager_PlaylistSavedBroadcast);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PlaylistManager_ExtraFilename, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here skips the shared failure path below, which is reached only by
                    // the invalid-input and exception cases.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Status
        saveStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast
        broadcastError(filename, null);
    }

    /**
     * Publishes a loaded playlist by making it the shared currentPlaylist and then telling
     * receivers its id and source filename.
     */
    private void broadcastLoaded( Playlist loadedPlaylist, String filename ) {
        if (loadedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PlaylistManager_PlaylistLoadedBroadcast);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Make the loaded playlist available for Activity and Service.
            currentPlaylist = loadedPlaylist;
            broadcast.putExtra(PlaylistManager_ExtraFilename, filename);
            broadcast.putExtra(PlaylistManager_ExtraPlaylistId, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Like broadcastLoaded, but for an expanded playlist, with no filename extra because expansion
     * does not read a file.
     */
    private void broadcastExpanded( Playlist expandedPlaylist ) {
        if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PlaylistManager_PlaylistExpandedBroadcast);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Make the expanded playlist available for Activity and Service.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(PlaylistManager_ExtraPlaylistId, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Sends the generic error broadcast; the status extra carries the cause, so callers must set
     * the status before calling this.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent broadcast = new Intent();
        broadcast.setAction(PlaylistManager_BroadcastForErrors);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PlaylistManager_StatusExtra, status.name());
        if (filename != null) broadcast.putExtra(PlaylistManager_ExtraFilename, filename);
        if (playlistId != null) broadcast.putExtra(PlaylistManager_ExtraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step, so the static helpers called from
     * other components see the same value as this service.
     */
    private void saveStatus( PlaylistStatus toStatus ) {
        // Store field
        status = toStatus;

        // Write to SharedPreferences
        SharedPreferences data = getSharedPreferences(PlaylistManager_SharedPreferences, MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString(PlaylistManager_Status, toStatus.name());
                // commit writes synchronously, so the new status is stored before the caller sends
                // its broadcast, and a receiver that calls loadStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status saved by any instance of this service and returns UNKNOWN if none has
     * been stored; the value persists until the next saveStatus, even across service restarts.
     */
    static PlaylistStatus loadStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences data = context.getSharedPreferences( PlaylistManager_SharedPreferences,
                MODE_PRIVATE );
        if ((data != null) && data.contains(PlaylistManager_Status)) {
            // Stored strings come only from saveStatus's toStatus.name(), so valueOf turns them
            // back into the same constant.
            status = PlaylistStatus.valueOf(
                    data.getString(PlaylistManager_Status, PlaylistStatus.UNKNOWN.name()) );
        }

        return status;
    }

    /**
     * True only while an expand intent is between its EXPANDING status and its result.
     */
    static boolean isExpanding( ContextWrapper context ) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid starting a new load or expand while one of them is in progress, based on
     * the persisted status.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Groups the two states in which currentPlaylist is being written to a file or about to be
     * replaced by an expansion.
     */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit load intent for this service; the caller still has to start it, for
     * example with startService.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager_ActionLoad);
        intent.setClass(context, Audio520870_PlaylistManager.class);
        intent.putExtra(PlaylistManager_ExtraFilename, filename);
        intent.putExtra(PlaylistManager_ExtraMaxAgeMillisecs, 0L);  // 0 disables the age check
        return intent;
    }

    /**
     * Callers can register for every broadcast this service sends by matching actions that begin
     * with this string.
     */
    public static String getActionPrefix() { return PlaylistManager_ActionPrefix; }

}
