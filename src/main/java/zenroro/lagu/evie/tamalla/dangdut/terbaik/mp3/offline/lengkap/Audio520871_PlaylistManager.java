package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Playlist.PlaylistExpander;
import zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background. Progress
 * is reported through local broadcasts and the current status is kept in shared
 * preferences so that other components can query it.
 */
public class Audio520871_PlaylistManager extends IntentService {
	/**
	 * Default maximum age (in milliseconds) of a playlist file when loading it. A file
	 * older than this is reported as stale instead of being loaded.
	 */
	private static final long SANITY_DURATION = DateUtils.DAY_IN_MILLIS;		// 24 hrs x 60 min x 60 sec x 1000 ms
	private static final String STATUS_PREFS_NAME = 
		"zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * This is static, so the playlist stays in place after the service is destroyed. Other
	 * components reach it through getPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Constructor that simply supplies the name of our intent service to
	 * the super class constructor.
	 */
	public Audio520871_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio520871_PlaylistManager.class.getSimpleName());
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	// -----------------------------------------------------------------------------------
	// Overrides of parent class (IntentService) methods
	// -----------------------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Loads are cancelled only when no save is running, because savePlaylist reuses the loader
	 * field for writing. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress; otherwise cancel a running load
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, on the main thread, because onHandleIntent runs queued
		// intents one at a time. A CANCEL queued behind a LOAD would only be seen after that load
		// had finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any running load or expansion
				this.cancelled = true;
				if (this.loader != null) this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				this.stopSelf();
			}
		}
		
		// Calling super still queues every intent, CANCEL included, to onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// -----------------------------------------------------------------------------------
	// Constants space: all constants for this class
	// -----------------------------------------------------------------------------------
	
	private static final String PACKAGE_NAME = 
		"zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio520871.PlaylistManager.";
	
	// Actions that we recognize
	private static final String ACTION_LOAD = 
		"zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
		"zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
		"zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = 
		"zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	/**
	 * Broadcast actions are this prefix plus a suffix, for example
	 * "....Audio520871.PlaylistManager.broadcast.ERROR". Receivers can match them through
	 * getActionPrefix.
	 */
	private static final String ACTION_BROADCAST = ACTION_PREFIX + "broadcast.";
	
	// -----------------------------------------------------------------------------------
	// IntentService work
	// -----------------------------------------------------------------------------------

	/** 
	 * Handles the load, expand and save actions on the worker thread and
	 * broadcasts the outcome of each.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename = null;
				
				// First, change state to make sure the UI shows that we're busy...
				this.setStatus(PlaylistStatus.LOADING);
				
				// Next, grab the filename and the maximum age in milliseconds that the file
				// may have, and load this playlist.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the one-day limit applies.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						SANITY_DURATION);		// Default maximum age: one day
				Playlist playlist = null;
				// A null or empty filename is reported as an error before any loader is created.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				} else {
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				}
				
				// Broadcast the loaded playlist's ID
				if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
						(this.expander == null || !this.expander.isCancelled())) {
					// This branch runs only when neither the flag, the loader nor the expander was
					// cancelled.
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast that we had some kind of trouble loading the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason loadPlaylist left behind, such as STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Resources resources = null;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				// First, get the string-array resource IDs out of the incoming intent and save whether we'll
				// need to save the file once expanded...
				playlist = currentPlaylist;
				String filename = "";
				boolean saveAfterExpanding = false;
				
				if (playlist != null) {
					// String-array resource ID containing the files for each track
					playlistId = playlist.id;
					// All four resource IDs default to 0. Resources.getStringArray throws
					// NotFoundException for an ID it does not know, so callers must supply every
					// array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					// String-array resource ID containing the titles for each track
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					// String-array resource ID containing the descriptions for each track
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					// String-array resource ID containing the track-types for each track
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// File name to save after expanding (if we're to do so)
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also reaches this line. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Now, get our resources and use them to expand our playlist!
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = this.getResources();
						if (resources != null) {
							this.expander = new PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								// These four arrays are read in parallel, one entry per track.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.version = playlist.version;
								this.expander.language = playlist.language;
								this.expander.timestamp = playlist.timestamp;
								this.expander.ownerClassName = playlist.ownerClassName;
								// Now, expand the playlist (will be null if cancelled or if errored)
								expandedPlaylist = this.expander.
									expand(files, titles, descriptions, trackTypes).
									build();
							}
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				// If we were cancelled, stop and alert the UI
				if (this.expander != null && this.expander.isCancelled()) {
					// This check comes before the result check because a cancelled expansion also
					// yields null. Without it, a cancellation would be reported as
					// ERROR_EXPANDING.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				
				// Broadcast the ID of the expanded playlist and save it if requested
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded result replaces the shared playlist, so a later SAVE writes
						// the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Update our state, get the filename from the intent, and save the stored, 
				// current playlist to that filename.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Whatever playlist is current gets saved. A null playlist or filename ends in
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
				
			}
		}
	}
	
	// -----------------------------------------------------------------------------------
	// Playlist loading and saving
	// -----------------------------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A new loader is created for every load, so onDestroy and CANCEL act on the one that is
		// running.
		this.loader = new PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				this.loader.read(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long dataAgeMillisecs = now - this.loader.timestamp;
					// A maximum age of zero or less turns the age check off. Otherwise the file
					// must be between 0 and maxAgeMillisecs old, so a timestamp in the future
					// counts as stale. For example, now = 90,000,000 and timestamp = 10,000,000
					// gives an age of 80,000,000 ms, which is fresh under the one-day default of
					// 86,400,000 ms.
					if (maxAgeMillisecs <= 0 || 
							(dataAgeMillisecs >= 0 && dataAgeMillisecs <= maxAgeMillisecs)) {
						playlist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This overwrites the loader field, and that is why onDestroy checks for SAVING before
			// cancelling a load.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// This is reached for a null playlist, a null or empty filename, or a failed write.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		// Persist the status so that other components can query it
		SharedPreferences statusSharedPrefs = this.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (statusSharedPrefs != null) {
			SharedPreferences.Editor editor = statusSharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows. Receivers calling getStatus then see the new value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusSharedPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (statusSharedPrefs != null && statusSharedPrefs.contains(STATUS_PREFS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant, so renaming a PlaylistStatus constant breaks values that were saved
			// earlier.
			status = PlaylistStatus.valueOf(
					statusSharedPrefs.getString(
							STATUS_PREFS_KEY, 
							PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio520871_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so loads started through this intent never
		// come back as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as it stands, so callers set the status before broadcasting an
		// error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		
		return ACTION_PREFIX;
	}
}
