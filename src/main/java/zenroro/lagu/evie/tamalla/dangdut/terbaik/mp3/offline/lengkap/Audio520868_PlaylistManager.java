/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents, and reports each outcome through local
 * broadcasts. The playlist itself is handed over through a static shared field rather than in the
 * broadcast: a successful load or expand stores it there, and expand and save read it back. So an
 * expand or save sent before any playlist was stored finds null and reports an error. Each
 * operation records its progress with setStatus, in a volatile field and in shared preferences,
 * which the static status helpers read back. ACTION_CANCEL is handled on the main thread in
 * onStartCommand, where it flags the running loader or expander; onHandleIntent checks those flags
 * once the work returns.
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

/*
	Manages the loading, expanding and saving
	of Playlists
*/
public class Audio520868_PlaylistManager extends IntentService
{
	// Shared preferences names
	//
	private static final String PREFERENCES_NAME = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager";
	/**
	 * Holds the name() of the last PlaylistStatus passed to setStatus; getStatus turns it back
	 * into the enum with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	// Intent actions
	//
	private static final String ACTION_PREFIX = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	
	
	// Intent extras
	// 
	public static final String EXTRA_FILENAME = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds; ACTION_LOAD falls back to one day when it is absent, and a value of
	 * 0 or less accepts a file of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries status.name() on NOT_LOADED and ERROR broadcasts, so receivers learn why the
	 * operation ended.
	 */
	public static final String EXTRA_STATUS = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcasts
	// 
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	

	private LocalBroadcastManager localBroadcast;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these fields on the worker thread. The flag is set only by ACTION_CANCEL and never
	 * cleared, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static and not tied to a service instance, so a playlist stored by one run is still there
	 * for a later ACTION_SAVE or ACTION_EXPAND in the same process.
	 */
	private static Playlist sharedPlaylist;
	static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
	static Playlist getSharedPlaylist() { return sharedPlaylist; }

	public Audio520868_PlaylistManager() { super("Audio520868_PlaylistManager"); }

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);	
	}

	/**
	 * When the status is SAVING, the loader field holds the writer made in savePlaylist, so it is
	 * not marked cancelled. The expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{		
		// Signal any loader/expander task to finish
		//
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the current job
	 * immediately instead of waiting behind it. The cancel intent still goes to super, which
	 * queues it; onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
				
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
				// A missing or empty filename is an ERROR_LOADING without touching any file.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{	
					Playlist playlist = loadPlaylist(filename, maxAge);
	
					// This check must come before the null check, because a cancelled read also
					// returns null and leaves the status at LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
		        	else if (playlist == null)
					{
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast(broadcast);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// can fetch it with getSharedPlaylist using the id in the broadcast.
							setSharedPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcast.sendBroadcast(broadcast);
						}		
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from whatever playlist is currently shared, normally the one
				// the last load or expand stored.
				Playlist sourcePlaylist = getSharedPlaylist();
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourcePlaylistId = sourcePlaylist.id;
				Playlist playlist = null;
				
		    	// Each of these four extras is the resource ID of a string array, and all four
		    	// arrays are passed to the expander.
		    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Saving only happens when it is requested and the filename is not empty. A null
		    	// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
		    	boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	
        		if (cancelled)
        		{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, sourcePlaylist.id);
        			return;
        		}
        		else if (sourcePlaylist != null)
        		{   			
        			Resources resources = getResources();
        			if (resources != null)
        			{
        				// The expander takes the id and name of the source, and the lines below
        				// copy its other metadata, so the expanded playlist keeps the source's
        				// identity.
        				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
        				if (expander != null)
        				{
        					String[] filesArray = resources.getStringArray(filesResId);
        					String[] titlesArray = resources.getStringArray(titlesResId);
        					String[] descriptionsArray = resources.getStringArray(descriptionsResId);
        					String[] trackTypesStringsArray = resources.getStringArray(trackTypesResId);

        					expander.description = sourcePlaylist.description;
        					expander.source = sourcePlaylist.source;
        					expander.category = sourcePlaylist.category;
        					expander.extras = sourcePlaylist.extras;
        					expander.ownerClassName = sourcePlaylist.ownerClassName;
        					
        					playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesStringsArray).build();
        				}
        			}
        		}
            	
		        // Cancellation is checked first because onStartCommand can cancel the expander
		        // while expand() is running.
		        if (expander != null && expander.isCancelled())
	        	{
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, sourcePlaylistId);
	        	}
	        	else if (playlist == null)
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, sourcePlaylistId);
	        	}
		        else
		        {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	
		        	// Notify the audio service
		        	//
		        	AudioService.onPlaylistExpanded(sourcePlaylist);
		        	
		        	if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source in the shared field, so a
						// later ACTION_SAVE writes the expanded version.
						setSharedPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcast.sendBroadcast(broadcast);
					}
		        		        	
		        	if (saveAfterExpanding)
		        	{
		        		// Runs on the same worker thread after the broadcast, so the status moves
		        		// on from EXPANDED to SAVED or ERROR_SAVING.
		        		savePlaylist(playlist, filename);
		        	}
		        }
		    }
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is shared at this moment; if none is stored,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// Attempts to read the playlist with the specified filename, returns an instance of Playlist if the file was read successfully
	// and is not older than maxAge (a maxAge of 0 or less accepts any age).
	//
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
        	{
				// The time is taken before the read, so the time spent reading is not counted in
				// the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.read(this, filename);
        		// A cancelled read leaves status at LOADING and returns null; a failed one is
        		// ERROR_LOADING.
        		if (!loader.isCancelled() && !loader.hasFailed())
        		{
        			// For example, a file written two hours ago gives an age of 7,200,000 ms,
        			// which is within the one-day default of 86,400,000. A timestamp later than
        			// now gives a negative age, which counts as STALE unless maxAge is 0 or less.
        			long age = currentTimeMillis - loader.timestamp;
	        		if (maxAge <= 0 || (age >= 0 && age <= maxAge))
	            	{
	        			playlist = loader.toPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	            	}
	        		else
	        		{
	        			setStatus(PlaylistStatus.STALE);
	        		}
        		}
        		else if (loader.hasFailed())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
        	catch (FileNotFoundException e)
        	{
        		// This catch must come before IOException, since FileNotFoundException is a
        		// subclass of it.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
			catch (IOException e)
        	{
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
		}
		return playlist;
	}
	
	// Attempts to save the specified playlist in the specified file and broadcasts the result.
	//
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for the writer, which is why onDestroy checks for SAVING
			// before cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
	        	{
	    			loader.write(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			localBroadcast.sendBroadcast(broadcast);
	    			// Returning here skips the error handling below, which is reached only when
	    			// write throws.
	    			return;
	        	}
	        	catch (IOException e)
	        	{
	        		e.printStackTrace();
	        	}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first because broadcastError reads it. commit() writes the preference
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS))
		{
			String statusName = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so they reflect the last value setStatus stored,
	 * even across service instances.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio520868_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maxAge of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status in the broadcast is whatever the field holds, so callers call setStatus before
	 * this. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(broadcast);
	}
}
