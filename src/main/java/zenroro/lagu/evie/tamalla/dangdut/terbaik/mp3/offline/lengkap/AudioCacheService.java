/*
 * Runs an Android service that owns the in-memory map of downloaded audio items for one named
 * cache file, and keeps that map in step with helper services that save, load, merge and update
 * cache files and download audio. Requests arrive as start intents in onStartCommand or as direct
 * calls from bound clients, and each result comes back as a local broadcast to one of four inner
 * receivers. Those receivers update the shared fields (the live map, the current, saving, loading
 * and pending file names, the change and save times, and the download count and queue) and
 * broadcast the outcome again under this service's own action names. Maps live in a static table
 * keyed by file name, so a map that is being saved, or that was switched away from, can be found
 * again by name. Download counting drives the foreground notification, and the last finished
 * download triggers a save of unsaved changes.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service in two ways: start intents whose action strings are dispatched in
 * onStartCommand, and binding, where onBind hands back a binder around this instance. Nearly all
 * state lives in fields that only the main-thread callbacks and receivers below change. The
 * exception is the static map table, which other classes read through getCache and putCache.
 */
public class AudioCacheService extends Service implements PlaylistConnection {

    /**
     * Cache maps kept in memory, keyed by their local storage filename.
     * <p>
     * When the current file changes, the current cache map is saved and kept here, so switching
     * back to a previously used file can reuse the map that is still in memory instead of
     * loading it again.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives every status change after the local STATUS_CHANGE broadcast has gone out. While it
     * is null, only the broadcast is sent.
     */
    private PlaylistConnection.StatusCallback callback;
    /**
     * Names the cache file whose map is held in cache. An empty value means no file has been
     * chosen yet, and switchFile then merges into the live map instead of saving it. Download and
     * loader results are compared against this name to decide whether they still apply to the live
     * map.
     */
    private String currentFileName = "";
    /**
     * Holds the name of the file whose save is running, or an empty string when no save is
     * running. startSaver drops a second request for the same name, and the saver receiver ignores
     * results for any other name.
     */
    private String savingFileName;
    /**
     * Holds the name of the file being loaded by a plain (non-merge) load, or an empty string when
     * none is running. startLoader drops a repeat request for the same name, and cancellation and
     * error results only count when they match it.
     */
    private String loadingFileName;
    /**
     * Names a load that waits for the running save to end. The saver receiver starts it after any
     * save outcome, and startLoader or a LOADED result clears it once that file is handled.
     */
    private String pendingFileName = "";

    private long lastChangeTime; // when the current AudioCache was last changed
    private long lastSaveTime; // when the current AudioCache was last saved
    private long saveStartTime; // when the running save started; later changes are not in it
    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so the
     * messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onCreate creates
     * and registers it only when the field is null, and onDestroy unregisters it and sets it back
     * to null, so a receiver is never registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Used to create the notification channel on newer platforms and to push download progress
     * updates to the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * AudioCacheMap calls this when an entry is dropped. If the entry left the cache, a DELETED
     * broadcast carries its key and path. If the local file could not be deleted, an error
     * broadcast carries the key and a message built from the path.
     */
    private AudioCacheMap.EntryRemovedListener cacheListener = new AudioCacheMap.EntryRemovedListener() {
        @Override
        public void onEntryRemoved(String key, String path, boolean removedFromCache) {
            if (removedFromCache) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This is the map for currentFileName, and every accessor and download handler works on it.
     * setCurrent and mergeCached replace it with another map, and onDestroy sets it to null, after
     * which the public getters return their defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    /**
     * Every status change in the live map goes through here. The change time is stamped first, so
     * hasUnsavedChanges sees the cache as dirty. A STATUS_CHANGE broadcast then carries the enum
     * constant's name and the item key.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String item, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis(); // marks the cache as changed so it will be saved
            Intent intent = new Intent();
            intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.STATUS", newStatus.name());
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILE", item);
            localBroadcastManager.sendBroadcast(intent);

            // pass information to registered callers, if any
            if (callback != null)
                callback.onStatusChanged(item, newStatus);
        }
    };
    /**
     * Created on first use and then reused, so each progress update changes the text and bar of
     * the same notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads that have entered the foreground and have not yet finished.
     * finishDownload lowers it and clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Holds the source URIs of downloads that have started and have not yet been finished by a
     * receiver. removeQueued sets the field back to null when the set becomes empty, so every
     * reader checks for null first.
     */
    private Set<String> queuedDownloads;

    /**
     * Sets up process-wide context, the quiet notification channel, the live map's status
     * callback, and the four result receivers. All of this must be in place before any request is
     * handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.set(this); // for ConnectivityHelper and AudioCacheMap, which take no Context
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. Its id "audio_cache" must match
        // the one given to the notification builder, or the foreground notification has no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance combined with no lock-screen content, badge, lights or vibration
            // keeps the frequent progress updates silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map. It is replaced here only when it is null
        // or is the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(cacheListener);
        // Field initializers run in declaration order, and cache is built before statusListener is
        // assigned, so the callback can only be attached here.
        cache.statusCallback = statusListener;
        // Each filter lists every action its receiver tells apart. CATEGORY_DEFAULT is added so
        // that broadcasts carrying that category still match, because an intent only matches a
        // filter that declares all of the intent's categories.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts as an empty string rather than null, so no save counts as running and the
                // later equals checks compare against a real value.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // Listens for the results of AudioCacheUpdater runs, which record finished downloads in
        // cache files that are not the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters first so that no result broadcast reaches a service being torn down, and clears
     * the saving and loading names with each receiver. saveCurrent has to run while cache is still
     * set: with a null map, startSaver returns without saving. putCache also parks the map in the
     * static table, where the saver can still find it after this service drops the field.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache != null) {
            // The map may live on in the static table, so its listeners are detached to stop it
            // from calling back into this destroyed instance.
            cache.statusCallback = null;
            cache.entryRemovedListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing here, SAVE_CACHE and
     * LOAD_CACHE fall back to the current file name when no name is given, and DOWNLOAD and DELETE
     * pass their extras straight through. Actions that match none of these are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.START")) {
            // Initial start command - Don't need to do anything. onCreate does its job.
        } else if (action.equals("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.SAVE_CACHE")) {
            // Suppose the current file is "x" and the intent names no file: the save targets "x".
            // Suppose neither name is set: fileName stays empty and startSaver returns without
            // doing anything.
            String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
            // if no filename was given, save the current cache
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // When ONLY_IF_CHANGED is absent or false the save always starts. When it is true, the
            // save starts only if a change is newer than the last completed save.
            if (!intent.getBooleanExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(fileName);
        } else if (action.equals("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.LOAD_CACHE")) {
            // load the given file into memory; if no filename was given, load the current one
            String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // When the fallback also leaves the name empty, or the name is already loading,
            // startLoader returns without starting anything.
            startLoader(fileName);
        } else if (action.equals("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DOWNLOAD")) {
            // Extras that are missing arrive as false for the two booleans and as null for the
            // pending intent, which gives a plain download with no autoplay.
            downloadFile(intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI"),
                    intent.getBooleanExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.OVERWRITE", false),
                    intent.getBooleanExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI"));
        }

        // If the service is killed, don't recreate it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the platform to call onRebind, instead of onBind, when clients bind
     * again after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves under currentFileName only when hasUnsavedChanges reports a change. With no current
     * file the name is empty, and startSaver ignores the request.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Saves the live map under the given name whether or not it has changed, for example when it
     * is switched away from or explicitly asked for.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is put in the static table before the saver starts, so the saver can find it by name
     * with getCache even after cache points elsewhere. savingFileName is set before the start, so
     * a repeat request for the same file is dropped until a result arrives. saveStartTime becomes
     * lastSaveTime only if the save succeeds. The saver is launched as a foreground service, so on
     * Android O and later it must promote itself to the foreground shortly after it starts.
     */
    private void startSaver(String fileNameToSave, AudioCacheMap cacheToSave) {
        if (fileNameToSave == null || fileNameToSave.length() == 0
                || cacheToSave == null
                || fileNameToSave.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // register the cache in memory so it can be found while it is being saved
        putCache(fileNameToSave, cacheToSave);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME", fileNameToSave);
        savingFileName = fileNameToSave;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    // starts loading the cache for given filename from local storage into memory
    final void startLoader(String fileNameToLoad) {
        if (fileNameToLoad == null || fileNameToLoad.length() == 0 || fileNameToLoad.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME", fileNameToLoad);
        loadingFileName = fileNameToLoad;
        startService(intent);
        if (fileNameToLoad.equals(pendingFileName)) pendingFileName = "";
    }

    // keeps cacheMap for given fileName in memory, or removes it if cacheMap is null
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                }else{
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    // gets cacheMap for given fileName from memory, or null if not currently loaded
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    // loads cache for given filename into memory and merges it to the current cache
    public final void loadAndMerge(String fileNameToLoad) {
        if (fileNameToLoad.length() > 0) {
            boolean alreadyNotFound = false;
            if (fileNameToLoad.length() > 0) {
                // For a file named "x" the flag key is "notfound_x". The flag is read from the
                // same private preferences file that markNotFound writes to.
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null)
                    alreadyNotFound = sharedPrefs.getBoolean("notfound_" + fileNameToLoad, false);
            }

            if (!alreadyNotFound && !fileNameToLoad.equals(currentFileName)) {
                // the loader merges the file into the current cache once it is loaded
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME", fileNameToLoad);
                intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // sets current cache to the given cache
    private void setCurrent(String fileNameToSet, boolean merge) {
        // use the cache if it is still in memory
        AudioCacheMap currentCache = getCache(fileNameToSet);
        // A file not in memory gets a map at once, so callers have a cache while the saved version
        // loads: the live one when merging, which the loaded map later takes in, else an empty one.
        if (currentCache == null) {
            // start with a new cache, or keep the live one to merge, and keep it in the collection
            if (!merge || cache == null)
                cache = new AudioCacheMap(cacheListener);
            // A new map or the kept live map both get this service's callback, so their status
            // changes keep stamping the change time and broadcasting.
            cache.statusCallback = statusListener;
            // Registered under the new name before the load starts, so getCache already returns a
            // map for this file while the saved version is still loading.
            putCache(fileNameToSet, cache);

            // load the saved version from local storage
            startLoader(fileNameToSet);
        } else {
            // make sure it's using the updated listeners
            currentCache.entryRemovedListener = cacheListener;
            currentCache.statusCallback = statusListener;
            // Loaded results and the first switch ask for a merge. A plain switch discards
            // nothing, because the previous map was saved and kept by switchFile.
            if (merge && cache != null && currentCache != cache)
                currentCache.mergeFrom(cache);
            // use what's loaded
            cache = currentCache;
        }
        // Set last in both branches, so by the time the name changes, cache already points at that
        // file's map. The download and loader receivers compare incoming names against this value.
        currentFileName = fileNameToSet;
    }

    // called when the current file changes
    public final void switchFile(String fileNameToSwitchTo) {
        if (fileNameToSwitchTo.length() > 0) {
            if (cache != null) {
                if (fileNameToSwitchTo.equals(currentFileName))
                    return;
                else if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrent(fileNameToSwitchTo, true);
                    return;
                } else {
                    // save now
                    //
                    // ensure we can get this map back while it is saving
                    putCache(currentFileName, cache);
                    saveFile(currentFileName);
                }
            }
            // When cache is null no save is possible, and setCurrent builds a new map for the
            // requested file.
            setCurrent(fileNameToSwitchTo, false);
        }
    }

    // True if the AudioCache has been changed since it was last saved
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service reports no unsaved changes. For example, a
        // change at 1000 and a save started at 1500 give false, and a later change at 1600 gives
        // true. A change in the same millisecond as the save's start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    // marks the given file name as queued to be downloaded
    private void markQueued(String from) {
        if (queuedDownloads == null) queuedDownloads = new ArraySet<>();
        queuedDownloads.add(from);
    }

    // returns true if the given file is queued for downloading
    final boolean isQueued(String from) {
        return (queuedDownloads != null && from != null && queuedDownloads.contains(from));
    }

    // add the given file to the download queue
    public final boolean queueDownload(String from) {
        return downloadFile(from, false, false, null);
    }

    /**
     * Built once, on the channel created in onCreate. The notification is ongoing and alerts only
     * once, so later progress updates on the same builder change it without sound, and no time is
     * shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;

    }

    // adds the given file to the download queue
    public final boolean downloadFile(String from, boolean overwriteExisting, boolean playOnce, PendingIntent playOnceIntent) {
        if (isQueued(from)) return true;

        if (cache == null || from == null || from.length() <= 0) return false;
        if (!overwriteExisting && cache.isCached(from)) {
            // if it's already downloaded then...
            String path = cache.getPath(from);
            if (new File(path).exists()) {
                // confirm the local file exists and broadcast that it is ready
                cache.setStatus(from, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", from);
                intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // When offline, nothing is counted, queued or changed, and the caller gets false.
        if (ConnectivityHelper.isOnline()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each download started raises the count and enters the foreground. The notification
            // is only removed when finishDownload brings the count back to zero.
            activeDownloads++;
            // Calling startForeground again with the same id replaces the notification already
            // shown instead of adding a second one.
            startForeground(R.id.audio_download_notification, notification);

            cache.setStatus(from, CacheItem.Status.QUEUED);

            // Creates the cache directory if it is missing. Its result is not checked because the
            // directory may already exist.
            new File(cache.getDirectory()).mkdirs();
            // The generated path is stored in the map before the downloader starts, so getPath
            // returns the destination while the download is in flight.
            String path = cache.generatePath(from);
            cache.setPath(from, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", from);
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH", cache.getPath(from));
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY", playOnce);
            // Records which cache file was current when the download was queued. If the user
            // switches files before the result arrives, the receiver sees that the download is no
            // longer current and records it in this file through the updater.
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
            if (playOnceIntent != null)
                intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY_INTENT", playOnceIntent);
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            // After FileDownloader handles this, it will send a broadcast with result
            startService(intent);
            // Marked only after the downloader has been started, so a repeat call for the same key
            // returns true at the top without starting a second download.
            markQueued(from);
            return true;
        }
        return false;
    }

    // cancels an in-progress or queued file download
    public final void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            CacheItem.Status status = cache.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", from);
                i.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    // deletes the given file from the download cache
    public final boolean deleteCachedFile(final String from) {
        if (cache != null && from != null && from.length() > 0 && ConnectivityHelper.isOnline() && cache.isCached(from)) {
            final String path = cache.getPath(from);
            if (path != null && path.length() > 0) {
                File downloadedFile = new File(path);
                if (downloadedFile.exists()) {
                    // the map is kept, as onDestroy clears the cache field before this may end
                    final AudioCacheMap map = cache;
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                map.setFlag(from, false);
                                map.setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setFlag(from, false);
                    cache.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * External-facing methods
     */

    public final CacheItem getItem(String file) {
        return (cache != null) ? cache.getItem(file) : CacheItem.empty();
    }

    public final boolean isAvailable(String file) {
        return (cache != null) ? cache.isAvailable(file) : false;
    }

    public final boolean isCached(String file) {
        return (cache != null) ? cache.isCached(file) : false;
    }

    public final void setFlag(String file, boolean flag) {
        if (cache != null) cache.setFlag(file, flag);
    }

    public final void setProgress(String file, int progress) {
        if (cache != null) cache.setProgress(file, progress);
    }

    public final void setStatus(String file, CacheItem.Status status) {
        if (cache != null) cache.setStatus(file, status);
    }

    public final String getPath(String file) {
        return (cache != null) ? cache.getPath(file) : "";
    }

    /**
     * Broadcasts
     */

    // broadcasts that the given file has been successfully downloaded to the given local path
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcasts that the given file has been loaded into memory
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcasts that the save or load of the given file was cancelled
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcasts that the given network file has been deleted from the local cache
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcasts that an error occurred
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcasts that an error occurred with the given message
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers
     */

    // called when the file saver completes a save
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Every outcome for the file being saved clears savingFileName and then starts any pending
         * load, so a load that waited never stays blocked. Outcomes whose name differs from
         * savingFileName are dropped.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
                // Broadcasts for any other file than the one being saved are ignored. Only a
                // successful save moves lastSaveTime, so a cancelled or failed save leaves the
                // cache marked as changed. It moves to the time the save started, so changes made
                // while it ran still count as unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Suppose a save starts at 2000, a change arrives at 2100 and SAVED arrives at
                    // 2300. lastSaveTime becomes 2000, which is below 2100, so the cache still
                    // reports unsaved changes and the next saveCurrent saves again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // start the load that was waiting for the save to finish
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // lastSaveTime is left alone here, so the changes stay pending and the next
                // saveCurrent or ONLY_IF_CHANGED request tries again.
                String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // start the load that was waiting for the save to finish
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Sends the generic error broadcast with an empty file name instead of naming the
                // file that failed to save.
                String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // start the load that was waiting for the save to finish
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // broadcasts that the given file has been successfully saved to local storage
    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // called when the file loader completes a load
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A merge result is passed to mergeCached, and only a successful merge marks the cache as
         * changed and broadcasts LOADED. A plain result is applied only when its name is still
         * current. setCurrent with merge set to true then finds the loaded map in the table and
         * folds the live map's entries into it.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    if (intent.getBooleanExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.MERGE_AND_DELETE", false)) {
                        // merge with current, delete from local storage
                        if (mergeCached(fileName)) {
                            // if the merge was successful, mark it as changed so it will save
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // activate the new cache
                        if (fileName.equals(currentFileName)) {
                            setCurrent(fileName, true);
                            if (fileName.equals(pendingFileName)) pendingFileName = "";
                            // mark it as changed so it will save
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
                // Only the load this service is tracking is reported as cancelled. A merge load's
                // cancellation goes unreported.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
                // A missing merge source is recorded so loadAndMerge never asks for it again. A
                // missing plain load is reported as an error only when it is the tracked load.
                if (intent.getBooleanExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.MERGE_AND_DELETE", false)) {
                    // remember that the file to merge doesn't exist, so it is not loaded again
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILENAME");
                // A failed merge load is dropped silently, with no broadcast and no not-found
                // flag, so a later loadAndMerge may try it again.
                if (!intent.getBooleanExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Private shared preferences to track files we've tried to load but are not available
     */

    private static void markNotFound(Context ctx, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor ed = sharedPrefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    // called when the file loader completes a load and the "MERGE AND DELETE" parameter is used
    private boolean mergeCached(String mergeItem) {
        if (mergeItem != null && mergeItem.length() > 0 && !mergeItem.equals(currentFileName)) {
            // swap in the loaded map, merged with the current one
            AudioCacheMap mapToMerge = getCache(mergeItem);
            if (mapToMerge != null) {
                if (mapToMerge != null) {
                    mapToMerge.entryRemovedListener = cacheListener;
                    mapToMerge.statusCallback = statusListener;
                    if (mapToMerge != cache && cache != null)
                        mapToMerge.mergeFrom(cache);
                    cache = mapToMerge;
                    putCache(currentFileName, cache);
                }
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory, which is where this code looks for the merged file on disk.
                File file = getFileStreamPath(mergeItem);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // delete the merged file asynchronously
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                        }
                    }).execute(path);
                }
                // Flagged before the asynchronous delete finishes, so loadAndMerge skips this name
                // even if the deletion later fails.
                markNotFound(this, mergeItem);
                if (mergeItem != null && mergeItem.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(mergeItem);
                return true;
            }
        }
        return false;
    }

    /**
     * Setting the field back to null when the set empties lets markQueued create a fresh set on
     * the next download. isQueued treats null as empty.
     */
    private void removeQueued(String from) {
        if (queuedDownloads != null) {
            queuedDownloads.remove(from);
            if (queuedDownloads.isEmpty()) queuedDownloads = null;
        }
    }

    /**
     * Suppose two downloads are active: the first call leaves 1 and the notification stays, and
     * the second reaches 0, saves any unsaved status changes and leaves the foreground, removing
     * the notification. The clamp keeps an extra call from driving the count below zero.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    // records a finished download in a cache file that is not the current one
    private void startUpdater(String fileName, String key, String path, Intent intent) {
        if (fileName == null || fileName.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent intentUpdater = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) intentUpdater.putExtras(intent.getExtras());

        intentUpdater.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUDIO_CACHE_FILENAME", fileName);
        intentUpdater.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.KEY", key);
        intentUpdater.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PATH", path);
        ContextCompat.startForegroundService(this, intentUpdater);
    }

    /**
     * Local broadcast receivers
     */

    // handles the broadcasts of the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A broadcast is applied to the live map when its recorded cache file is current, or when
         * the live map already knows the key. isCurrent is computed once per broadcast, from the
         * file name that downloadFile stored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // the extra contains the cache filename that was current when this was queued
            String fileName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isAvailable(from)) {
                        String to = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Marking the key again means a download that the live map did not queue
                        // itself is still tracked, and its final result can finish it.
                        markQueued(from);
                        Intent i = new Intent();
                        i.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", from);
                        i.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH", to);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            // The live map records the file as flagged and DOWNLOADED, and any autoplay pending
            // intent is sent. When the download belonged to another cache file, the updater is
            // started even if the live map does not know the key, so that file still records it.
            if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isAvailable(from)) {
                        String path = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH");
                        cache.setFlag(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY", false)) {
                            // if there is an intent to broadcast once it has downloaded, do that now
                            PendingIntent pendingIntent = intent.getParcelableExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // not really worried about this
                                }
                            }
                        }
                        // Suppose the current file is "a". A download queued under "a" always
                        // finishes the count. One queued under "b" finishes it only while its key
                        // is still in the queue, so a download that was never counted does not
                        // lower it.
                        boolean finishRequired = isCurrent;
                        if (!isCurrent) {
                            finishRequired = isQueued(from);
                        }
                        removeQueued(from);
                        broadcastDownloaded(from, path);
                        if (finishRequired) finishDownload();
                    }
                    if (!isCurrent) {
                        String downloadedPath = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH");
                        startUpdater(fileName, from, downloadedPath, intent);
                    }
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isAvailable(from)) {
                        // Both values default to 0 when missing. Suppose 1048576 of 4194304 bytes
                        // have arrived: the bar shows a quarter of the way, with the destination's
                        // last path segment as the text.
                        long bytesSoFar = intent.getLongExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TOTAL_BYTES", 0);

                        String fileNameProgress = "";
                        String pathProgress = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TO_PATH");
                        if (pathProgress != null)
                            fileNameProgress = fileNameOf(pathProgress);

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileNameProgress)
                                .setProgress((int) contentLength, (int) bytesSoFar, false)
                                .build();
                        // Uses the id given to startForeground, so this update replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isAvailable(from)) {
                        // Unlike DOWNLOADED, the status is set before the finish rule is checked,
                        // and the key is removed from the queue only when the download is being
                        // finished.
                        boolean finishRequired = isCurrent;
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                        if (!isCurrent) finishRequired = isQueued(from);
                        if (finishRequired) {
                            removeQueued(from);
                            finishDownload();
                        }
                    }
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isAvailable(from)) {
                        boolean finishRequired = isCurrent;
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        // With a non-empty message, the error broadcast carries the message and
                        // the source key. Otherwise the generic error with an empty file name is
                        // sent.
                        String message = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.ERROR_MESSAGE", message);
                            i.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FILE", from);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (!isCurrent) finishRequired = isQueued(from);
                        if (finishRequired) {
                            removeQueued(from);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Suppose the path is "/test/test1/test.mp3": the last '/' is found and "test.mp3" is
     * returned. Backslashes are searched only when no '/' exists, so "C:\\dir\\a.mp3" gives
     * "a.mp3". A path with neither separator, or an empty one, comes back unchanged, and null
     * gives an empty string.
     */
    private static String fileNameOf(String fullPath) {
        if (fullPath == null) return "";
        //  ex: C:/test.mpa
        //  ex: /test/test1/test.mp3
        //  ex: test.mpg
        int found = fullPath.lastIndexOf('/');
        if (found < 0) found = fullPath.lastIndexOf('\\');
        if (found >= 0)
            return fullPath.substring(found + 1);
        return fullPath;
    }

    // called when the file updater completes an update
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * On SAVED, the autoplay pending intent copied by startUpdater is sent, and DOWNLOADED is
         * broadcast in every case. The download is finished only when its key is still queued.
         * CANCELLED and ERROR broadcast nothing and only finish a download that is still queued,
         * so the foreground count can still reach zero.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.KEY");
                if (from != null && from.length() > 0) {
                    String toPath = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PATH");
                    if (intent.getBooleanExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY", false)) {
                        // if there is an intent to broadcast once it has downloaded, do that now
                        PendingIntent pendingIntent = intent.getParcelableExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // not really worried about this
                            }
                        }
                    }
                    // Removing the key before finishDownload keeps a later result for the same key
                    // from lowering the count a second time.
                    if (isQueued(from)) {
                        removeQueued(from);
                        broadcastDownloaded(from, toPath);
                        finishDownload();
                    } else
                        broadcastDownloaded(from, toPath);
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.KEY");
                if (from != null && from.length() > 0) {
                    boolean finishRequired = isQueued(from);
                    if (finishRequired) {
                        removeQueued(from);
                        finishDownload();
                    }
                }
            } else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.KEY");
                if (from != null && from.length() > 0) {
                    boolean finishRequired = isQueued(from);
                    if (finishRequired) {
                        removeQueued(from);
                        finishDownload();
                    }
                }
            }
        }
    }

}
