/*
 * Shows an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is built
 * straight from resource arrays, or, when the track list is expandable, loaded and expanded by
 * Audio520871_PlaylistManager. Its LOADED and EXPANDED broadcasts replace the playlist field and
 * pass it to the service through syncServicePlaylist. onStart binds the service and registers
 * three local receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters. Because of that, service-dependent code must allow for audioService and
 * audioCacheService being null. Playback state comes back through AudioServiceReceiver and a
 * once-a-second progressUpdater, while context-menu actions run a permission chain for ringtones
 * and a two-dialog track-info fetch.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio520871 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Reconciles each playlist item's cache record with the files on disk and with live playback
	 * state, off the UI thread. It returns true when any record was changed, so onPostExecute
	 * redraws the list. The activity field must be assigned before execute(), because
	 * doInBackground dereferences it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Owning activity whose playlist, services and cachedFileExists the task reads; the task
		 * itself never assigns it.
		 */
		Audio520871 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean playlistChanged = false;
			// With no playlist or no cache service there is nothing to reconcile, and the task
			// returns false.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// allowCache decides whether finished downloads may be kept as cached files, and
				// allowQueued decides whether QUEUED downloads may be resumed in this pass.
				boolean allowCache = ConnectivityHelper.isCacheUsable();
				boolean allowQueued = ConnectivityHelper.isOnline();
				// Two passes follow. With the audio service connected, playing and paused statuses
				// are also rewritten from live state; without it, only the cache flags are
				// reconciled.
				if (activity.audioService != null)
				{
					// Only when the service holds this same playlist is the service's current item
					// used. Otherwise playingItem is the empty item, so no row in this list counts
					// as playing.
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (playlistIsPlaying)
					{
						playingItem = activity.audioService.getCurrentItem();
					}
					else
					{
						playingItem = AudioItem.empty();
					}

					playlistChanged = false;
					int count = activity.playlist.size();
					// isCancelled() is checked before each item, so onStop's cancel(true) ends the
					// loop early. Changes already written to the cache service stay in place.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							boolean itemIsPlaying = item.matches(playingItem);

							// Only items that have a cache record have their flags and statuses
							// reconciled, but the playing-status step further down runs for every
							// item.
							if (activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A complete record keeps its caching flag only while caching is
								// usable and its file still exists. For example, a complete record
								// whose file was deleted has its flag cleared and marks the list
								// as changed.
								if (cacheItem.complete)
								{
									// Clear the caching flag unless the cached file is allowed and present
									if (!(allowCache && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setFlag(uri, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A DOWNLOADED record that is not yet complete is promoted
									// with setFlag(true) when its file is present and usable;
									// otherwise it is reset to NONE. Either way the row has
									// changed.
									if (allowCache && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setFlag(uri, true);      // Set caching flag
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									playlistChanged = true;
								}

								// Resuming is limited to downloadable items that are not streams,
								// so a QUEUED live stream stays queued and nothing is started for
								// it.
								CacheItem.Status status = cacheItem.status;
								// Resume queued downloads when they are allowed
								if ((allowQueued) && (status == CacheItem.Status.QUEUED))
								{
									if (item.isDownloadable() && !item.trackType.isStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((status == CacheItem.Status.PLAYING ||
									status == CacheItem.Status.STREAMING) &&
									((!playlistIsPlaying) || (!itemIsPlaying)))
								{
									// A PLAYING or STREAMING status is left over when this item is
									// no longer the one playing in this playlist, so it is
									// downgraded to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									playlistChanged = true;
								}
							}
							// For the item the service is currently on, the status is rewritten
							// from live service state: STREAMING or PLAYING while playing, and
							// PAUSED while paused.
							if (playlistIsPlaying && itemIsPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										// Neither playing nor paused, for example while preparing
										// or stopped: the status is left as it is, and continue
										// skips marking the list as changed for this item.
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								}
								playlistChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, no playing status can be known, so only the same
					// flag rules as the first pass are applied.
					int count = activity.playlist.size();
					playlistChanged = false;
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete)
								{
									if (allowCache && activity.cachedFileExists(cacheItem.fileName))
									{
										// A complete record whose usable file is present needs no
										// change, and continue skips marking the list as changed.
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								}
								else
								{
									// Records that are neither complete nor DOWNLOADED are left
									// untouched in this pass.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (allowCache && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			return playlistChanged;
		}

		@Override
		protected void onPostExecute(Boolean playlistChanged)
		{
			if (!isCancelled())
			{
				// Only a changed result redraws the list; notifyDataSetChanged rebinds every row
				// so the new cache state is shown.
				if (playlistChanged)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * Cancellation needs no cleanup here. Records already updated before the cancel stay as
		 * they were written.
		 */
		@Override
		protected void onCancelled()
		{

		}

	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean defaultEnabled = true;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio520871_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it whether this
	 * activity uses the material theme.
	 */
	private static AndromoActivity.ThemeChecker themeChecker =
		new AndromoActivity.ThemeChecker();
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.hasTheme(this, "material");
	}

	/**
	 * Set in audioConnection.onServiceConnected and cleared only in onDestroy. onStop unbinds and
	 * resets the flags but leaves this reference in place.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised before each bindService call and serviceBound on connection, so
	 * onStart does not bind again while a bind is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Assigned by cacheConnection. While it is null, several menu actions fall back to sending
	 * start-service intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private PlaylistConnection cacheListener;
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means not yet resolved. onCreate fills it from ResourceUtils, and share text uses it to
	 * name the source.
	 */
	int sourceId = -1;
	/**
	 * True when the track list has to be expanded by the playlist manager. It selects the load,
	 * expand and save path instead of building the playlist directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack (-1 for none) comes from the launching intent's AutoPlayTrack extra. Both
	 * requests are consumed once, by refreshPlaylistView or onServiceConnected, whichever first
	 * finds the playlist and the service together.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	/**
	 * Null until the options menu is built, or when the refresh action is removed. While it is
	 * null, startRefreshSpinner parks the request in startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;

	/**
	 * Display rotation captured in onCreate; it stays -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * Track-info dialog state. It is saved and restored across recreation so that onPrepareDialog
	 * can rebuild dialog 2 with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. Non-null means dialog 3 is in progress, and it is saved
	 * under the GettingTrackInfo key.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * URL of the latest page reported as missing or malformed. It is volatile, so a write made on
	 * another thread is visible to the onPrepareDialog check that skips refetching that same URL.
	 */
	volatile String lastBadHtml;

	/**
	 * Text last put in the track title label, saved across recreation. The no_track string marks
	 * that no track is loaded.
	 */
	private String statusText;

	/**
	 * Running track-info load task. Cancelling dialog 3 or destroying the activity cancels it
	 * through this reference.
	 */
	PendingTask pendingTask;
	/**
	 * List shown on screen. It is replaced by the service's own instance when both are the same
	 * playlist, and by the manager's after a load or an expand.
	 */
	private Playlist playlist;

	/**
	 * Single reused toast, so quick shuffle and repeat taps replace the message instead of queuing
	 * several toasts.
	 */
	private Toast statusToast = null;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position, carried across the
	 * permission dialogs and the settings screen. -1 in either means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Tint for play, pause, previous, next and the time labels, and for shuffle or repeat when
	 * active. controlColor tints them when inactive.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarSwatchColor;
	private int controlColor = 0xdfffffff;

	/**
	 * Menu switches, all true here, read when the options and context menus are built and when
	 * their items are handled.
	 */
	private boolean shareActionEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Local broadcasts stay inside this process; the three receivers registered in onStart use
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio520871_activity_title);

		// The control bar is a ViewStub inflated here, so its buttons exist before the
		// findViewById lookups below.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached fields that updatePlayPauseButtons also reuses.
		// The other buttons are only wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The recycler view is required. Several methods later dereference recyclerView without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip relayout of itself when only the item
		// contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, while still at its -1 default.
		if (sourceId == -1) {
			sourceId = ResourceUtils.getSourceId(this);
		}
		boolean gettingTrackInfo = false;
		// Restores dialog and spinner state. A saved trackInfoItem means dialog 3 was fetching
		// when the activity was recreated.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status back into the title label straight away.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent callingIntent = getIntent();
		boolean fromNotification = false;
		if (callingIntent != null) {
			autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay-on-start applies only to a fresh launch that did not come from the
		// notification. A recreated activity or a notification tap leaves playback as it is.
		autoPlayOnStart = ((savedInstanceState == null) && (fromNotification == false));

		// While the manager is already loading, no second load is started; only the expandable
		// flag and the spinner are restored.
		if (!Audio520871_PlaylistManager.isLoading(this))
		{
			// Expandability is decided from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio520871_track_types,
				R.array.Audio520871_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// maxAgeMillisecs travels as the MAX_AGE_MILLISECS extra: one day normally, and 0
				// when a track-info dialog has to be restored.
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if ((gettingTrackInfo) || (showingTrackInfo))
				{
					// Execute immediately so onPrepareDialog() functions properly
					maxAgeMillisecs = 0;
				}
				// Let the PlaylistManager load the playlist from storage
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// A fixed track list is built synchronously from four parallel resource arrays,
				// using the stored shuffle and repeat preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same name as the one used in startPlaylistExpand, so both paths build playlists
				// under one name.
				builder.name = "Audio520871/playlist_960384_730153_520871";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
					R.array.Audio520871_track_files,
					R.array.Audio520871_track_titles,
					R.array.Audio520871_track_descriptions,
					R.array.Audio520871_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				// Immediately update the list view
				refreshPlaylistView();
			}
		}
		else
		{
			// The flags are recomputed only on a fresh launch. After recreation, the values
			// restored from the Bundle stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio520871_track_types,
					R.array.Audio520871_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand already in progress shows the spinner now. The EXPANDED broadcast, or an
			// ERROR_EXPANDING status, stops it in the receiver.
			if (Audio520871_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		// Initial screen rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take its colors from the theme rather than from a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout used in onCreate.
		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written only while a fetch is in progress, so a null read back in onCreate means there
		// is none.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo",trackInfoItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while it is shown. Otherwise
		// no offset is written, and onCreate reads the default 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 means none was found, so the control bar keeps its background. textColor
		// is passed on, where -1 again means use the theme.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * toolbarColor becomes textColor, or the theme's primary toolbar text color when textColor is
	 * -1. controlColor is the theme's secondary color derived from it. toolbarColor then tints the
	 * buttons and time labels, and controlColor tints shuffle and repeat.
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// A theme id of 0 means the attribute is unset, so the previous toolbarColor stays.
			if (theme != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getToolbarStyle(this, theme));
			}
		}
		else
		{
			toolbarColor = textColor;
		}

		// controlColor falls back to toolbarColor when no toolbar theme is set.
		controlColor = toolbarColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarStyle(this, theme), toolbarColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(toolbarColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(toolbarColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeEnd = (TextView) findViewById(R.id.time_total);
		if (timeEnd != null)
		{
			timeEnd.setTextColor(toolbarColor);
		}
	}

	private static String getEventName()
	{
		// "Audio" lowercased plus "_event" gives audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
	    super.onStart();

		// The player type is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// No bind is started while one is bound, or while a bind from here or from playTrackAt is
		// still pending.
		if ((serviceBound == false) && (serviceBinding == false))
		{
			serviceBinding = true;
			// The START action and PLAYER_TYPE 0 go with the bind. BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while null, and onStop unregisters it and sets it back
		// to null, so registration stays paired across start and stop cycles.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// With audioService null this shows the idle state; onServiceConnected calls it again once
		// the service arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On coming back from stopped, an expandable playlist is refreshed: an EXPANDED status
		// restarts the expand, and a SAVED one reloads from storage with the one-day age. Other
		// statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio520871_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
       super.onResume();

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list's scroll position and the playback pointer each time the activity leaves
		// the foreground.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Saves unless the manager is already saving or expanding (which ends in a save).
			if (!Audio520871_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		// cancel(true) makes the sync loop stop at its next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds only when bound, and resets both flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again later: updatePlaybackUi reassigns
		// seekBar, and setStatusText reassigns trackTitleView.
		trackTitleView = null;
		seekBar = null;
		// Removes the spinner and clears startProgressWhenReady.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
	    // Cancels any track-info fetch still running before the activity goes away.
	    if (pendingTask != null)
	    {
	        pendingTask.cancel(true);
	        pendingTask = null;
	    }
	    trackInfoItem = null;
		audioService = null;
	    super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	private void startPlaylistExpand()
	{
		// Run in background
		Intent intent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio520871_PlaylistManager.class);
		// The builder holds no tracks here; the track data goes to the manager as the resource ids
		// put in the extras below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio520871/playlist_960384_730153_520871";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Send the data to the playlist manager instead of sending via Intent extras
		Audio520871_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520871_track_files);
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520871_track_titles);
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520871_track_descriptions);
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520871_track_types);
		// Same file name that loadPlaylist and savePlaylist use.
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520871_playlist.json");
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner keeps running until the EXPANDED broadcast or an expand error arrives.
		startRefreshSpinner();
	}

	private void refreshPlaylistView()
	{
	    // Nothing can be shown before onCreate has found the recycler view.
	    if (recyclerView == null) return;

		// The adapter is created once, with this activity as the click and context-menu listener.
		// Later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520871));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		int listIndex = 0;
		// listIndex is the first fully visible row written by savePlaybackPosition, so the list
		// reopens where it was left. For example, a stored 12 scrolls row 12 into view.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay waits until both the playlist and the service exist. Whichever of this method
		// and onServiceConnected sees both first consumes the request.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean thisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist, so a
				// track already playing is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistPlaying))
				{
					playTrackAt(autoPlayTrack);
				}
				// Cleared even when nothing was played, so the request runs at most once.
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				boolean thisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistPlaying))
				{
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	@Override
	public final void onTrackClicked(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		// Immediately begin playing the track
		playTrackAt(position);
		String category = getEventName();
		String activityName = getActivityTitleForAnalytics();

	}

	/**
	 * Moves the playlist to position, hands the playlist to the service and sends the play action
	 * with TRACK_INDEX. Nothing is sent when the adapter has no item at that position or when the
	 * service is not connected.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null)
		{
			if (audioService != null)
			{
				// The service receives this activity's playlist before the play action, so
				// TRACK_INDEX refers to this list.
				audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);

            	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            	intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing trackTitleView makes the next updatePlaybackUi rewrite the title from
				// the service's now-playing text.
				trackTitleView = null;
				// A dropped binding is restored using the play intent itself; otherwise the
				// controls are redrawn right away.
				if (serviceBound == false)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
		// getPreferences, which holds the list position and pointer.
		return getSharedPreferences("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, persists it with commit, and
	 * shows a toast only for non-empty text. Menu paths pass null so they stay quiet.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Shuffle reorders this playlist, then the service's playlist unless sharesOrderWith reports
	 * they share an order, so a shared order is shuffled only once. Turning shuffle off only
	 * changes the mode and reorders neither list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Randomize
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean propagate = true;
				if (playlist != null)
				{
					propagate = (!servicePlaylist.sharesOrderWith(playlist));
				}
				if (propagate)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Retrieve the app playlist mode if it exists
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            // The stored name is read with OFF as the default. valueOf throws
            // IllegalArgumentException for a name that is not an enum constant.
            String encodedRepeatValue = preferences.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(encodedRepeatValue);
        }
        // valueOf never returns null, so the fallbacks below run only when no preferences object
        // was returned.
        if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Retrieve the app playlist mode if it exists
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			// Same scheme as getRepeatMode, with SEQUENTIAL as the default and as the final
			// fallback.
			String encodedShuffleValue = preferences.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(encodedShuffleValue);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Writes the first fully visible row, plus the playlist's player state and current index, to
	 * this activity's private preferences. refreshPlaylistView reads listIndex back.
	 */
	private void savePlaybackPosition()
	{
		if ((layoutManager != null))
		{
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is completely visible; 0 is stored instead.
			if (scrollPos == RecyclerView.NO_POSITION)
			{
				scrollPos = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPos);
					if ((playlist != null)) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing switched off, the share item is removed from the inflated menu.
		if (shareActionEnabled == true)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
        }
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is captured only when a refresh action is wanted. A spinner requested before
		// the menu existed is started now.
		if (needRefreshAction == true)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the radio items from the stored preferences each time the menu opens:
	 * shuffle_mode_off for SEQUENTIAL, otherwise shuffle_mode_on; repeat single, all, or off for
	 * any other mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeRootItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeRootItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeRootItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				// Ensure the radio button for the appropriate preference is selected
				int shuffleModeResourceId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleModeResourceId = R.id.shuffle_mode_off;
				}
				MenuItem targetShuffleModeItem = shuffleModeMenu.findItem(shuffleModeResourceId);
				if (targetShuffleModeItem != null)
				{
					targetShuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeRootItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeRootItem != null)
		{
			SubMenu repeatModeMenu = repeatModeRootItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				// Ensure the radio button for the appropriate preference is selected
				int repeatModeResourceId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatModeResourceId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatModeResourceId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem targetRepeatModeItem = repeatModeMenu.findItem(repeatModeResourceId);
				if (targetRepeatModeItem != null)
				{
					targetRepeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// This item always reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Both shuffle items return handled=false, so the selection also goes on to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat items act only while a playlist is loaded; otherwise they fall through to
				// super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			// Share text is built from the first source that applies. A loaded service track gives
			// its title plus the URI if remote; otherwise this list's current item goes through
			// buildShareText. Failing both, a listening_to line names the source. For example, a
			// remote track titled T gives listening_to(T), then a space and its URI.
			case R.id.share:
			{
				String label = "";
				if ((audioService != null) && (audioService.isTrackLoaded()))
				{
					String playingTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a title.
					if ((playingTitle != null) && (playingTitle.length() > 0)
						&& (!playingTitle.equals(getString(R.string.no_track))))
					{
						label = getString(R.string.listening_to,playingTitle);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if ((playingItem != null) && (playingItem.isRemote()))
					{
						if (label.length() > 0)
						{
							label += " ";
						}
						label += playingItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					label = buildShareText(playlist.getCurrentItem());
				}
				if (label.length() == 0)
				{
					label = getString(R.string.listening_to,ResourceUtils.getSourceName(Audio520871.this,sourceId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,label);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Force refresh of server data, and update listview
				savePlaybackPosition();
				startPlaylistExpand();

				String category = getEventName();
				String activityName = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.stop:
			{
			    // Stop is sent only when the service is connected, but the item counts as handled
			    // either way.
			    if (audioService != null)
			    {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
			    }
				handled = true;
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * True when the connected service holds the same playlist as this screen, whatever its
	 * playback state. The broadcast receiver and the control updates depend on it.
	 */
	private boolean isPlaylistPlaying()
	{
		return ((audioService != null) && (playlist != null)
			&& (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Builds the menu with the track position as each item's id and the action as its group id: 6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the pair.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position) == true)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6,position,0,R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled)
				{
					// The ringtone item is offered only on devices that report a phone type.
					if (hasTelephony())
					{
						menu.add(1,position,0,R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled)
				{
					menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
				}
				if (shareContextEnabled)
				{
					menu.add(4,position,0,R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position. An id of -1 is handed to super unchanged.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
			{
				// Ringtone
				if (ringtoneMenuEnabled)
				{
					// Write-settings access is checked first and storage permission second.
					// requestWriteSettings returns here through onActivityResult with request code
					// 50.
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
					}
					else
					{
						requestWriteSettings(1,position);
					}
				}
				break;
			}
			case 2:
			{
				// Notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
					}
					else
					{
						requestWriteSettings(2,position);
					}
				}
				break;
			}
			case 3:
			{
				// Alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
					}
					else
					{
						requestWriteSettings(3,position);
					}
				}
				break;
			}
			case 4:
			{
				// Share
				String label = "";
				Intent intent = null;
				// Builds the share text for the chosen row, falling back to the source name when
				// buildShareText gives nothing. A missing item or playlist shows an error toast
				// instead.
				if (shareContextEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							label = buildShareText(audioItem);
							if (label.length() == 0)
							{
								label = getString(R.string.listening_to, ResourceUtils.getSourceName(Audio520871.this,
									sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, label);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6:
			{
				// Track info
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
					    audioItem.trackType.isStream();
						// trackInfoItem must be set before showDialog(3), because onPrepareDialog
						// for id 3 reads it to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				// Download, then play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isStream()))
					{
						// Two fresh request codes keep the play and load PendingIntents distinct,
						// so neither one replaces another pending intent.
						int requestCode = IdGenerator.next();
						Playlist pendingPlaylist = playlist;
						String pendingTitle = audioItem.title;

						// Send a pending intent so the file is auto-played once downloaded
						Intent playFileIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.audio.action.PLAY", null,this, AudioService.class);
						playFileIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX", position);
						playFileIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);
						if (pendingPlaylist != null)
						{
							playFileIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_ID", pendingPlaylist.id);
						}
						playFileIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio520871_PlaylistManager.getActionPrefix());
						if ((pendingTitle != null) && (!pendingTitle.isEmpty()))
						{
							playFileIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TITLE", pendingTitle);
						}
						Intent loadIntent = Audio520871_PlaylistManager.createLoadIntent(this, "Audio520871_playlist.json");
						playFileIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
							playFileIntent, 0);
						if (pendingIntent != null)
						{
							// Download, then queue for service to autoplay
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri, false,
									true, pendingIntent);
							}
							else
							{
								// Without a bound cache service, the same download is requested
								// through a DOWNLOAD intent that carries the autoplay flag and
								// intent.
								Intent downloadIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI",audioItem.uri);
								downloadIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY",true);
								downloadIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY_INTENT",pendingIntent);
								startService(downloadIntent);
							}

							String category = getEventName();
							String activityName = getActivityTitleForAnalytics();

						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isStream()))
					{
						// Queued through the bound service, or through a DOWNLOAD intent with
						// AUTOPLAY false when the service is not bound.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI",audioItem.uri);
							downloadIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY",false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			{
				// Groups 14 and 15 both play the chosen track.
				playTrackAt(position);

				String category = getEventName();
				String activityName = getActivityTitleForAnalytics();

				break;
			}
			case 15:
			{
				playTrackAt(position);

				String category = getEventName();
				String activityName = getActivityTitleForAnalytics();

				break;
			}
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service holds this playlist and the
					// position is its current track.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Reset the playback position
				if (audioService != null && playlist != null) {
					boolean reset = false;
					// For the current track the service seeks to 0 and the stored progress is
					// cleared. For any other track only the stored progress is cleared, which
					// needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(position), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackKey(position), 0);
						reset = true;
					}
					// The list is redrawn only when a reset happened, so rows show the cleared
					// progress.
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleted through the bound service, or through a DELETE intent carrying
						// the URI when the service is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI",audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled here consumes the event, even when nothing could be done.
		return true;
	}

    /**
     * Stores the request, then sets the sound at once when storage permission is already held.
     * Otherwise it asks for the permission, first showing the rationale dialog when the platform
     * says to. The ringtone type doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to a sound type.
     */
    private void requestStoragePermission(int ringtoneType, int position)
    {
        pendingRequestCode = ringtoneType;
        pendingRequestValue = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the pending request so we don't try to set the ringtone
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals ringtoneType here, so the result comes
                                // back under the same code.
                                ActivityCompat.requestPermissions(Audio520871.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                showPermissionDialog(message,listener,cancelListener);

            }
            else
            {
                // No explanation needed, we can request the permission.
                // The request code is checked in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Permission is already granted, so set the ringtone
            switch (ringtoneType)
            {
                // Type codes: 1 ringtone, 2 notification, 3 alarm. Any other code sets nothing.
                case 1:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is finished, so the pending pair is cleared.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }

    }
    /**
     * Both buttons share one listener, which tells them apart by which. Back or an outside tap
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{

        // pendingRequestValue holds the track position stored before the request. A denial, or
        // empty results from a cancelled request, sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after any result, including codes passed to super.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

	private void requestWriteSettings(int ringtoneType, int position)
	{
		// Store these for once we get permission
		pendingRequestCode = ringtoneType;
		pendingRequestValue = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						// Clear the pending request so we don't try to set the ringtone
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings page for this package. Its result
						// returns to onActivityResult with request code 50, which checks canWrite
						// again.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap"));
						startActivityForResult(settingsIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		};
		showPermissionDialog(message,listener,cancelListener);
	}

	private boolean canWriteSettings()
    {
		// Below API 23 (M) there is no runtime write-settings grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Last step of a stream info fetch. It clears the pending task and item, then on the UI
	 * handler closes the progress dialog, fills the fields and shows dialog 2.
	 */
	private void fetchTrackInfo(final AudioItem item,final DownloadResult result)
	{
		pendingTask = null;
		trackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// A null result, or the object DownloadResult.empty() returns, shows just the
					// item title with no server details.
					if ((result == null) || (result == DownloadResult.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						String resultTitle = result.getStreamTitle();
						// A stream title is appended after a blank line. For example, item title A
						// and stream title B give A, two line separators, then B.
						if (resultTitle.length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + resultTitle;
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// status 0 shows offline, any other value online; listener counts
						// and bitrate follow on separate lines.
						trackInfoShoutcast =
							getString((result.status != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners,result.currentListeners,
								result.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners,result.peakListeners) + newline +
							getString(R.string.metadata_max_listeners,result.maxListeners) + newline +
							getString(R.string.metadata_bitrate,result.bitrate);
					}
					// Tag fields do not apply to a stream result and are blanked, so nothing from
					// an earlier track shows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when site is non-null and differs from lastBadHtml; a null site gives false. The same
	 * URL as the last bad page gives false, so onPrepareDialog skips the HtmlLoadTask.
	 */
	private boolean hasNewBadHtml(String site)
	{
		boolean isNewBadHtml = false;
		if (site != null)
		{
			isNewBadHtml = (!site.equals(lastBadHtml));
		}
		return isNewBadHtml;
	}

	/**
	 * Dialog 3 is an indeterminate progress spinner, and cancelling it cancels the pending fetch.
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 3:
				 {
					// Getting track info
					ProgressDialog progressDialog = new ProgressDialog(this);
					 progressDialog.setMessage(getString(R.string.getting_track_info));
					 progressDialog.setIndeterminate(true);
					 progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					 {
						 @Override
						 public final void onCancel(DialogInterface dialog)
						 {
							 // Without a pending task, the cancel only closes the dialog and the
							 // fields are left as they are.
							 if (pendingTask != null)
							 {
								 pendingTask.cancel(true);
								 pendingTask = null;
								 trackInfoItem = null;
								 removeDialog(3);
							 }
						 }
					 });
					 dialog = progressDialog;
				 }
				break;
			case 2:
			 {
				 // Showing track info
				 LayoutInflater inflater = LayoutInflater.from(this);
				 trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				 dialog = new AlertDialog.Builder(this)
					 .setCancelable(true)
					 .setView(trackInfoView)
					 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int id) {
							 // OK and cancel both clear showingTrackInfo, so a later save no
							 // longer restores the dialog.
							 showingTrackInfo = false;
						 }
					 })
					 .setOnCancelListener(new DialogInterface.OnCancelListener() {
						 @Override
						 public void onCancel(DialogInterface dialog)
						 {
							 showingTrackInfo = false;
						 }
					 }).create();
			 }
			 break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each show of a managed dialog. For id 2 it fills the info view; for id 3 it
	 * starts the fetch whose callbacks close the spinner.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Show the track information
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title falls back to the track_has_no_title string.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the text height
							// is known, and it restores the saved offset.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Getting track info
			final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.trackType.isStream())
                {
					if (hasNewBadHtml(item.uri))
					{
						trackInfoItem = item;
						// Passes the download result on to fetchTrackInfo and keeps the URL reported with MISSING_PAGE and MALFORMED_PAGE.
						HtmlLoadTask.SourceListener listener = new HtmlLoadTask.SourceListener()
						{
							@Override
							public final void onFailure(String url, int code)
							{
								// Only MISSING_PAGE and MALFORMED_PAGE keep their URL. Any other code leaves lastBadHtml as it was, so it
								// holds the latest such URL.
								if(code == HtmlLoadTask.MISSING_PAGE || code == HtmlLoadTask.MALFORMED_PAGE)
								{
									lastBadHtml = url;
								}
								pendingTask = null;
								trackInfoItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											Toast.makeText(Audio520871.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
												.show();
										}
									});
								}
							}

							@Override
							public final void onResult(DownloadResult result)
							{
								fetchTrackInfo(item, result);
							}
						};
						// pendingTask holds the task so that a dialog cancel or onDestroy can stop
						// it.
						HtmlLoadTask task = new HtmlLoadTask(listener);
						pendingTask = task;
						task.execute(item.uri);
						return;
					}
					// For the last known bad URL the network is skipped, and the empty result
					// shows the title only.
					fetchTrackInfo(item,DownloadResult.empty());
					return;
				}
				trackInfoItem = item;
				// Shows the track info dialog once track info has been fetched, with empty fields if there is none.
				InfoCallback listener = new InfoCallback()
				{
					@Override
					public final void onTrackInfo(TrackInfo trackInfo)
					{
						// Clears the pending state before showing dialog 2, so a later save does
						// not restore the spinner.
						pendingTask = null;
						trackInfoItem = null;
						removeDialog(3);
						stopBlinking();
						trackInfoTitle = item.title;
						if(trackInfo != null)
						{
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
						} else
						{
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
						}
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						refreshPlaylistView();
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask loadTask = new AssetInfoTask(listener);
					pendingTask = loadTask;
					try
					{
						String urlString = item.uri;
						// Asset paths are relative to the playlist folder when one is set. For
						// example, folder music and URI a.mp3 open music/a.mp3.
						String folder = playlist.folder;
						if ((folder != null) && (!("".equals(folder))))
						{
							urlString = folder + "/" + urlString;
						}
						// openFd throws for assets stored compressed, which lands in the catch
						// below and shows the track info dialog without fetched track info.
						AssetFileDescriptor afd = getAssets().openFd(urlString);
						loadTask.execute(afd);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						trackInfoItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									stopBlinking();
									// Every fetched field is cleared so the dialog shows nothing left from an
									// earlier track.
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									refreshPlaylistView();
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					return;
				}
				OnlineInfoTask loadTask = new OnlineInfoTask(listener);
				pendingTask = loadTask;
				loadTask.execute(item.uri);
			}
			else
			{
				// With no item, for example after a cancel, the spinner is just closed.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 50 is the return from the write-settings page. If access was granted, the stored
        // request goes on to the storage step; if not, it is dropped.
        if (requestCode == 50) /* Settings.ACTION_MANAGE_WRITE_SETTINGS */ {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestValue != -1))
                {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            return true;
        }
        else
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

	/**
	 * Checks in order: external storage mounted, playlist present, valid position, not a stream,
	 * and a phone for ringtones. It then sends SetRingtoneService the item, the folder and the
	 * type. Each failed check shows a toast instead.
	 */
	private void setAsRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.trackType.isStream())
					{
						String unableToSet = getString(R.string.unable_to_set_live_stream,getTypeLabel(type));
						Toast.makeText(Audio520871.this, unableToSet, Toast.LENGTH_LONG).show();
					}
                    else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio520871.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
					else
					{
						Intent intent = new Intent(this,SetRingtoneService.class);
						intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio520871.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio520871.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String unableToSet = getString(R.string.unable_to_set_no_external_storage,getTypeLabel(type));
			Toast.makeText(Audio520871.this, unableToSet, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants used here.
	 */
	private String getTypeLabel(int type)
	{
		String typeLabel = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeLabel = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeLabel = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeLabel = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeLabel;
	}

	/**
	 * Builds share text. Title T with artist A and year Y gives T (A, Y); with no artist but album
	 * B it gives T (B); a remote item adds a space and its URI. With no title the URI alone is
	 * used. A non-empty result is wrapped in listening_to, and otherwise the empty string is
	 * returned.
	 */
	private String buildShareText(AudioItem item)
	{
		String label = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				// Build detailed description
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				label = title;
				if (item.isRemote())
				{
					if (label.length() > 0)
					{
						label += " ";
					}
					label += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					label = item.uri;
				}
			}
		}
		return (label.length() > 0) ? getString(R.string.listening_to,label) : "";
	}

	/**
    * OnClickListener allows this Activity to
    * receive clicks on the buttons.
    */
	@Override
	public void onClick(View view)
	{
	    if (view != null)
	    {
			int id = view.getId();
	        if (id == R.id.play)
	        {
	        	if (audioService != null)
	        	{
					// Play hands this playlist to the service and plays its current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE",0);
					startService(intent);

					String category = getEventName();
					String activityName = getActivityTitleForAnalytics();

	        	}
	        }
	        else if (id == R.id.pause)
	        {
	        	if (audioService != null)
	        	{
					Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
	        	}
	        }
	        else if (id == R.id.stop)
	        {
	        	if (audioService != null)
	        	{
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
	        	}
	        }
        	else if (id == R.id.prev)
        	{
				// Previous and next drive the service only when it holds this playlist. Otherwise
				// they just move this list's pointer and redraw, without playing anything.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
            	{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
            	}
            	else
            	{
                    Toast.makeText(Audio520871.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
            else if (id == R.id.next)
            {
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
            	{
					playlist.next(Playlist.TrackAdvance.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
            	}
        		else
            	{
                    Toast.makeText(Audio520871.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored preference.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
            }
	        return;
	    } // end if
	}

	/**
	 * With no menu item yet, the request is parked in startProgressWhenReady, and
	 * onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		// The flag is cleared even without a menu item, so a parked request is dropped.
		startProgressWhenReady = false;
	}

	/**
	 * Control views are found lazily by the setters. onStop clears seekBar and trackTitleView so
	 * they are looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each run toggles the current-time label's visibility to flash it while paused, and
	 * blinkState holds the state for the next run. stopBlinking makes the label visible again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}

	});
	private boolean blinkState = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on that thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Refreshes the seek bar, times, title and buttons from the service when it holds this
	 * playlist. Otherwise it resets everything to the idle no-track state and redraws the list.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService) != null && (isPlaylistPlaying()))
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					int maxDuration = audioService.getDuration();
					// The seek bar's maximum is the track duration, so progress values are
					// positions in the same unit that TimeFormat formats.
					seekBar.setMax(maxDuration);

					// The title is taken from the service only when no label is cached, no text is
					// stored, or the label still shows no_track. A title or error already set by a
					// broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						String nowPlayingText = audioService.getNowPlayingText();
						setStatusText(nowPlayingText);
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 means unknown, and the display shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeString = TimeFormat.format(position);
						setCurrentTimeText(timeString);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						String totalTimeString = TimeFormat.format(totalTime);
						setTotalTimeText(totalTimeString);
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the once-a-second progress loop while playing.
						seekBar.postDelayed(progressUpdater, 1000);            // Update once per second
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is set again on each refresh. Only user drags seek, and only while
				// this playlist is playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlaylistPlaying())
									{
										audioService.seekTo(progress);
									}
									String timeString = TimeFormat.format(progress);
									setCurrentTimeText(timeString);
								}
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setStatusText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reposts itself every second while the service plays, moving the seek bar and the time label.
	 * It stops by not reposting once playback stops, or once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);

						String timeString = TimeFormat.format(position);
						setCurrentTimeText(timeString);
					}
					else
					{
						// An unknown position of -1 is passed to the bar, which clamps it to its
						// minimum of 0.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);            // Update once per second
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to load Audio520871_playlist.json, passing maxAgeMillisecs as an extra. The
	 * outcome reaches PlaylistManagerReceiver as a broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.action.LOAD", null,this, Audio520871_PlaylistManager.class);
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520871_playlist.json");
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		// Send playlist to PlaylistManager in the event it saves the playlist
		Intent intent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.action.SAVE", null, this, Audio520871_PlaylistManager.class);
		intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520871_playlist.json");
		// setPlaylist runs before startService, so the manager already holds the current list when
		// the SAVE action arrives.
		Audio520871_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause is shown only while playing and while the service holds this playlist; play is shown
	 * otherwise, so one of the two is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean playlistIsPlaying = (playing) && (isPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the icon with toolbarColor to mark it active. SEQUENTIAL, and any other mode,
	 * restores the plain icon tinted with controlColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(controlColor,
						PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(controlColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
	 * tinted with controlColor for OFF and toolbarColor for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(toolbarColor,
						PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		// Empty or null messages show no toast.
		if ((message != null) && (message.length() > 0))
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(Audio520871.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The label is looked up once and cached. Nothing happens if the layout has no such view.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	/**
	 * statusText is stored even when the label is missing, so the no_track checks elsewhere see
	 * the latest value.
	 */
	private void setStatusText(String status)
	{
		statusText = status;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Stops the blink and forces the label visible, so it is not left hidden mid-blink.
	 */
	private void stopBlinking()
	{
		if ((blinkController != null) && (currentTimeView != null))
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise checks that the path
	 * the cache service resolves for the name exists.
	 */
	private boolean cachedFileExists(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(audioCacheService.getPath(path)).exists();
	}

	/** Hands the playlist to the audio service, keeping the current track when both lists match. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				// contentEquals compares against the playlist field, which both callers set to
				// newPlaylist just before calling.
				if (!servicePlaylist.contentEquals(playlist))
				{
					// A differing service list that is a different playlist is left alone, and
					// nothing is handed to the service.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is kept only while it still points at the service's
					// current item. Otherwise the item is looked up in the new list, then its URI.
					// For example, a track that moved from row 3 to row 5 after an expand is found
					// at 5.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list reflects what the service is doing.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service is reached through the binder's serviceRef; the UI is redrawn before the
			// playlists are reconciled.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// Start blinking the time if we are paused
			if ((audioService != null) && (isPlaylistPlaying()))
			{
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
					if (blinkController != null)
					{
						blinkController.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service list receives this playlist without playing anything.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// This field now points at the service's own list, so index changes made
						// on either side are seen by both.
						playlist = servicePlaylist;

                        audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// As in refreshPlaylistView(), autoplay plays only when the service is stopped, or
				// paused on a different playlist. The track from the calling intent wins over
				// autoplay-on-start, and both flags are cleared so it runs once.
				boolean mayAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					// Auto-play track to resume from the playlist
					if (mayAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart == true)
				{
					if (mayAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}

			// Icons are redrawn with the stored modes once the service is connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Points the cache service at audio_cache.dat, then passes Audio520871_cache.dat to
			// loadAndMerge.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio520871_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes set the
	 * buttons, seek bar, title and blink, and then redraw the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistPlaying() == false)
			{
				return;
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateString = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.STATE");
				int playerTypeInt = intent.getIntExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);
				// valueOf throws for an unknown state name, and a missing extra gives null, which
				// makes valueOf throw NullPointerException.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
				switch (playerState)
				{
					// Preparing already shows the pause button and resets the time to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A real title is blanked, but the no_track text is kept.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setStatusText("");
						}
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows play and starts the time label blinking.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;
					}
					default:
					{
						break;
					}
				} // end switch (playerState)
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, a real label is blanked
				// rather than replaced.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							nowPlayingText = "";
						}
					}
				}
				setStatusText(nowPlayingText);
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.ERROR_MESSAGE");
				if (errorString != null)
				{
					setStatusText(errorString);
				}
			}
		}
	}

	/**
	 * Receives RINGTONE_SET and ERROR; neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED swap in the manager's playlist with the
	 * stored modes, sync it to the service and redraw. NOT_LOADED starts an expand, and an expand
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Remember whether this playlist was playing before it is replaced
				boolean playlistIsPlaying = ((audioService) != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				// The shuffle and repeat set by the user are kept in the activity, so re-apply them after loading the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistManagerPlaylist = Audio520871_PlaylistManager.getPlaylist();
				if (playlistManagerPlaylist != null)
				{
					playlist = playlistManagerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

				    // LOADED saves the list back straight away, unlike EXPANDED, whose expand
				    // request already asked for a save.
				    savePlaylist();

					// The service is handed the new instance when this playlist was the one it
					// held.
					if (playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
					}

					updatePlaybackUi();
					// A paused playlist resumes blinking after the reload.
					if ((audioService != null) && (isPlaylistPlaying()))
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpand();
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Update the user interface with the playlist obtained from the PlaylistManager

				boolean playlistIsPlaying = ((audioService) != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistManagerPlaylist = Audio520871_PlaylistManager.getPlaylist();
				if (playlistManagerPlaylist != null)
				{
					playlist = playlistManagerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Update shuffle mode and repeat mode
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistIsPlaying)
					{
						audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520871.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatusString = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.STATUS");
				if (errorStatusString != null)
				{
					// valueOf throws for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatusString);
					switch (status)
					{
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

}
