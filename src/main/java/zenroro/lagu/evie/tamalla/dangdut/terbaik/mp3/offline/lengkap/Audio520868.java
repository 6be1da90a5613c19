/*
 * Lists one set of audio tracks with play, pause, skip, shuffle and repeat controls, and drives
 * playback through a bound AudioService. The playlist is built straight from resource arrays or,
 * when it is expandable, loaded, expanded and saved by Audio520868_PlaylistManager. That manager
 * passes playlists through its static shared slot and answers by local broadcast. The playlist
 * field is pushed to or adopted from the service on connect, on manager broadcasts and in
 * playTrack, and a pending auto-play index waits until both exist. onStart binds and registers
 * receivers and onStop undoes both, so service broadcasts update the UI only while the activity is
 * started.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.Manifest;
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

/**
 * Serves as the click listener for every control button and as the track-click and context-menu
 * listener of the PlaylistAdapter it creates. All user input therefore funnels into onClick,
 * onTrackClicked, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio520868 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {


    //-- 3. Class Fields  -------------------------------------------------------------------------------

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether this
     * activity runs under the "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    //-- 4. Instance Fields  ----------------------------------------------------------------------------

    int sourceId = -1;


    /** Request type and track index waiting for a permission answer. */
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 when nothing is pending. The permission dialogs and onRequestPermissionsResult
     * reset them after each answer, and onActivityResult resumes the operation only when both are
     * set, so a stale track index can't be applied to a later request.
     */
    private int pendingTrackIndex = -1;

    /**
     * The current playlist. Needed in some context menu operations if playback was stopped.
     */
    private Playlist playlist;

    /**
     * The current player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dark muted colour from the toolbar swatch, applied as the background of the music controls
     * bar in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next, the title and time texts, and the shuffle and repeat
     * icons in their active state; applyThemeColors replaces this starting value from the toolbar
     * theme or the swatch.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their inactive state; applyThemeColors takes it
     * from the toolbar theme's secondary text colour and otherwise keeps it equal to accentColor.
     */
    private int iconTintColor = -536870913;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast instead of stacking another one.
     */
    private Toast toast = null;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; onStop
     * only unbinds while this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives
     * doesn't bind again; cleared in onStop together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Determine which context menu entries are shown at all.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share action in the options menu; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean shareActionVisible = true;

    /**
     * Keeps track of the elapsed time blink state.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables execute on the main thread; the track info
     * callbacks use it to remove and show dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Used if we need to wait until the service is ready and the playlist has been opened before
     * playing an indicated track.
     */
    private int autoPlayIndex = -1;

    // Local Broadcast Manager used to register for events sent between
    // this activity and AudioService, Set Ringtone Service, and Playlist Manager Service
    private LocalBroadcastManager localBroadcastManager;

    /**
     * On connect this resolves the AudioService instance, refreshes the controls, reconciles the
     * playlist between activity and service, and consumes any pending auto-play request. Auto-play
     * can't run earlier because playTrack needs the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The service arrives through the binder's serviceRef; every later step in this
            // callback still checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it compares the activity's
            // playlist with whatever the service already holds.
            refreshPlaybackUi();

            // Ensure blinker is active
            if( audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                // A service already paused on this playlist gets the blinking elapsed time
                // straight away, the same effect the Paused broadcast produces.
                startTitleBlink();
            }

            // If the audio service has no playlist, give it ours; if it already plays
            // the same playlist, adopt the service's instance.
            if(playlist != null && audioService != null) {

                // An empty service playlist counts the same as none, so a service with zero tracks
                // takes over the activity's list.
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if( currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    // Sync the audio service playlist with our current one
                    audioService.setPlaylist(playlist);
                    // startPosition 0 and setPlayWhenReady(false) hand over the list without
                    // starting playback; playback starts only through the auto-play step below.
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                else
                {
                    if( playlist.isSameAs( currentServicePlaylist ))
                    {
                        // Replacing the activity's copy with the service's instance means index
                        // and state changes made by either side are seen by both, and the adapter
                        // is pointed at the same object.
                        playlist = currentServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        // Refresh the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                }

                // Now start playing, as in updateTrackList only when the service is stopped, or
                // paused on a different playlist, so existing playback is never interrupted
                boolean mayAutoPlay = audioService.isStopped() ||
                        ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) );
                // Playback is never interrupted: mayAutoPlay holds only when the service is
                // stopped, or paused on another playlist, so a service paused on this playlist
                // keeps its position and the request is dropped. An explicit index from the
                // AutoPlayTrack extra wins over pendingAutoPlay, which would start track 0. Both
                // requests are cleared whether or not a track actually started, so each fires at
                // most once.
                if( autoPlayIndex >= 0 ) {
                    if( mayAutoPlay )
                        playTrack( autoPlayIndex );
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if( pendingAutoPlay )
                {
                    if( mayAutoPlay )
                        playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }

            // Icons are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode consult before the playlist or the service.
            updateModeIcons();

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service used by the download, delete and rewind menu actions and by
     * CacheSyncTask. While audioCacheService is null, those actions start AudioCacheService with
     * an intent instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The switch to audio_cache.dat is made before Audio520868_cache.dat is merged, so the
            // merge acts on the service after the switch.
            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.loadAndMerge( "Audio520868_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // The listener reference tied to the lost connection is dropped together with the
            // flag.
            cacheListener = null;
        }
    };

    /**
     * Mirrors the cache connection: true from onServiceConnected until onServiceDisconnected.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private AudioService audioService;

    // Blinks the elapsed time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick toggles the elapsed time label between visible and invisible, so the label
        // flashes while playback is paused; stopTitleBlink ends the flashing and forces the label
        // visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Used to update the seek position indicator
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and elapsed time once, then reposts itself every 1000 ms only
        // while the service reports playing. The loop ends on its own on pause or stop, and also
        // once onStop has set seekBar to null.
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar theSeekBar = seekBar;
                if (theSeekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. It is still passed to setProgress,
                    // where ProgressBar clamps it to the bottom of its range, and the label reads
                    // 0:00.
                    if (pos != -1) {
                        theSeekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        theSeekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule the next update while playing
                    if (audioService.isPlaying()) {
                        theSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created in onCreate; several methods call getAdapter on it without a null check, so it must
     * exist before any track action runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is there. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown. It is saved, so a recreated activity reloads the
     * playlist with maxAge 0 and restores the dialog's scroll position.
     */
    boolean showingTrackInfo;
    private PlaylistConnection cacheListener;
    /**
     * Whether the playlist comes from Audio520868_PlaylistManager rather than being built directly
     * from resource arrays; it gates onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are available; onCreate sets
     * it false, and updateTrackList or onServiceConnected consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    // Track Info dialog
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog is fetching; non-null means a fetch is in flight. It is
     * saved as a Parcelable, and a restored one forces a fresh playlist load in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch task started from onPrepareDialog. The progress dialog's cancel listener and
     * onDestroy cancel it, and loadTrackInfo clears it when the fetch ends.
     */
    PendingTask runningTask;
    /**
     * Compared with a stream URL in isNewTrackInfo, where a match skips the server metadata fetch.
     * Declared volatile, so a write on one thread is seen by reads on others.
     */
    volatile String lastTrackInfoHtml;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitleText, including the no_track placeholder and error messages.
     * It is saved and restored so the title survives recreation, and it is compared with no_track
     * to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    //-- 5. Activity Overrides ----------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        // True only when the theme checker finds the "material" theme on this activity.
        return themeChecker.hasTheme( this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes); 
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio520868_activity_title);	// for reporting analytics event
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires up the control buttons and the list, restores saved dialog and refresh state, then
     * either builds the playlist directly or asks the playlist manager for it. The service isn't
     * bound until onStart, so any auto-play request set here waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart uses it to register the three receivers and onStop to
        // unregister them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Define toolbar title
        setToolbarTitle(R.string.Audio520868_activity_title);

        // Load music controls (inlined)
        ViewStub MusicContFrame = (ViewStub) findViewById(R.id.music_controls);
        if( MusicContFrame != null ) {

            // Inflates the music controls in place of the stub. NO_ID leaves the inflated root
            // with the id from its own layout instead of one given by the stub, and a failed
            // inflate hides the stub.
            MusicContFrame.setLayoutResource(R.layout.music_controls);
            MusicContFrame.setInflatedId(View.NO_ID);
            if( MusicContFrame.inflate() == null )
                MusicContFrame.setVisibility(View.GONE);
        }

        // Get playButton references and set click handler
        if( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons are looked up once, only to attach the listener.
        if( playButton != null )
            playButton.setOnClickListener( this );

        // Get pauseButton references and set click handler
        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if( pauseButton != null )
            pauseButton.setOnClickListener( this );

        // Previous button handler
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if( prevButton != null )
            prevButton.setOnClickListener( this );

        // Next button handler
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if( nextButton != null )
            nextButton.setOnClickListener( this );

        // Shuffle button handler
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( indicatorShuffle != null )
            indicatorShuffle.setOnClickListener( this );

        // Repeat button handler
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if( indicatorRepeat != null )
            indicatorRepeat.setOnClickListener( this );


        // Get recycler references and set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet computed. The id feeds ResourceUtils.getSourceName for the share
        // texts.
        if( sourceId == -1 )
            sourceId = ResourceUtils.getSourceId( this );

        // Becomes true when the saved state held a track info fetch, which forces a playlist
        // reload below.
        boolean autoPlay = false;

        // Restore saved state
        if( savedInstanceState != null ) {
            // Restore track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // Restores the track whose info was being fetched; onPrepareDialog for the progress
            // dialog reads it.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if( pendingTrackItem != null ) {
                autoPlay = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY",0);

            // Restore refresh state
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title text at once; setTrackTitleText also stores it back into
            // statusText.
            if( statusText != null )
                setTrackTitleText( statusText );

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if( intent != null ) {
            // -1, the default, means no track was asked to auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so no track 0 auto-play request is carried over.
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent. The else
        // branch only restores the flags and the spinner, and the manager's pending broadcast
        // delivers the playlist.
        if( !Audio520868_PlaylistManager.isLoadingOrExpanding( this )) {
            // Expandable playlists go through the playlist manager; other playlists are built
            // synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio520868_track_types, R.array.Audio520868_track_files);

            if( playlistExpandable ) {

                needRefreshAction = true;

                // Load or refresh playlist
                // *If track info was just loaded, always reload
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // A visible info dialog or a restored info fetch sets maxAge to 0, which reloads
                // regardless of age.
                if( showingTrackInfo || autoPlay ) {
                    maxAge = 0;
                }
                // PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast that follows; a not-loaded answer starts an expansion.
                loadPlaylist( maxAge );
            }
            else
            {
                // Use simple playlist construction method
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The playlist built in startPlaylistExpand gets the same name.
                builder.name = "Audio520868/playlist_960384_730153_520868";

                Playlist.PlaylistBuilder tracks = builder.addTracks(this,
                        R.array.Audio520868_track_files, R.array.Audio520868_track_titles,
                        R.array.Audio520868_track_descriptions, R.array.Audio520868_track_types );

                // The stored shuffle and repeat modes are applied at build time, so the first list
                // shown already matches the icons.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;

                // Get play mode etc.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();

                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                // The service can't be bound yet at this point, so updateTrackList only fills the
                // list; playback waits for onServiceConnected.
                updateTrackList();
            }
        }
        else
        {
            // Only a fresh start recomputes these flags; after recreation the saved values are
            // kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio520868_track_types, R.array.Audio520868_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're already running, show this
            if( Audio520868_PlaylistManager.isExpanding( this ))
                startRefreshAnimation();
        }


        // Volume control buttons control vol for this app
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colours; onToolbarSwatchReady calls again later with the
        // swatch text colour.
        applyThemeColors(-1);
    }

    /**
     * Computes the accent and inactive tints and paints every control with them. -1 is the
     * sentinel for reading from the toolbar theme, so a real colour value of -1, which is opaque
     * white, also takes that path. Without a toolbar_theme attribute (resource id 0), the accent
     * keeps its previous value.
     */
    private void applyThemeColors(int activityThemeColor) {

        if(activityThemeColor == -1 )
        {
            // Find theme toolbar color
            int toolbarThemeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme);
            if( toolbarThemeResId != 0 ) {
                accentColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.getToolbarStyle(this, toolbarThemeResId) );
            }
        }
        else
        {
            accentColor = activityThemeColor;
        }

        // The inactive tint starts equal to the accent and is replaced only when a toolbar theme
        // supplies a secondary text colour.
        iconTintColor = accentColor;

        // Determine the toolbar theme secondary color
        int toolbarThemeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme);
        if( toolbarThemeResId != 0 ) {
            iconTintColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getToolbarStyle( this, toolbarThemeResId ), accentColor );
        }

        // Playback buttons and the time and title texts take the accent, and shuffle and repeat
        // take the inactive tint here; updateShuffleIcon and updateRepeatIcon switch them to the
        // accent when a mode is active.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if( playView != null )
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if( pauseView != null )
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Text too
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if( titleView != null )
            titleView.setTextColor( accentColor );

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if( currentView != null )
            currentView.setTextColor( accentColor );

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if( prevView != null )
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if( nextView != null )
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if( shuffleView != null )
            shuffleView.setColorFilter( iconTintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeatView != null )
            repeatView.setColorFilter( iconTintColor, PorterDuff.Mode.SRC_IN);


        TextView totalView = (TextView) findViewById(R.id.time_total);
        if( totalView != null )
            totalView.setTextColor(accentColor);

    }

    /**
     * A darkMutedColor of -1 means no swatch colour, so the controls bar keeps its background; the
     * text colour is applied regardless, and a text colour of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int darkMutedBodyTextColor ) {
        if( darkMutedColor != -1 ) {
            // Set music controls to main toolbar color
            toolbarColor = darkMutedColor;

            LinearLayout MusicContFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (MusicContFrame != null)
                MusicContFrame.setBackgroundColor(toolbarColor);
        }

        // Change accent colors to toolbar body text color
        applyThemeColors(darkMutedBodyTextColor);
    }

    /**
     * Builds the lowercase event name "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the music service if not already bound
        if( !serviceBound && !bindRequested ) {
            // Set before bindService so that a repeated onStart during the pending bind is
            // skipped.
            bindRequested = true;

            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it isn't running yet.
            Intent intent = new Intent( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for intent broadcasts sent by service
        if( audioServiceReceiver == null ) {
            // State, now-playing text, position, track change and error broadcasts from the
            // service, all routed to AudioServiceReceiver through the local broadcast manager.
            final IntentFilter receiverFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.STATE_CHANGED");
            receiverFilter.addAction( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            receiverFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.POSITION_CHANGED");
            receiverFilter.addAction( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.TRACK_CHANGED" );
            receiverFilter.addAction( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.ERROR" );
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
        }

        // Register for ringtone intent broadcasts sent by SetRingtoneService
        if( setRingtoneReceiver == null ) {
            // Success and error results from SetRingtoneService, routed to SetRingtoneReceiver.
            final IntentFilter receiverFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.ERROR" );
            receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver( setRingtoneReceiver, receiverFilter );
        }

        // Register for playlist manager intent broadcasts
        if( playlistManagerReceiver == null ) {
            // Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager,
            // routed to PlaylistManagerReceiver.
            final IntentFilter receiverFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            receiverFilter.addAction( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.ERROR" );
            receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, receiverFilter );
        }

        // The connection usually hasn't arrived yet, so this typically shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();

    }

    /**
     * Only expandable playlists are revisited on restart. A manager still in the EXPANDED state is
     * asked to expand again, and a SAVED one triggers a reload that accepts a copy up to a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( !playlistExpandable ) {
            return;
        }

        AdHelper.refresh();

        // Request update if still in expanded state
        PlaylistStatus status = Audio520868_PlaylistManager.getStatus( this );
        if( status == PlaylistStatus.EXPANDED ) {
            startPlaylistExpand();
            return;
        }

        // If the playlist was saved, reload it
        if( status == PlaylistStatus.SAVED ) {
            loadPlaylist( DateUtils.DAY_IN_MILLIS );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The list position and player state are stored on every pause, before onStop may save the
        // playlist itself.
        super.onPause();

        savePlayerState();

        // Cleared here, so it is true only between onRetainCustomNonConfigurationInstance and the
        // next pause.
        configChanging = false;

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second save isn't started
        // while it is busy.
        if( playlistExpandable && !Audio520868_PlaylistManager.isSavingOrExpanding( this ))
        {
            savePlaylist();
        }

        // Cancelling the cache sync makes its loop stop, since doInBackground checks isCancelled
        // before each track.
        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if( serviceBound )
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }


        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Dropping these view references stops progressUpdater from rescheduling and makes the
        // setters look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a recreated menu won't restart the spinner.
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and drops the service reference before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {

        // Cancel any running tasks
        if( runningTask != null )
        {
            runningTask.cancel( true );
            runningTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks a configuration change in progress.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is saved only while it is set, so a restored bundle without it leaves
        // pendingTrackItem null.
        if( pendingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString( "LastBad7Html", lastTrackInfoHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The dialog's scroll offset is read from the live view only while the info dialog is
        // shown; otherwise the key is absent and onCreate restores 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            View v = trackInfoView.findViewById( R.id.scrollview );
            if( v != null ) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // And track metadata
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        // Refresh state is saved so the spinner and the refresh item come back after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, starting from an
     * empty named playlist that carries the stored modes. The manager is told to save after
     * expanding, and its PLAYLIST_EXPANDED broadcast stops the spinner started here.
     */
    private void startPlaylistExpand() {

        Intent playlistIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Audio520868_PlaylistManager.class);

        // Create the basic playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

        builder.name = "Audio520868/playlist_960384_730153_520868";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.ownerClassName = getClass().getName();

        // The seed playlist goes into the manager's static shared slot before the service is
        // started, because the intent carries only resource ids and the file name.
        Audio520868_PlaylistManager.setSharedPlaylist(builder.build());

        // Pass the playlist manager the resource IDs of the raw track data
        playlistIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520868_track_files);
        playlistIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520868_track_titles);
        playlistIntent.putExtra( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520868_track_descriptions );
        playlistIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520868_track_types);
        playlistIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520868_playlist.json" );
        playlistIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService( playlistIntent );

        // Update the GUI immediately
        startRefreshAnimation();
    }


    /**
     * Shows the current playlist in the list, restores the saved scroll position, and runs a
     * pending auto-play when the service is already known. Without a service it returns after the
     * list update, leaving autoPlayIndex for onServiceConnected.
     */
    private void updateTrackList() {

        if( recyclerView == null ) {
            return;
        }

        // Update main list display
        if(recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio520868));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore scroll position
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if(pref != null)
        {
            // Position saved by savePlayerState under listIndex; 0 when nothing was saved.
            int pos = pref.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Autolaunch track if pending
        if( playlist != null && audioService != null)
        {
            if( autoPlayIndex >= 0 )
            {
                // Same rule as in onServiceConnected: a service playing this playlist, or paused
                // on it, is left untouched.
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThis))
                    playTrack(autoPlayIndex);
                // Cleared whether or not playback started, so the intent's request fires at most
                // once.
                autoPlayIndex = -1;
            } else
            {
                // With no pending auto-play the method ends here.
                if( !pendingAutoPlay )
                    return;
                boolean playingThis = playlist.isSameAs( audioService.getPlaylist() );
                if( audioService.isStopped() ||
                        ( audioService.isPaused() && !playingThis ) )
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }

    }

    /**
     * Negative indices are ignored; any other index starts playback through playTrack.
     */
    @Override
    public final void onTrackClicked( int listIndex ) {
        if( listIndex < 0 )
            return;

        playTrack( listIndex );

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to the index. Then, only if the adapter has an item there and the service
     * is known, it gives the service this playlist and sends the service's play action with the
     * index; without a service only the local index moves.
     */
    private void playTrack(int index) {

        if( playlist != null )
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if( adapter != null ) {
            item = adapter.getItem( index );
        }

        if( item != null && audioService != null ) {

            // Sync service with our current playlist
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            // The play action string comes from the service itself, and the index travels as the
            // TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached title view makes refreshPlaybackUi rewrite the title from the
            // service's now-playing text instead of keeping the old one.
            trackTitleView = null;

            // If the connection is down, the same play intent is used to bind, and
            // onServiceConnected then does the UI refresh.
            if (!serviceBound ) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * A shared preferences file with a fixed name that stores REPEAT_MODE and PLAYLIST_MODE; it is
     * separate from the per-activity getPreferences file that holds the scroll position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap" + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, persists it so
     * getRepeatMode returns it later, and shows the toast text when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText ) {

        if( audioService != null )
            audioService.setRepeatMode(mode);
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save for when service isn't running, etc.
        SharedPreferences prefs = getActivityPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        // Confirm to user
        if( toastText != null && toastText.length() > 0 )
            showToast( toastText );
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling when
     * SHUFFLE is chosen, then stores it as PLAYLIST_MODE and shows the toast text if there is any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText ) {

        // Update current state
        if( playlist != null ) {
            playlist.shuffleMode = mode;

            if( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled on its own only when there is no local playlist or
            // sharesOrderWith reports that it doesn't share order with the local one.
            if( mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);

        // Save for when service isn't running, etc.
        SharedPreferences prefs = getActivityPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Confirm to user
        if( toastText != null && toastText.length() > 0 )
            showToast( toastText );
    }

    /**
     * The stored preference wins, with OFF when nothing is stored, and valueOf throws
     * IllegalArgumentException for stored text that is not a RepeatMode name. The fallback through
     * the playlist and the service runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if( prefs != null )
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if( mode == null ) {
            if( playlist != null )
                mode = playlist.repeatMode;
            else if( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The stored preference wins, and SEQUENTIAL is the default when nothing is stored. The stored
     * text must be a ShuffleMode name, or valueOf throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if( prefs != null )
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        // valueOf never returns null, so this fallback is reached only when getActivityPreferences
        // returns null.
        if( mode == null ) {
            if( playlist != null )
                mode = playlist.shuffleMode;
            else if( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index to the
     * activity's private preferences. Nothing is saved without a layout manager, and a list with
     * no fully visible row saves position 0.
     */
    private void savePlayerState() {

        // Save list scroll position
        if( layoutManager == null )
            return;
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if( pos == RecyclerView.NO_POSITION )
            pos = 0;

        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if( pref == null )
            return;

        SharedPreferences.Editor ed = pref.edit();
        if( ed == null )
            return;
        ed.putInt( "listIndex", pos );

        // Save the play state and track number
        if( playlist != null ) {

            ed.putString( "playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // Written synchronously.
        ed.commit();
    }

    /**
     * Builds the options menu: share is forced into the action bar, and the refresh item is kept
     * only for expandable playlists, with its spinner started if a refresh began before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show Share menu item if enabled
        if( shareActionVisible ) {
            MenuItem item = menu.findItem( R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
 
        }
        else
        {
            // Remove share item if not visible
            menu.removeItem( R.id.share );
        }
            
        // refreshMenuItem is what startRefreshAnimation and stopRefreshAnimation act on; while it
        // is null, both only update startProgressWhenReady.
        if(needRefreshAction)
        {
            // Get references
            refreshMenuItem = menu.findItem(R.id.refresh );

            // If requested, show progress
            if( startProgressWhenReady )
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle checkbox
        MenuItem shuffleParentItem = menu.findItem(R.id.shuffle_mode);
        if( shuffleParentItem != null ) {
            SubMenu shuffleMenu = shuffleParentItem.getSubMenu();
            if( shuffleMenu != null ) {
                MenuItem shuffleItem;
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    shuffleItem= shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    shuffleItem= shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if( shuffleItem != null )
                    shuffleItem.setChecked(true);
            }
        }

        // Set the repeat checkbox
        MenuItem repeatParentItem = menu.findItem(R.id.repeat_mode);
        if( repeatParentItem != null ) {
            SubMenu repeatMenu = repeatParentItem.getSubMenu();
            if( repeatMenu != null ) {
                MenuItem repeatItem;
                Playlist.RepeatMode mode = getRepeatMode();
                switch( mode ) {
                    case OFF:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if( repeatItem != null )
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes menu picks. The shuffle cases don't set handled, so the base class also receives
     * them, and the repeat cases do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF,  null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            // The share text is chosen in order. First comes the service's now-playing text
            // wrapped in listening_to, with the URI added for a remote track. Next is a
            // description of the playlist's current track, and last is listening_to with the
            // source name. For example, now-playing "Song A" on a remote item gives the
            // listening_to text, a space and the URI.
            case R.id.share:
                String shareSubject = "";

                // If a track is loaded in the service, use its metadata
                if( audioService != null &&
                        audioService.isTrackLoaded()) {

                    // Get the track title
                    String taggedTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if( taggedTitle != null && taggedTitle.length() > 0 && !taggedTitle.equals(getString(R.string.no_track)) ) {
                        shareSubject = getString(R.string.listening_to, taggedTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.isRemote()) {
                        if( shareSubject.length() > 0 )
                            shareSubject += " ";
                        shareSubject += currentItem.uri;
                    }
                }
                // Otherwise describe the playlist's current track
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareSubject = describeTrack( playlist.getCurrentItem() );
                }

                // Final fallback
                if( shareSubject.length() == 0 )
                {
                    shareSubject = getString(R.string.listening_to, ResourceUtils.getSourceName( this, sourceId ));
                }

                // Launch the native share screen
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(shareIntent);

                handled = true;
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Sends the service's own stop action; without a service nothing happens, but the
                // item still counts as handled.
                if( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:

                // Regenerate the playlist from scratch so it finds any
                // files that have been added since last access
                savePlayerState(); // save list scroll state
                // The scroll position saved just before lets the rebuilt list reopen at the same
                // row when updateTrackList restores it.
                startPlaylistExpand();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Adds one entry per enabled action. The group id selects the action in onContextItemSelected
     * and the item id carries the list position; an invalid position gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int position ) {

        if((playlist == null) || !playlist.isValidIndex( position ))
           return;

        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle( item.title );

            // Track info is offered only when the playlist returns an item for the position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Don't put ringtone menu options if the device has no phone capability
        if( ringtoneMenuEnabled && hasTelephony() )
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if( notificationMenuEnabled )
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if( alarmMenuEnabled )
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if( shareMenuEnabled )
            menu.add(4, position, 0, R.string.audio_context_menu_share);

    }

    /**
     * The item id is the track position. -1 goes to the base class, and any unknown group also
     * falls through to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if( position == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            // Groups 1 to 3 share one chain: the write-settings permission first, through the
            // system settings screen when it is missing, then the storage permission, then
            // setAsRingtone with the matching type.
            case 1:
                // Ensure user has permissions to write setting
                if( ringtoneMenuEnabled ) {
                    if( canWriteSettings()) {
                        ensureStoragePermissionThenSet( 1, position );
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position );
                    }
                }
                break;
            case 2:
                // Ensure user has permissions to write setting
                if( notificationMenuEnabled ) {
                    if( canWriteSettings()) {
                        ensureStoragePermissionThenSet( 2, position );
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position );
                    }
                }
                break;
            case 3:
                // Ensure user has permissions to write setting
                if( alarmMenuEnabled ) {
                    if( canWriteSettings())
                        ensureStoragePermissionThenSet(3, position);
                    else
                        requestWriteSettingsPermission( 3, position );
                }
                break;
            // Shares the describeTrack text for the pressed track, or listening_to with the source
            // name when the description is empty.
            case 4:
                if( shareMenuEnabled ) {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if( track != null )
                        {
                            String shareSubject = describeTrack( track );
                            if( shareSubject.length() == 0 )
                            {
                                shareSubject = getString(R.string.listening_to, ResourceUtils.getSourceName( this, sourceId ));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if( intent != null )
                        startActivity(intent);
                }
                break;
            case 6:
                if( playlist != null ) {
                    AudioItem track = playlist.getItem(position);
                    if( track != null ) {
                        track.trackType.isStream();

                        // Stored so the prepare step of dialog 3 knows which track to fetch info
                        // for.
                        pendingTrackItem = track;
                        // Preparing the progress dialog starts the fetch, and loadTrackInfo later
                        // swaps it for the info dialog.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track, then play it
                if( playlist != null ) {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable, non-stream tracks qualify; other tracks are ignored
                    // without a message.
                    if( track != null && track.isDownloadable() && !track.trackType.isStream() )
                    {
                        // A fresh request code keeps this PendingIntent distinct from other
                        // pending play intents, which would otherwise match and be reused.
                        int requestCode = IdGenerator.next();

                        Playlist pl = playlist;
                        final String subtitle = track.title;

                        // The play intent to run after the download names the track index, player
                        // type 0, the playlist id, the manager's action prefix and the title. It
                        // also carries a pending intent that loads Audio520868_playlist.json
                        // through the manager.
                        Intent playIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX", position);
                        playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);

                        if( pl != null )
                            playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio520868_PlaylistManager.getActionPrefix());
                        if( subtitle != null && !subtitle.isEmpty() )
                            playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TITLE", subtitle);

                        Intent defaultPlaylistIntent = Audio520868_PlaylistManager.createLoadIntent(this, "Audio520868_playlist.json");
                        playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), defaultPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {

                            // A connected cache service takes the download directly; otherwise the
                            // DOWNLOAD action starts AudioCacheService with the same auto-play
                            // intent.
                            if( audioCacheService != null )
                            {
                                audioCacheService.downloadFile( track.uri, false, true, autoPlayIntent );
                            }
                            else
                            {
                                Intent intent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", track.uri);
                                intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY", true);
                                intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play, by a direct call or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                // Download the track without playing it
                if( playlist != null ) {
                    AudioItem track = playlist.getItem(position);
                    if( track != null && track.isDownloadable() && !track.trackType.isStream() ) {

                        if( audioCacheService != null )
                        {
                            audioCacheService.queueDownload( track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", track.uri);
                            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service; without it nothing happens.
            case 13:
                if( playlist != null && audioCacheService != null ) {
                    AudioItem track = playlist.getItem(position);
                    if( track != null )
                        audioCacheService.cancelDownload( track.uri );
                }
                break;
            // Groups 14 and 15 both play the track at the position.
            case 14:
                playTrack( position  );

                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack( position );

                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the track if it is the current one
                if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ))
                {
                    // Only the track at the service's current index is paused; other positions are
                    // ignored.
                    if( playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this,
                                audioService.getClass() );
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Stop the track if it is the current one
                if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ))
                {
                    if( playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent stopIntent = new Intent( audioService.getStopAction(), null, this,
                                audioService.getClass() );
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Rewind the track to its start
                if( audioService != null && playlist != null )
                {
                    boolean changed = false;
                    // For the playing track the player seeks to 0 and the stored progress is
                    // reset; for any other track only the stored progress in the cache service is
                    // reset.
                    if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if( audioCacheService != null )
                            audioCacheService.setProgress( playlist.getTrackKey(position), 0);
                        changed = true;
                    }
                    else if( audioCacheService != null ) {
                        audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                        changed = true;
                    }

                    // Update list if something changed
                    if( changed ) {
                        // The list redraws to show the reset progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy, either directly or through a DELETE intent.
            case 19:
                if( playlist != null ) {
                    AudioItem track = playlist.getItem(position);
                    if( track != null ) {
                        if( audioCacheService != null )
                        {
                            audioCacheService.deleteCachedFile( track.uri );
                        }
                        else
                        {
                            Intent intent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
       }

        // Every handled group reports true, even when its action did not apply.
        return true;
    }

    /**
     * Runs the chosen ringtone action once storage write permission is granted. The action type
     * doubles as the permission request code, so onRequestPermissionsResult can tell ringtone,
     * notification and alarm apart and use pendingTrackIndex. For example, notification on track 4
     * without permission stores 2 and 4 and requests with code 2, and a grant then calls
     * setAsRingtone(4, TYPE_NOTIFICATION).
     */
    private void ensureStoragePermissionThenSet(int type, int position) {

        pendingRequestCode = type;
        pendingTrackIndex = position;
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time; it still holds the type
                                // stored when the dialog opened.
                                ActivityCompat.requestPermissions( Audio520868.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // Reset so this value doesn't get used by another operation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface ) {

                        // Reset so this value doesn't get used by another operation
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                    }

                };
                // Returns after showing the rationale; the request is made only if the user
                // presses OK.
                showPermissionDialog( message, buttonClickListener, cancelListener );
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission has already been granted
        switch( type ) {
            // Menu groups 1, 2 and 3 map to the ringtone, notification and alarm types, the only values getRingtoneTypeName
            // accepts.
            case 1:
                setAsRingtone( position, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setAsRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setAsRingtone( position, RingtoneManager.TYPE_ALARM );
                break;
        }
        // Cleared after the immediate path, so onActivityResult can't repeat it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back goes to the cancel listener.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Request codes 1 to 3 are the action types from ensureStoragePermissionThenSet, and other
	 * codes go to the base class. A denial or an empty result does nothing, and the pending values
	 * are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch( requestCode ) {
			case 1:
				if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
			case 3:
				if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
			default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults );
                break;
		}

		// Reset so this value doesn't get used by another operation
		pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to grant the modify-system-settings permission for this package in the system
     * screen. The result returns to onActivityResult as request code 50, which resumes the stored
     * action.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        pendingRequestCode = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which ) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData( Uri.parse( "package:zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap"));
                        Audio520868.this.startActivityForResult( intent, 50);
                        break;
                    default:
                        // Reset so this value doesn't get used by another operation
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialogInterface ) {

                // Reset so this value doesn't get used by another operation
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };
        showPermissionDialog( message, buttonClickListener, cancelListener );
    }

    /**
     * Before Android M the check always passes; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            canWriteSettings = Settings.System.canWrite( this);
        return canWriteSettings;
    }

    /**
     * Ends the fetch: clears the task and the pending item, then, on the main thread, removes the
     * progress dialog, fills the fields, resets the scroll offset and shows dialog 2. A null
     * result still shows the title and the description.
     */
    private void loadTrackInfo( final AudioItem item, final DownloadResult result )
    {
        runningTask = null;
        pendingTrackItem = null;

        if(handler != null )
            handler.post(new Runnable() {
				@Override
				public final void run() {
				    removeDialog(3);

				    fillTrackInfo( item, result );

                    trackInfoScrollY = 0;

				    showingTrackInfo = true;
				    showDialog(2); // track info

				    isNewTrackInfo( item.uri );
				}
			});
    }

    // Fills the track info fields from the item and any stream server metadata
    private void fillTrackInfo( AudioItem item, DownloadResult result ) {
        // DownloadResult.empty() is compared by reference, and both that result and null skip the
        // server details. Otherwise the stream title follows the item title after a blank line:
        // "Radio" and "Song" give "Radio", an empty line, then "Song". A non-zero status reads as
        // online. Artist, album and year are emptied in every case, so onPrepareDialog hides those
        // sections.
        if( result != null && result != DownloadResult.empty() ) {
            String lineBreak = System.getProperty("line.separator");
            if( result.getStreamTitle().length() > 0 ) {
                trackInfoTitle = item.title + lineBreak + lineBreak + result.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Include extra live stream info from the shoutcast server
            trackInfoShoutcast =
                    getString( ( result.status != 0 ) ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineBreak +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Handle all the other metadata fields
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL or one equal to lastTrackInfoHtml, so only a new URL triggers a server
     * fetch.
     */
    private boolean isNewTrackInfo( String url ) {

		// Compare with the last fetched track info
		if( url == null || url.equals(lastTrackInfoHtml) )
			return false;
		
		return true;
	}

    /**
     * Creates dialog 2, the track info view kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and dialog 3, an indeterminate progress dialog. Closing dialog 2 with
     * OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

		Dialog dialog;
		switch(id)
		{
			case 2: // track info
			{
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int which ) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface ) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break; // 2
			} // track info

            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the dialog also cancels the running task
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface) {
                        // Cancelling after the task has finished does nothing, since loadTrackInfo
                        // has already cleared runningTask.
                        if( runningTask != null ) {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break; // 3
            }

            default:
                dialog = super.onCreateDialog( id );
                break;
		} // dialog

		return dialog;
	}

	
	/**
	 * Called each time a dialog is shown. For dialog 2 it fills each metadata section and hides
	 * its heading, line and text when the value is empty; for dialog 3 it starts the fetch that
	 * ends in loadTrackInfo.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
				
		switch(id)
		{
            case 2:
            {
                // A dialog prepared while showingTrackInfo is false, or before the view exists, is
                // left as it is.
                if( !showingTrackInfo )
                    break;

                if( trackInfoView == null )
                    break;

                // Metadata is only visible when the data exists
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( titleView != null ) {

                    boolean hasTitle = ( trackInfoTitle != null && trackInfoTitle.length() > 0 );
                    if ( hasTitle ) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = ( trackInfoArtist != null && trackInfoArtist.length() > 0 );
                if( hasArtist )
                {
                    if( artistHeadingView != null ) artistHeadingView.setVisibility(View.VISIBLE);
                    if( artistLineView != null ) artistLineView.setVisibility(View.VISIBLE);
                    if( artistView != null ) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( artistHeadingView != null ) artistHeadingView.setVisibility(View.GONE);
                    if( artistLineView != null ) artistLineView.setVisibility(View.GONE);
                    if( artistView != null ) artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 );
                if( hasAlbum )
                {
                    if( albumHeadingView != null ) albumHeadingView.setVisibility(View.VISIBLE);
                    if( albumLineView != null ) albumLineView.setVisibility(View.VISIBLE);
                    if( albumView != null ) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( albumHeadingView != null ) albumHeadingView.setVisibility(View.GONE);
                    if( albumLineView != null ) albumLineView.setVisibility(View.GONE);
                    if( albumView != null ) albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = ( trackInfoYear != null && trackInfoYear.length() > 0 );
                if( hasYear )
                {
                    if( yearHeadingView != null ) yearHeadingView.setVisibility(View.VISIBLE);
                    if( yearLineView != null ) yearLineView.setVisibility(View.VISIBLE);
                    if( yearView != null ) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( yearHeadingView != null ) yearHeadingView.setVisibility(View.GONE);
                    if( yearLineView != null ) yearLineView.setVisibility(View.GONE);
                    if( yearView != null ) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 );
                if( hasShoutcast )
                {
                    if( shoutcastHeadingView != null ) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if( shoutcastLineView != null ) shoutcastLineView.setVisibility(View.VISIBLE);
                    if( shoutcastView != null ) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( shoutcastHeadingView != null ) shoutcastHeadingView.setVisibility(View.GONE);
                    if( shoutcastLineView != null ) shoutcastLineView.setVisibility(View.GONE);
                    if( shoutcastView != null ) shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = ( trackInfoDescription != null && trackInfoDescription.length() > 0 );
                if( hasDescription )
                {
                    if( descriptionHeadingView != null ) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if( descriptionLineView != null ) descriptionLineView.setVisibility(View.VISIBLE);
                    if( descriptionView != null ) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null ) {
                            // Posted so the scroll runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if( descriptionHeadingView != null ) descriptionHeadingView.setVisibility(View.GONE);
                    if( descriptionLineView != null ) descriptionLineView.setVisibility(View.GONE );
                    if( descriptionView != null ) descriptionView.setVisibility(View.GONE);
                }

                break; // 2
            } // track info

            case 3: // getting track info
            {
                final AudioItem item = pendingTrackItem;

                // With nothing to fetch, the progress dialog is removed on a later main-thread
                // turn instead of inside this prepare call.
                if( item == null ) {
                    if( handler != null )
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    break;
                }

                // Streams query the server for metadata through HtmlLoadTask, but only for a new
                // URL; a repeated URL goes straight to loadTrackInfo with the empty result, which
                // shows no server details.
                if (item.trackType.isStream()) {
                    // Fetch stream server metadata if not already fetched for this URL
                    if (isNewTrackInfo(item.uri)) {

                        pendingTrackItem = item;
                        DownloadResultCallback callback =
                                new DownloadResultCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        loadTrackInfo(item, (DownloadResult) result);
                                    }

                                    @Override
                                    public void onFailure() {
                                        loadTrackInfo(item, null);
                                    }
                                };

                        HtmlLoadTask task = new HtmlLoadTask(callback);
                        runningTask = task;
                        task.execute(item.uri);
                    } else {
                        loadTrackInfo(item, DownloadResult.empty());
                    }
                    break;
                }

                pendingTrackItem = item;
                final DownloadResultCallback callback =
                        new DownloadResultCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                loadTrackInfo(item, (DownloadResult) result);
                            }

                            @Override
                            public void onFailure() {
                                loadTrackInfo(item, null);
                            }
                        };

                // Assets are read through an AssetFileDescriptor, with the playlist folder
                // prefixed when it is set: folder "music" and file "a.mp3" open "music/a.mp3".
                // Other tracks go to OnlineInfoTask with their URI.
                if( item.isAsset() )
                {
                    AssetInfoTask task = new AssetInfoTask( callback );
                    runningTask = task;
                    try {
                        String fileName = item.uri;
                        String subfolder = playlist.folder;
                        String fullFileName = subfolder != null && !"".equals(subfolder)
                                ? subfolder + "/" + fileName : fileName;
                        task.execute( getAssets().openFd( fullFileName ) );
                    } catch (IOException e) {
                        // An asset that can't be opened still produces the info dialog, built
                        // without a result, on the next main-thread turn.
                        e.printStackTrace();
                        runningTask = null;
                        pendingTrackItem = null;
                        if(handler != null )
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    loadTrackInfo( item, null );
                                }
                            });
                    }
                }
                else {
                    OnlineInfoTask task = new OnlineInfoTask( callback );
                    runningTask = task;
                    task.execute(item.uri);
                }
                break;
            }

		} // dialog
		
	}

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted and
     * both pending values are set, the flow continues with the storage permission; otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if( requestCode == 50 ) {
            if( canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStoragePermissionThenSet( pendingRequestCode, pendingTrackIndex );
            }
            else
            {
                // User declined the request - stop this operation
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; otherwise only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid item, a track that is not
	 * a live stream, and telephony for the ringtone type, with a toast for the first check that
	 * fails. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int pos, int type) {

        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {

            if( playlist != null ) {
                AudioItem audioItem = null;
                if( playlist.isValidIndex(pos) ) {
                    audioItem = playlist.getItem(pos);
                }

                if( audioItem != null )
                {
                    if( audioItem.trackType.isStream() )
                    {
                        String typeName = getRingtoneTypeName( type );
                        Toast.makeText(this, getString( R.string.unable_to_set_live_stream, typeName ), Toast.LENGTH_LONG).show();
                    }
                    // Ringtones need telephony
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else
		{
            String typeName = getRingtoneTypeName( type );
            Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, typeName ), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; anything else throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int type ) {
		String name;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		
		return name;
	}

	/**
	 * Builds the share text. With a title, the non-empty album, artist and year follow in
	 * brackets, e.g. "Song (Album, Artist)", and a remote track adds its path after a space.
	 * Without a title, the path alone is used. The result is wrapped in listening_to; it is empty
	 * when there is nothing to describe, such as for a null track.
	 */
	private String describeTrack(AudioItem track) {

		String shareSubject = "";
		if( track != null ) {
            String title = track.title;
			if( title != null && title.length() > 0 )
			{
                String albumTitle = track.album;
                String artistTitle = track.artist;
                String yearTitle = track.year;

				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
				boolean hasYear = yearTitle != null && yearTitle.length() > 0;
				boolean hasTags = hasAlbum || hasArtist || hasYear;
				// For example, title "Song" with no album, artist "Band" and year "1999" becomes
				// "Song (Band, 1999)"; with none of the three, no brackets are added.
				if( hasTags )
					title += " (";
				if( hasAlbum )
				{
					title += albumTitle;
					if( hasArtist )
					{
						title += ", " + artistTitle;
					}
					if( hasYear )
					{
						title += ", " + yearTitle;
					}
				}
				else if( hasArtist )
				{
					title += artistTitle;
					if( hasYear )
					{
						title += ", " + yearTitle;
					}
				}
				else if( hasYear )
				{
					title += yearTitle;
				}
				if( hasTags )
					title += ")";

                // Include location if it is remote
                if( track.isRemote() ) {
                    if( title.length() > 0 )
                        title += " ";
                    title += track.uri;
                }
				
				shareSubject = title;
			}
			else
			{
				// If there's no track title info at all, we use the location
				String location = track.uri;
				if( location != null && location.length() > 0 )
					shareSubject = track.uri;
			}
		}

		// The description is wrapped in listening_to only when non-empty, so callers can test for
		// an empty string to choose their fallback.
		return shareSubject.length() > 0 ? getString(R.string.listening_to, shareSubject ) : "";
	}

    /**
     * Dispatches by view id. Play, pause and stop go to the service through its action intents.
     * Previous and next move the local playlist when the service plays something else and go to
     * the service otherwise. Shuffle toggles and repeat cycles.
     */
    @Override
	public void onClick( View v ) {
        if( v == null )
            return;
        int id = v.getId();
        // Play hands the service the playlist and starts at its current index, or at 0 without a
        // playlist; with no service the tap is ignored.
        if( id == R.id.play ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);
                startService( playIntent );

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if( id == R.id.pause ) {
            if( audioService != null ) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if( id == R.id.stop ) {
            if( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if( id == R.id.prev ) {
            // When the service isn't playing this playlist, previous only moves the local current
            // index and redraws the list, without starting playback.
            if( !isPlayingCurrentPlaylist() ) {
                if( playlist != null ) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                // isPlayingCurrentPlaylist returning true guarantees audioService is non-null
                // here.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
        } else if( id == R.id.next ) {
            if( !isPlayingCurrentPlaylist() ) {
                if( playlist != null ) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
        } else if( id == R.id.indicator_shuffle ) {

            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        } else if( id == R.id.indicator_repeat ) {

            // Cycle through repeat options
            Playlist.RepeatMode mode = getRepeatMode();
            // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each with
            // its own toast.
            switch( mode ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,  getString(R.string.repeat_is_off));
                    break;
            }
        }
	}

	/**
	 * Puts the progress layout into the refresh item; if the item doesn't exist yet, the request
	 * is remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {

		if( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
			startProgressWhenReady = false;
		}
		else
		{
			// Start once the menu item exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh icon and forgets any deferred start.
	 */
	private void stopRefreshAnimation() {
		if( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView( refreshMenuItem, null );
		}
			
		// Also stop trying to restart it if needed
		startProgressWhenReady = false;	
	}

    /**
     * Initializes current position and progress for music playback.
     */
    private void refreshPlaybackUi() {

        // Looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Unless the service plays this playlist, the controls show the idle state: a disabled
            // seek bar, zero times, the no_track title and the play button.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // The seek bar uses the same units as getCurrentPosition and getDuration, so its
                    // progress values pass straight to seekTo. While playing, the once-a-second
                    // progress loop is started below.
                    int maxPos = audioService.getDuration();
                    seekBar.setMax( maxPos );

                    // The title is replaced only when the cached view is gone, nothing is stored,
                    // or the placeholder is showing, so an error message or an existing title
                    // survives a refresh; playTrack nulls the view to force the update.
                    if( trackTitleView == null || statusText == null ||
                            statusText.equals( getString(R.string.no_track)) )
                        setTrackTitleText( audioService.getNowPlayingText() );

                    // Get current position
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position, so the bar and the label show the
                    // start.
                    if( pos != -1 ) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Get total duration
                    pos = audioService.getDuration();
                    if(pos != -1)
                    {
                        setTotalTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Schedule the progress bar update
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek; the setProgress calls made by the updater report
                    // fromUser false and are ignored. Seeking also requires that the service still
                    // plays this playlist, while the label follows the drag either way.
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {

                        // Move to new pos only if initiated by user
                        if (fromUser && audioService != null) {

                            if( isPlayingCurrentPlaylist() )
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                });

                // updatePlayPauseButtons checks isPlayingCurrentPlaylist again itself.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Asks the playlist manager service to load Audio520868_playlist.json, passing maxAgeMS as the
     * maximum age of the copy to accept; the answer comes back as a manager broadcast.
     */
    private void loadPlaylist( long maxAgeMS ) {
        Intent playlistIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.action.LOAD", null,
                this, Audio520868_PlaylistManager.class);
        playlistIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520868_playlist.json" );
        playlistIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS); // 0 = always update
        startService( playlistIntent );
    }

    /**
     * Puts the current playlist into the manager's shared slot, then starts the SAVE action for
     * the same file name that loadPlaylist uses.
     */
    private void savePlaylist() {

        Intent playlistIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.action.SAVE", null,
                this, Audio520868_PlaylistManager.class);
        playlistIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520868_playlist.json" );
        Audio520868_PlaylistManager.setSharedPlaylist(playlist);
        startService( playlistIntent );
    }


    /**
     * Shows either the play or the pause button for the given state.
     */
    private void updatePlayPauseButtons(boolean musicActive) {

        // A playing state counts only when the service plays this playlist; otherwise the play
        // button shows. When both buttons exist, exactly one is visible afterwards.
        musicActive = musicActive && isPlayingCurrentPlaylist();

        if( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if( playButton != null ) {
            if( musicActive )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if( pauseButton != null ) {
            if( musicActive )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent tint; SEQUENTIAL and any other mode
     * reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode curMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {

            switch (curMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the accent tint,
     * and OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode curMode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {

            switch (curMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast( String text ) {
        if( text != null && text.length() > 0 ) {
            if( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            if( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }
    /**
     * The time and title setters look their view up once and cache it; if the view is missing the
     * call has no visible effect, though setTrackTitleText still records statusText.
     */
    private void setTotalTimeText(String text) {

        if( totalTimeView == null )
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if( totalTimeView != null )
            totalTimeView.setText( text );
    }

    private void setCurrentTimeText(String text) {

        if( currentTimeView == null )
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if( currentTimeView != null )
            currentTimeView.setText( text );
    }

    private void setTrackTitleText(String text) {

        // Remember for rotation
        statusText = text;

        if( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blinking and
     * leaves the label visible, whatever state the last tick left it in.
     */
    private void stopTitleBlink() {

        if( titleBlinker != null && currentTimeView != null ) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if( titleBlinker != null ) {
            titleBlinker.start();
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the
     * service's path for that name.
     */
    private boolean isCacheFilePresent( String fileName ) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Used for the Stopped broadcast to put the seek bar and the label back to the start.
     */
    private void resetSeekPosition() {
        if( seekBar == null )
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null )
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist( Playlist loaded ) {
        // Nothing happens without a service or a loaded list.
        if( audioService != null && loaded != null ) {
            Playlist current = audioService.getPlaylist();
            if( current != null ) {
                // After Playlist.sync, the index is carried over only when the service's list
                // differs in content from the activity's list and isSameAs the loaded one. A
                // service list that isn't the same playlist ends the method without touching the
                // service.
                Playlist.sync();
                if( !current.contentEquals( playlist ) ) {
                    if( !current.isSameAs( loaded ) )
                        return;
                    int index = current.getCurrentIndex();
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the item is searched for in the loaded list, first
                    // as an item and then by URI; for example, after a rebuild moves the playing
                    // track from 3 to 5, indexOf finds 5.
                    if( index == -1 || !AudioItem.areSame( current.getItem(index), audioService.getCurrentItem() ) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if( item != null ) {
                            index = loaded.indexOf(item);
                            if( index == -1 )
                                index = loaded.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index the loaded list can't hold, including -1, leaves its current index
                    // unchanged.
                    if( loaded.isValidIndex(index) )
                        loaded.setCurrentIndex(index);
                }
                // The loaded list takes over the service's player state.
                loaded.playerState = audioService.getPlayerState();
            }
            // The loaded list replaces the service's playlist whenever execution reaches this
            // point, including when the service had none.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon( getShuffleMode());
        updateRepeatIcon( getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Both ringtone results are received but cause no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to update once the ringtone is set
            }
            else if( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not shown
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loaded and expanded playlists replace the activity's own, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Only hand the loaded playlist to the service if it plays ours or nothing
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // serviceUsesPlaylist is computed before the playlist field is replaced, so it
                // compares the service with the old list; it is true when the service exists and
                // holds no playlist or the same one. The modes come from preferences and override
                // those in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio520868_PlaylistManager.getSharedPlaylist();
                if( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIcons();
                    // Saved straight back, so the file stores the modes just applied.
                    savePlaylist();
                    // True implies audioService is non-null.
                    if( serviceUsesPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // There is no saved playlist to load, so the list is rebuilt from the resource
                // arrays.
                startPlaylistExpand();
                return;
            }
            // The same handover as for a loaded playlist, but without a save here, since the
            // expand request already asked the manager to save. The spinner stops even when no
            // playlist came back.
            if( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio520868_PlaylistManager.getSharedPlaylist();
                if( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIcons();
                    if( serviceUsesPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast passes this test. Its STATUS extra must be a PlaylistStatus
            // name, and only ERROR_EXPANDING has an effect.
            if( !"zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520868.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String statusName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.STATUS");
                if( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this playlist;
     * every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't bother with updates if we aren't playing this playlist
            if( !isPlayingCurrentPlaylist())
                return;

            if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.STATE");
                intent.getIntExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE",0);
                // The STATE extra must name an AudioService.PlayerState; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch(state)
                {
                    // Preparing shows the new title and the pause button early and resets the
                    // position to 0:00.
                    case Preparing:
                        AudioService service = Audio520868.this.audioService;
                        if( service != null ) {
                            setTrackTitleText(service.getNowPlayingText());
                        }

                        // Show pause button as soon as transition begins
                        updatePlayPauseButtons(true);

                        // We're about to play, so stop blinking
                        stopTitleBlink();

                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText( "0:00" );

                        break;

                    // Stopped resets the position, shows the play button and clears any title
                    // other than the no_track placeholder.
                    case Stopped:
                        resetSeekPosition();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear status text if needed
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        
                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // The list redraws after every state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.POSITION_CHANGED".equals(action))
            {

                // Update time slider
                if( seekBar != null ) {
                    // The SEEK_POSITION extra uses the same units as the seek bar and is 0 when
                    // missing.
                    int pos = intent.getIntExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( pos );
                    setCurrentTimeText( TimeFormat.format( pos ));
                }
            }
            else if( "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String nowPlayingText = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A text that arrives while the
                // service is stopped and a real title is shown clears the title instead.
                if( nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString(R.string.no_track);
                else
                if( Audio520868.this.audioService != null &&
                        Audio520868.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                setTrackTitleText( nowPlayingText );
            }
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.ERROR".equals(action)) {

                // The error text replaces the track title and stays there until the next title
                // update.
                String errorMessage = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    Audio520868.this.setTrackTitleText(errorMessage);
                }
            }
        }

    }


    /**
     * Brings the cache states of the playlist items in line with the cache files and playback.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Audio520868 activity;

        /**
         * Runs on the main thread; the list redraws only when something changed and the task
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute( Object resultObject ) {

            // doInBackground returns a boxed boolean, so this cast and the unboxing below hold.
            Boolean result = (Boolean) resultObject;

            // Refresh list onscreen if things have actually changed
            if( !isCancelled() && result && activity.recyclerView != null )  {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }

        }

        /**
         * Runs off the main thread and walks every playlist item, fixing cache flags and statuses
         * against the files on disk and, when the service is known, against the play state.
         * Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground( Object[] paths ) {

            Playlist playlist = activity.playlist;
            boolean changed = false;
            if( playlist != null && activity.audioCacheService != null )
            {
                boolean cacheUsable = ConnectivityHelper.isCacheUsable();
                boolean isOnline = ConnectivityHelper.isOnline();

                if( activity.audioService != null )
                {
                    // Get current item and playback state
                    boolean inCurrentPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // When the service plays another playlist, the empty item is used so that no
                    // row matches as current.
                    AudioItem currentItem = inCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    for( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if( item != null )
                        {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.matches( currentItem );

                            if( activity.audioCacheService.isAvailable( filename ) )
                            {
                                CacheItem cache = activity.audioCacheService.getItem( filename );

                                // A complete entry whose file is missing, or whose cache is
                                // unusable, loses its flag. An incomplete DOWNLOADED entry gains
                                // the flag when the file exists and is reset to NONE when it
                                // doesn't.
                                if( cache.complete )
                                {
                                    // Complete but the cache file is gone
                                    if( !(cacheUsable && activity.isCacheFilePresent(cache.fileName)) )
                                    {
                                        activity.audioCacheService.setFlag( filename, false );
                                        changed = true;
                                    }
                                }
                                else if( cache.status == CacheItem.Status.DOWNLOADED )
                                {
                                    if( cacheUsable && activity.isCacheFilePresent(cache.fileName) )
                                    {
                                        activity.audioCacheService.setFlag( filename, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( filename, CacheItem.Status.NONE );
                                    }
                                    changed = true;
                                }

                                CacheItem.Status checkState = cache.status;
                                // Queued downloads restart only when online, and only for
                                // downloadable, non-stream tracks.
                                if( isOnline && checkState == CacheItem.Status.QUEUED ) {
                                    // Start queued downloads
                                    if( item.isDownloadable() && !item.trackType.isStream() ) {
                                        activity.audioCacheService.queueDownload( item.uri );
                                    }
                                }
                                // Playing marks only stay on the current track
                                else if(( checkState == CacheItem.Status.PLAYING ||
                                            checkState == CacheItem.Status.STREAMING ) &&
                                            ( !inCurrentPlaylist || !isCurrentTrack ) )
                                {
                                    // A leftover PLAYING or STREAMING mark on any track other than
                                    // the current one becomes STOPPED.
                                    activity.audioCacheService.setStatus( filename, CacheItem.Status.STOPPED );
                                    changed = true;
                                }

                            }

                            // Mark the current item as playing or paused
                            if (inCurrentPlaylist && isCurrentTrack)
                            {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; in any other state the loop moves on
                                // without counting a change.
                                if( activity.audioService.isPlaying() ) {
                                    if( activity.audioService.isStreaming() )
                                        activity.audioCacheService.setStatus( filename, CacheItem.Status.STREAMING );
                                    else
                                        activity.audioCacheService.setStatus( filename, CacheItem.Status.PLAYING );
                                }
                                else {
                                    if( !activity.audioService.isPaused() )
                                        continue;
                                    activity.audioCacheService.setStatus( filename, CacheItem.Status.PAUSED );
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the completion reconciliation runs, with the same
                    // rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if( item != null ) {

                            String filename = item.uri;

                            if( activity.audioCacheService.isAvailable(filename)) {
                                CacheItem cache = activity.audioCacheService.getItem(filename);

                                if (cache.complete) {
                                    if (cacheUsable && activity.isCacheFilePresent(cache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(filename, false);
                                } else {
                                    if (cache.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCacheFilePresent(cache.fileName)) {
                                        activity.audioCacheService.setFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed into the Boolean that onPostExecute reads.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
