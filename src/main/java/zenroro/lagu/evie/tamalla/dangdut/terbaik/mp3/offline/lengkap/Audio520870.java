/*
 * Shows a list of audio tracks and drives a bound AudioService from it: playback commands go out
 * as startService intents, and state comes back through local broadcasts that update the seek bar,
 * times, title and play/pause buttons. The playlist is either built at once from parallel resource
 * arrays or, when those arrays call for expansion, obtained from the playlist-manager service,
 * which loads a saved JSON file or expands the arrays and replies with broadcasts that replace the
 * playlist field and refresh the adapter. onStart binds the player service and registers three
 * local receivers, and onStop undoes both and saves the playlist. The service connection
 * reconciles the activity's playlist with the service's copy and performs any pending autoplay.
 * Track context menus set ringtones through a write-settings and storage-permission chain, share
 * tracks, and open a track-info dialog filled by background tasks; shuffle and repeat modes
 * persist in shared preferences.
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
 * Acts as the click listener for every control button and as both adapter callbacks;
 * refreshAdapter passes this instance to the PlaylistAdapter for track clicks and context-menu
 * creation, so those requests arrive here.
 */
public class Audio520870 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /*
     * Attributes
     */

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; background
     * task callbacks use it to reach the thread that owns the dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * A single Toast is reused so quick repeated taps on the shuffle or repeat indicators replace
     * the visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Looked up again in each updatePlayerUi call and nulled in onStop; progressUpdater returns
     * once it is null, which ends the refresh chain after the activity stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Resolved lazily by setTrackTitleText; playTrackAt nulls it on purpose so the next
     * updatePlayerUi sees a null view and rewrites the now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Resolved lazily in onCreate and setPlayButtonsVisible; the play and pause buttons are shown
     * one at a time, so their visibility is always set as a pair.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; until then nearly
     * every command path checks it for null and does nothing, or falls back to changing only the
     * local playlist.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service binds; when it is null, the download, delete
     * and other cache actions fall back to sending intents to AudioCacheService instead of direct
     * calls.
     */
    private AudioCacheService cacheService;
    private PlaylistConnection cacheListener;
    /**
     * A running cache pass, cancelled and dropped in onStop so it stops touching the activity
     * after it leaves the screen.
     */
    private CacheUpdateTask cacheUpdateTask;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private View trackInfoView;  // allows updating the dialog while it's being displayed
    /**
     * These trackInfo fields are the content of dialog 2; onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation so a visible info dialog can
     * be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is running; it is saved as a parcelable under
     * "GettingTrackInfo", so after rotation onCreate knows a lookup was in progress and forces a
     * fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * The background lookup that feeds the info dialog; cancelling the progress dialog or
     * destroying the activity cancels it with interruption allowed.
     */
    PendingTask trackInfoTask;
    volatile String lastBadHtml;  // url of the last page that gave no metadata; read from several threads

    /**
     * Decides between the manager-driven load or expand path and the in-place build from resource
     * arrays; it also gates saving in onStop and reloading in onRestart, and it is carried in
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch with no saved state that did not come from a notification; it is
     * cleared after the first chance to autoplay, either in refreshAdapter or in
     * onServiceConnected.
     */
    private boolean freshLaunch;
    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; the start and stop spinner methods
     * test it to know whether there is an item to animate yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; the OK button and the cancel listener clear it, and
     * onSaveInstanceState uses it to decide whether to capture the live scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Together with pendingTrackIndex this holds the ringtone request (1 ringtone, 2 notification,
     * 3 alarm) and the track index across permission dialogs and the settings screen; -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager  layoutManager;
    /**
     * The activity's view of the tracks. It can be replaced by the service's own copy in
     * onServiceConnected when both are the same playlist, or by the manager's result in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it; the share paths use it to name the source when there is
     * no track text to share.
     */
    int sourceId = -1;

    /**
     * Read from player preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tint for active controls and text; inactiveTint below is the dimmer tint for the shuffle and
     * repeat indicators while those modes are off. applyColors recomputes both.
     */
    private int toolbarColor =  0xdfffffff; // initial translucent white
    private int inactiveTint =  0xdfffffff; // initial translucent white
    private int swatchColor;
    /**
     * serviceBound is set on connection and serviceBinding is set before bindService is called;
     * onStart checks both so it does not request a second binding while one is still being set up.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceBinding = false;

    /**
     * These four flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareActionEnabled = true;

    /**
     * Flipped by each blinkTimer tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * The last text given to setTrackTitleText, kept even when the view is missing; it is saved
     * across recreation, and several paths compare it with the no_track string to decide whether
     * the title needs rewriting.
     */
    private String statusText;

    // Track index requested by the launching intent
    private int autoPlayTrackIndex = -1;

    /**
     * Captured once in onCreate from the default display.
     */
    private int lastDisplayRotation = -1;

    @Override
    protected boolean isParentReachable()
    {
        // True only when the theme checker reports the "material" theme for this activity.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio520870_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Methods
     */

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Calls run in this order: inflate the controls bar, attach listeners, set up the list,
        // restore saved fields, read the launch intent, and then choose a playlist source. The
        // choice must come after restoration because it reads showingTrackInfo and the pending
        // lookup.
        super.onCreate(savedInstanceState);

        // Every receiver registration in onStart goes through this local manager, so only
        // broadcasts from inside this process reach the activity.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio520870_activity_title);

        // The controls bar is inflated into the stub at runtime. An inflated id of View.NO_ID
        // leaves the root with the id from its own layout instead of the stub's id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // Only a stub that is still present gets inflated; the control lookups below use
        // findViewById either way and tolerate missing buttons.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View bar = viewStub.inflate();
            if (bar == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // add listener to the play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // add listener to pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // add listener to prev button
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // add listener to next button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // add listener to the shuffle indicator button
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        // add listener to the repeat indicator button
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so the RecyclerView can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get source ID - needed for Generic share
        if (sourceId == -1) {
            // Resolved only while still -1, so a value set before onCreate is kept.
            sourceId = ResourceUtils.getSourceId(this);
        } // end if

        // Becomes true when a lookup was pending at save time; together with showingTrackInfo it
        // forces a zero max age so the playlist is loaded again.
        boolean gettingTrackInfo = false;
        // Every key read here must match the one written in onSaveInstanceState exactly, character
        // for character; a mismatched key silently yields null, false or 0.
        if (savedInstanceState != null)
        {
            // Recovering from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the saved status restores the title bar text before the service has
            // reconnected.
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // end if

        // "AutoPlayTrack" carries a track index to play once the service is ready, and
        // "fromNotification" marks a launch from the playback notification; both default to values
        // that mean nothing was requested.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } // end if
        // For example, a rotation gives saved state, so this is false; a tap on the notification
        // with no saved state is also false. Only a plain new launch autoplays the first track.
        freshLaunch = ((savedInstanceState == null) && !fromNotification); // Autoplay first track on a fresh launch

        // When the manager is already loading or expanding, no second request is started; the
        // receiver will deliver the result of the one in flight.
        if (!Audio520870_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The resource arrays of track types and files decide whether the playlist needs
            // expansion through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio520870_track_types,
                                                                                        R.array.Audio520870_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload from scratch if track info is being shown, otherwise accept a saved playlist up to one day old.
                startPlaylistLoad((showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS));
            }
            else
            {
                // Expansion is not needed, load the hard-coded playlist manually into the adapter
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // NOTE: the id and class name identify the playlist, so that the shuffle/repeat modes are not shared with other playlists.
                builder.name = "Audio520870/playlist_960384_730153_520870";
                // The titles, descriptions and types arrays are passed with the files array, so
                // entry i of each describes the same track.
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio520870_track_files, R.array.Audio520870_track_titles, R.array.Audio520870_track_descriptions, R.array.Audio520870_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // On a new instance audioService is still null here because binding starts in
                // onStart, so refreshAdapter only builds the list; autoplay then happens in
                // onServiceConnected.
                refreshAdapter();

            } // end if
        }
        else
        {
            // With saved state the restored playlistExpandable and needRefreshAction are kept;
            // without it both are recomputed from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio520870_track_types, R.array.Audio520870_track_files);
                needRefreshAction = playlistExpandable;
            } // end if
            // Update the user interface to reflect the current playlist being expanded
            if (Audio520870_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } // end if


        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // try to load banner ads
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Record initial orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read only when a default display is available.
            lastDisplayRotation = display.getRotation();
        } // end if

        // -1 asks applyColors for the theme's toolbar text colour; onToolbarSwatchReady may later
        // repaint with a swatch-derived colour.
        applyColors(-1);

    } // end onCreate

    /**
     * The int -1 selects the theme default, so an opaque white argument, whose int value is also
     * -1, resolves to the theme colour instead.
     */
    private void applyColors(int desiredColor)
    {
        // apply color to the UI; -1 selects the theme's default color
        if (desiredColor == -1)
        {
            // When the theme lacks the toolbar attribute, toolbarColor keeps its previous value,
            // which starts out as translucent white.
            int attr;
            // apply the default theme color
            attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getToolbarStyle(this, attr));
            } // end if
        }
        else
        {
            toolbarColor = desiredColor;
        } // end if

        // inactiveTint starts equal to toolbarColor and is replaced by the toolbar style's
        // secondary text colour only when the theme attribute exists, so without it the indicators
        // look the same as active buttons.
        inactiveTint = toolbarColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarStyle(this, attr), toolbarColor);
        } // end if

        // control buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Playback buttons and time texts take the full colour, while the shuffle and repeat
        // indicators take inactiveTint; updateShuffleButton and updateRepeatButton switch an
        // indicator to the full colour when its mode is on.
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        // Repainting the indicators here resets them to the inactive look; later calls to
        // updateShuffleButton and updateRepeatButton restore the active tint when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarColor);
    } // end applyColors

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // A swatch of -1 means none was found, so the bar background is left as it is; the text
        // colour is still applied.
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(swatchColor);
        } // end if

        // A text colour of -1 from the caller falls back to the theme default inside applyColors.
        applyColors(textColor);

    } // end onToolbarSwatchReady

    /**
     * Returns "audio_event".
     */
    private static String getEventKey()
    {
        return ("Audio".toLowerCase() + "_event");
    } // end getEventKey

    @Override
    protected void onStart() {
        // Each start reads the player type, binds the player service if it is neither bound nor
        // binding, registers the three local receivers when their fields are null, and refreshes
        // the controls. If the service is not yet connected the refresh shows the idle state, and
        // onServiceConnected refreshes again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Without this guard a stop and start while a bind was still pending would request a
        // second binding.
        if (!serviceBound && !serviceBinding)
        {
            // bind to the player service
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent bindIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        } // end if

        // register for local playback events
        if (audioServiceReceiver == null) {
            // The service reports state, now-playing text, seek position, track changes and
            // errors; AudioServiceReceiver handles each of these actions.
            IntentFilter filter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            } // end if
        } // end if

        // register for set ringtone events
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            } // end if
        } // end if

        // register for playlist events
        if (playlistManagerReceiver == null) {
            // The manager's results arrive here: loaded, not loaded, saved, expanded, or error
            // with a status extra.
            IntentFilter intentFilter = new IntentFilter("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            } // end if
        } // end if

        // update everything in case something happened while we were stopped
        updatePlayerUi();
    } // end onStart

    @Override
    protected void onRestart()
    {
        // Runs only for expandable playlists. An EXPANDED status from the manager triggers a fresh
        // expansion and returns; a SAVED status reloads the saved file with a one-day max age. Any
        // other status leaves the playlist as it is.
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // Make sure expanded playlist is loaded if it exists
            PlaylistStatus status = Audio520870_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        } // end if
    } // end onRestart

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onPause() {
        // Scroll position, player state and current index are written to activity preferences on
        // every pause, so they survive even if the process is killed while in the background.
        super.onPause();

        // retain player state
        savePlaybackState();
        retainingConfig = false;
    } // end onPause

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // load banner Ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    } // end onDelayedAdLoad

    @Override
    protected void onUserLeaveHint() {
    } // end onUserLeaveHint

    @Override
    protected void onStop() {
        // Saves the playlist, then cancels the cache pass, unbinds the service, unregisters all
        // receivers, drops the widget references and stops the spinner. onStart reverses each
        // step, and the null receiver fields are what allow it to register them again.
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so a save from here does
        // not overlap a manager write in progress.
        if (playlistExpandable)
        {
            // NOTE: Will not be saved here while the playlist manager is saving or expanding.
            if (!Audio520870_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        } // end if

        // Cancelling with true lets the task's thread be interrupted; onPostExecute is then not
        // called, so the list is not redrawn after the stop.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        } // end if

        // unbind from the player service
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        } // end if
        // Each receiver field is nulled after unregistering because onStart registers a receiver
        // only when its field is null.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // end if
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // end if
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } // end if

        // clear references to widget
        trackTitleView = null;
        // With seekBar null, the next progressUpdater tick returns early and does not repost,
        // which ends the refresh loop.
        seekBar = null;

        // Clears the spinner and the deferred request, so a menu rebuilt later does not start it
        // again by itself.
        stopRefreshAnimation();
    } // end onStop

    @Override
    protected void onDestroy() {
        // clean up the track info task
        if (trackInfoTask != null) {
            // The lookup is cancelled so its callbacks find no pending item; the saved instance
            // state written earlier still holds pendingItem for a recreated activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        } // end if
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    } // end onDestroy

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key is written only when a lookup is pending, so its absence on restore means no
        // lookup was running.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only when it is showing; otherwise
        // no offset is written and onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // end if
        } // end if
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // end onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    } // end onRestoreInstanceState

    /**
     * Builds a named, track-less playlist carrying the saved shuffle and repeat modes, hands it to
     * the manager as the current playlist, and asks the manager to fill it from the resource
     * arrays. The manager answers with PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and either
     * one stops the spinner started here.
     */
    private void expandPlaylist()
    {
        // The application context is used for the intent's component, so the request does not hold
        // on to this activity.
        Intent svc = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio520870_PlaylistManager.class);
        // NOTE: the id and class name identify the playlist, so that the shuffle/repeat modes are not shared with other playlists.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same name as in onCreate's direct build, so expanded and directly built playlists
        // share their shuffle and repeat identity.
        builder.name = "Audio520870/playlist_960384_730153_520870";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio520870_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids rather than the arrays themselves, plus the file name
        // to save to; SAVE_AFTER_EXPANDING asks it to write the file once expansion is done.
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520870_track_files);
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520870_track_titles);
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520870_track_descriptions);
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520870_track_types);
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520870_playlist.json");
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svc);
        startRefreshAnimation();
    } // end expandPlaylist

    /**
     * The first call creates the adapter with the row layout; later calls only swap the playlist
     * into it. Both then scroll to the saved list position and, when the service is bound, may
     * start a requested or first-launch autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520870));
        }
        else
        {
            // Refresh the adapter after restoring playlist state
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" comes from the activity-private preferences written by savePlaybackState,
        // which are a different file from the shuffle and repeat preferences in getPrefs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0); // 0 is the default
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Autoplay needs both a playlist and a bound service; otherwise onServiceConnected handles
        // it later.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback is started only when the service is stopped, or paused on a different
                // playlist; for example, if the service is paused on this same playlist nothing
                // autoplays and the user's paused track is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (freshLaunch) {
                // Autoplay first track on fresh launch
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
            } // end if

            // Cleared after the service has been seen once, whether or not a track was started, so
            // a later refresh does not autoplay.
            freshLaunch = false;

        } // end if

    } // end refreshAdapter

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    } // end onTrackClicked

    /**
     * The playlist's current index moves even when playback cannot start. The service gets this
     * playlist, a start position of 0 and no play-when-ready, and then a play action carrying
     * TRACK_INDEX; if the service is not bound yet, the same intent is used to bind it.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        } // end if
        // The item is taken from the adapter, so a missing adapter or an out-of-range position
        // stops the call before any service work.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        // start the service in playlist mode and start playing the selected track
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX", position);
            // startService delivers the play command while the binding keeps the service reference
            // valid.
            startService(intent);

            // Unset then reset the title view after playback begins to ensure that the
            // now playing text is refreshed properly.
            trackTitleView = null;
            // When already bound, the controls are refreshed at once; otherwise onServiceConnected
            // refreshes them after binding completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        } // end if

    } // end playTrackAt

    /**
     * A named preferences file, separate from getPreferences, that holds "REPEAT_MODE" and
     * "PLAYLIST_MODE", so new playlists in any instance pick up the last modes chosen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it; a
     * null or empty message shows no toast, which is how the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);

        // persist repeat and shuffle settings so new playlist will match them
        SharedPreferences preferences = getPrefs();
        // commit writes synchronously, so getRepeatMode reads the new value at once.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    } // end setRepeatMode

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist audioPlaylist = null;
        // Only SHUFFLE reorders; choosing SEQUENTIAL sets the mode without calling any reordering
        // method here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } // end if
        }
        // The service may hold its own Playlist object, so it receives the new mode too.
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // sharesOrderWith says the two do not share an order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.sharesOrderWith(playlist))
                    audioPlaylist.shuffle();
            } // end if
        }
        // The indicator is repainted and the mode is persisted even when neither playlist exists.
        updateShuffleButton(shuffleMode);

        // persist repeat and shuffle settings so new playlist will match them
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    } // end setShuffleMode

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        // Enum.valueOf either returns a constant or throws, so the fallback below runs only when
        // preferences is null; a stored "ONE_TRACK" yields ONE_TRACK, and an absent key yields
        // OFF.
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // Fallback order: local playlist, then service, then OFF.
        if (repeatMode == null)
            repeatMode = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        return repeatMode;
    } // end getRepeatMode

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        // As in getRepeatMode, this fallback runs only without preferences, choosing the local
        // playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null)
            shuffleMode = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        return shuffleMode;
    } // end getShuffleMode

    private void savePlaybackState() {
        // Save list position so that it is restored when the activity is recreated.
        if (layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION (-1), for example when the list is
            // empty, is stored as 0 so the scroll in refreshAdapter stays in range.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                    // Player state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    } // end if

                    ed.commit();
                }
            }
        }

    } // end savePlaybackState

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with the share icon, or removed entirely when
        // share is off.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            } // end if
        } else {
            menu.removeItem(R.id.share);
        } // end if
        // The refresh item is kept only when needRefreshAction is set; if a spinner was requested
        // before the menu existed, it is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // end if

        // Delegates to the base class's three-argument overload with this inflater and menu.
        return super.onCreateOptionsMenu(mi, menu, false);
    } // end onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle and repeat mode checkboxes to the current state.  This has to be done
        // in onPrepareOptionsMenu because the default menu state is saved/restored, which will
        // resurrect the old checkbox state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                } // end if
            } // end if
        } // end if
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF, and any mode not listed in the switch, checks the off entry.
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                } // end switch
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                } // end if
            } // end if
        } // end if
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch handles set processed so super is skipped; everything else, including
        // the shuffle items, which leave processed false, is also passed to super.
        boolean processed = false;

        switch (item.getItemId()) {
            // This entry shows the no_current_track message and does nothing else.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
            }
                break;

            // The repeat entries act only when a playlist exists and pass a null message, so no
            // toast appears.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.refresh: {
                // re-expand from base url
                savePlaybackState();
                // The scroll position is saved first, so the list returns to the same place once
                // the expanded playlist arrives.
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();

                processed = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The share text is built in order of preference: the service's now-playing text
            // (unless it is the no_track string) plus the URI for a remote item; else the local
            // current item via formatNowPlaying; else the source name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, streamTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    } // end if
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    msg = formatNowPlaying(playlist.getCurrentItem());
                // An empty message at this point falls back to naming the source.
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, ResourceUtils.getSourceName(this, sourceId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
            }
            processed = true;
            break;

            // Stop goes through the service's stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            default:
                break;
        }

        return (processed || super.onOptionsItemSelected(item));
    } // end onOptionsItemSelected

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist isSameAs
     * this one; control buttons and broadcasts use it to decide whether the service is playing
     * this screen's tracks.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    } // end isPlayingPlaylist

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The group id of each entry encodes the action and the item id carries the track index,
        // which onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise a generic header
                // title is shown.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } // end if item != null

            // The ringtone entry also requires telephony; notification and alarm entries do not.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            } // end if
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            } // end if
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            } // end if
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            } // end if
        } // end if

    } // end onCreateTrackContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu, so -1 marks an entry
        // that did not come from a track row.
        final int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item); // could be sub-menu

        // Dispatches on the group id. Groups 1 to 3 start the permission chain, and the other
        // groups act on the track at the index directly.
        switch (item.getGroupId()) {
            case 1:  // ringtone
                if (ringtoneMenuEnabled)  {
                    // Settings write access is needed first; without it the user is sent to the
                    // system settings screen, and onActivityResult resumes the chain at the
                    // storage-permission step.
                    if (canWriteSettings())
                        requestTrackPermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                } // end if
                break;

            case 2:  // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestTrackPermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                } // end if
                break;

            case 3:  // alarm tone
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestTrackPermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                } // end if
                break;

            case 4: {
                // Builds a share intent from formatNowPlaying of the chosen item, falling back to
                // the source name; a missing item or playlist shows an error toast and nothing is
                // sent.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String msg = formatNowPlaying(selectedItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, ResourceUtils.getSourceName(this, sourceId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                } // end if
            } // end case
            break;

            case 6:  // track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        selectedItem.trackType.isStream();
                        // Storing the item before showDialog(3) matters because onPrepareDialog
                        // for dialog 3 reads pendingItem to start the lookup.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: { // download and play when ready
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    // Only downloadable, non-stream items are queued; the service receives a
                    // pending play intent to run once the download is done.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isStream()) {
                        // Two separate IdGenerator.next() values are used, one for the auto-play
                        // PendingIntent and one for the load intent. PendingIntents that share a
                        // request code and an equal intent resolve to the same token, so sharing a
                        // code would make one overwrite the other.
                        final int requestCode = IdGenerator.next();
                        final Playlist selectedPlaylist = playlist;
                        final String title = selectedItem.title;
                        final Intent playIntent = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX", index);
                        playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);
                        // The playlist id and manager prefix let the service find and, through the
                        // load intent, reload this screen's playlist when the pending intent fires
                        // later.
                        if (selectedPlaylist != null)
                            playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_ID", selectedPlaylist.id); // prevents the service from retrieving the wrong playlist.
                        playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio520870_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TITLE", title);
                        // The load intent is wrapped in its own PendingIntent so the service can
                        // ask the manager to load the saved playlist file when it starts the
                        // track.
                        final Intent loadPlaylistIntent = Audio520870_PlaylistManager.createLoadIntent(this, "Audio520870_playlist.json");
                        playIntent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService by intent with the AUTOPLAY flag and the
                            // pending intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent svc = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", selectedItem.uri);
                                svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY", true);
                                svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(svc);
                            } // end if
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            } // end case
            break;

            // Queues a download without autoplay, under the same downloadable and non-stream check
            // as above.
            case 12:  // download to SD card file cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent svc = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", selectedItem.uri);
                            svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.AUTOPLAY", false);
                            startService(svc);
                        } // end if
                    } // end if
                } // end if
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for this
            // action.
            case 13:  // cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    } // end if
                } // end if
                break;

            // Groups 14 and 15 both start playback of the track at the index.
            case 14: {
                playTrackAt(index);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            case 15: {
                playTrackAt(index);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause acts only when this playlist is the service's and the index is its current
            // track, so pausing a row that is not playing does nothing.
            case 16: // pause the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                } // end if
                break;

            // Stop has the same guard as pause: only the service's current track of this playlist
            // is stopped.
            case 17: // stop the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                } // end if
                break;

            case 18: {
                // Rewinds the track. For the service's current track the player seeks to 0 and the
                // cached progress is reset; for any other track only the cached progress is reset,
                // which needs the cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // If playing this track, rewind the player too
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(index), 0);
                        } // end if
                        refresh = true;
                    } else if (cacheService != null) {
                        // Just reset the cached track progress
                        cacheService.setProgress(playlist.getTrackKey(index), 0);
                        refresh = true;
                    } // end if
                    // If the playback or cache progress position was modified, refresh the display.
                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // end if
                    } // end if
                } // end if
            } // end case
            break;

            // Deletes the cached file for the track, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent svc = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.FROM_URI", selectedItem.uri);
                            startService(svc);
                        } // end if
                    } // end if
                } // end if
                break;

            // Unknown groups go to the base class, so their return value comes from there rather
            // than the true below.
            default:
                return super.onContextItemSelected(item);

        } // end switch

        return true;

    } // end onContextItemSelected

    private void requestTrackPermission(int requestCode, int trackIndex)
    {
        // The pending pair is stored first because the permission callback receives only the
        // request code, not the track index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission the request is asynchronous and onRequestPermissionsResult
        // completes it; with permission, the ringtone is set right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if an explanation should be shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system advises a rationale, the explanation dialog comes first and the
                // permission is requested only after OK; Cancel or dismissing the dialog clears
                // the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which) {
                                                            case DialogInterface.BUTTON_POSITIVE:
                                                                // pendingRequestCode is read at click time, so it
                                                                // must still hold the value stored above.
                                                                ActivityCompat.requestPermissions(Audio520870.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                                break;
                                                            case DialogInterface.BUTTON_NEGATIVE:
                                                            default:
                                                                // bailing out
                                                                pendingRequestCode = -1;
                                                                pendingTrackIndex = -1;
                                                                break;
                                                        } // end switch
                                                    } // end onClick
                                                }, new DialogInterface.OnCancelListener() {

                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        // bailing out
                                                        pendingRequestCode = -1;
                                                        pendingTrackIndex = -1;
                                                    } // end onCancel

                                                });
                return;
            } // end if
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            // The callback method gets the result of the request.
        } else {
            // Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
            switch (requestCode) {
                case 1:  // ringtone
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  // notification sound
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:  // alarm tone
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            } // end switch
            // Permission already granted
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } // end if

    } // end requestTrackPermission

    /**
     * One listener serves both buttons; the which argument tells them apart.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    } // end showPermissionDialog

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from pendingTrackIndex, stored by
                    // requestTrackPermission before the request was made.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } // end if
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } // end if
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } // end if
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch

        // The pending pair is cleared after every result, granted or not, so a stale request
        // cannot fire later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    } // end onRequestPermissionsResult

    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explains the need for settings access before leaving the app; only OK opens the settings
        // screen.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Opens the system screen for this package's
                                        // write-settings access; returning from it lands in
                                        // onActivityResult with request code 50.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap"));
                                        startActivityForResult(intent, 50);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // bailing out
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                } // end switch
                            } // end onClick
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // bailing out
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            } // end onCancel

                        });

    } // end requestSettingsPermission

    private boolean canWriteSettings()
    {
        // Before Android M, write-settings access is granted at install time, so the check returns
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else return true;
    } // end canWriteSettings

    /**
     * Called from the stream-page lookup's result callback, which may not be on the main thread,
     * so the task and pending item are cleared here and all dialog and field work is posted
     * through the handler.
     */
    private void fetchTrackInfo(AudioItem item, DownloadResult metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem selectedItem = item;
            final DownloadResult result = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String infoText;
                    // The empty marker is compared by reference. Only a non-null result other than
                    // DownloadResult.empty() fills in the stream status block; anything else shows
                    // just the title.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream title the text is the item title, a blank line, then the
                        // stream title; for example "Radio" and "Song" give "Radio", an empty
                        // line, and "Song".
                        if (result.getStreamTitle().length() > 0) {
                            infoText = selectedItem.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } // end if
                        else {
                            infoText = selectedItem.title;
                        } // end if
                        trackInfoTitle = infoText;
                        // The status block lists, one per line: online if status is non-zero and
                        // offline otherwise, current and unique listeners, peak listeners, max
                        // listeners, and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    } // end if
                    // Artist, album and year are not available from a stream page, so those
                    // sections are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are all set before showDialog, so onPrepareDialog binds the new
                    // values.
                    showDialog(2);
                    isNewTrackHtml(selectedItem.uri);
                } // end run
            });
        } // end if
    } // end fetchTrackInfo

    private boolean isNewTrackHtml(String uri) {
        // False for a null URI or for the last URI whose page failed as missing or malformed; a
        // second info request for such a stream then skips the network and shows the title-only
        // dialog.
        return (uri != null && !uri.equals(lastBadHtml));
    } // end isNewTrackHtml

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and prepared on every show; removeDialog discards the
        // cached one, so the next showDialog(3) creates it again and runs onPrepareDialog, which
        // starts a new lookup.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not rebuilt after
                // recreation once the user has closed it.
                dialog = new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    } // end onClick
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    } // end onCancel

                                })
                                .create();
            }
            break;
            case 3: {
                // An indeterminate progress dialog shown while the lookup runs; cancelling it
                // cancels the task only when one is running.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        } // end if
                    } // end onCancel
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        } // end switch

        return dialog;
    } // end onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills five sections: title, artist, album, year and stream status, then
        // description. Each section's heading, divider and text are hidden as a group when the
        // value is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } // end if
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    } // end if
                } // end if
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    } // end if
                } // end if
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } // end if

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    } // end if
                } // end if
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } // end if

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    } // end if
                } // end if
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } // end if

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    } // end if
                } // end if
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } // end if

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; before that the ScrollView
                        // has no content height and would not move. Only dialogs with a
                        // description restore the offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } // end run
                            });
                    } // end if
                } // end if
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } // end if
            } // end if
        } // end if
        else if (id == 3) {
            // Dialog 3 starts the lookup. A stream with a new URI goes to the page loader; a
            // stream whose URI last failed shows the title only; an asset is read through its file
            // descriptor; anything else goes to the online tag task. A null pending item removes
            // the dialog.
            final AudioItem selectedItem = pendingItem;
            if (selectedItem != null) {
                // Streams are handled in this branch and return, so the tag-reading tasks below
                // only see non-stream items.
                if (selectedItem.trackType.isStream()) {
                    // Re-storing pendingItem keeps it available for onSaveInstanceState while the
                    // page loads.
                    if (isNewTrackHtml(selectedItem.uri)) {
                        pendingItem = selectedItem; // needed in case user rotates and activity is recreated.
                        HtmlLoadTask.SourceListener callback = new HtmlLoadTask.SourceListener() {
                            @Override
                            public final void onResult(DownloadResult result)
                            {
                                fetchTrackInfo(selectedItem, result);
                            }

                            @Override
                            public final void onFailure(String url, int code)
                            {
                                // Only MISSING_PAGE and MALFORMED_PAGE keep the failing URL in lastBadHtml. Other failures are ignored.
                                if (code == HtmlLoadTask.MISSING_PAGE || code == HtmlLoadTask.MALFORMED_PAGE)
                                {
                                    // Only MISSING_PAGE and MALFORMED_PAGE are recorded, so other
                                    // failures allow the same URI to be tried again.
                                    lastBadHtml = url;
                                }
                                trackInfoTask = null;
                                pendingItem = null;
                                // The failure may arrive off the main thread, so the dialog
                                // removal and toast are posted.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        // Dialog 3 is removed before the message.
                                        Toast.makeText(Audio520870.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
                        // Storing the task lets the progress dialog's cancel listener and
                        // onDestroy cancel it.
                        trackInfoTask = htmlTask;
                        htmlTask.execute(selectedItem.uri);
                        return;
                    } // end if
                    // The dialog work is posted because this method runs while dialog 3 is being
                    // shown; removing it synchronously here would act on the dialog in the middle
                    // of its show call.
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            // This matches the null-trackInfo path of the tag lookup below.
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingItem = null;
                            trackInfoTitle = selectedItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = selectedItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                    return;
                } // end if
                pendingItem = selectedItem; // needed in case user rotates and activity is recreated.
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo)
                    {
                        removeDialog(3);
                        trackInfoTask = null;
                        pendingItem = null;
                        trackInfoTitle = selectedItem.title;
                        // A null trackInfo still shows the dialog, with artist, album and year blank. Title and
                        // description always come from the item.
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
                        trackInfoDescription = selectedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog refreshes the view (onPrepareDialog) only after the fields are bound and showingTrackInfo is true.
                        showDialog(2);
                    }
                };
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = selectedItem.uri;
                        final String folderName = playlist.folder;
                        // The asset path joins folder and URI; for example folder "music" and URI
                        // "a.mp3" give "music/a.mp3", while a null or empty folder gives just
                        // "a.mp3".
                        String fullFilePath = (folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName);
                        // openFd throws IOException for a missing asset, and also for one stored
                        // compressed, which lands in the catch below.
                        assetTask.execute(getAssets().openFd(fullFilePath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                } // end run
                            });
                        } // end if
                        return;
                    } // end try/catch
                } // end if
                // Any non-asset, non-stream item is looked up by URI with the online tag task.
                OnlineInfoTask onlineTask = new OnlineInfoTask(callback);
                trackInfoTask = onlineTask;
                onlineTask.execute(selectedItem.uri);
                return;
            } // end if
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    } // end run
                });
            } // end if
        } // end if
    } // end onPrepareDialog

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Code 50 is the return from the write-settings screen. If access was granted and
                // a request is still pending, the chain continues to the storage-permission step;
                // otherwise the pending pair is cleared.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestTrackPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                } // end if
                break;
        } // end switch

        super.onActivityResult(requestCode, resultCode, data);

    } // end onActivityResult

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a device
        // without a cellular radio, counts as none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // end hasTelephony

    private void setAsRingtone(int index, int ringtoneType)
    {
        // The field is copied to a local so the checks and the extras below see one playlist even
        // if the field is reassigned meanwhile.
        Playlist selectedPlaylist = playlist;
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so nothing is attempted without
        // external storage; the toast names the requested sound type.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (selectedPlaylist != null) {
                AudioItem item = (selectedPlaylist.isValidIndex(index) ? selectedPlaylist.getItem(index) : null);
                if (item != null) {
                    // A live stream has no file to install, so it is refused with a message naming
                    // the sound type.
                    if (item.trackType.isStream()) {
                        Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG ).show();
                        return;
                    } // end if

                    // Without telephony only TYPE_RINGTONE is refused; notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony())
                    {
                        switch (ringtoneType)
                        {
                            case RingtoneManager.TYPE_RINGTONE:
                                Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                                return;
                        } // end switch
                    } // end if

                    // The item, its playlist folder and the sound type go to SetRingtoneService,
                    // which reports back through the RINGTONE_SET or ERROR broadcast.
                    Intent svc = new Intent(this, SetRingtoneService.class);
                    svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                    svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.AUDIO_FOLDER", selectedPlaylist.folder);
                    svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(svc);
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                } // end if
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            } // end if
        } else {
            Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG ).show();
        } // end if
    } // end setAsRingtone

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        } // end switch
        // Only the three RingtoneManager types used by the menu map to names; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    } // end getRingtoneTypeName

    /**
     * The title is followed by the non-empty parts among artist, album and year in parentheses.
     * For example "Song", artist "A" and year "1999" give "Song (A, 1999)". Web links append a
     * space and the uri. With no title the uri is used. The result is wrapped in the listening_to
     * text; it is empty when there is nothing to describe, such as for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one detail exists; for example title
                // "Song" with album "B" and year "2001" gives "Song (B, 2001)", and with only an
                // album it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } // end if
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } // end if
                    else if (hasYear) {
                        title += year;
                    } // end if
                    title += ")";
                } // end if
                // A remote item adds a space and its URI after the title, so shared text contains
                // a link to the track.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                } // end if
                nowPlaying = title;
            } // end if
            else if (item.uri != null && item.uri.length() > 0)
                nowPlaying = item.uri;
        } // end if item != null
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    } // end formatNowPlaying

    @Override
    public void onClick(View src) {
        if (src != null) {
            final int id = src.getId();
            // Play hands over the playlist with a start position of 0 and asks for its current
            // index, or 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                } // end if
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService( new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                } // end if
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                } // end if
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } // end if
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } // end if
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    } // end if
                } // end if
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } // end if
                else {
                    if (playlist != null) {
                        // MANUAL marks a user-requested advance.
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } // end if
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    } // end if
                } // end if
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } // end if
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                } // end if
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default: break;
                } // end switch repeatMode
            } // end if
        } // end if src != null
    } // end onClick

    private void startRefreshAnimation() {
        // Without the menu item the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        } // end if
        // The flag is cleared even without a menu item, so a later menu build does not start the
        // spinner.
        startProgressWhenReady = false;

    } // end stopRefreshAnimation

    private void updatePlayerUi() {
        // Screens without a seek bar skip the whole refresh.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Controls are live only while the service plays this playlist; every other case resets
        // them to the idle look.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                // The bar's maximum and its progress both come from the service, so they share
                // units, and TimeFormat formats both.
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the view was reset, no status is held, or the
                // status is the no_track string, so an error message already shown is not
                // replaced.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                } // end if
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service is shown as 0 and "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // set the total duration text
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // The first update is posted 1000 ms later; progressUpdater then reposts itself
                // each second while playing.
                if (audioService.isPlaying()) {
                    // fire the handler after 1s to start refreshing the time display
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
                seekBar.setProgress(0);

            // Only drags by the user seek; progress set by code reports fromUser false and is
            // ignored. The current-time text follows the drag even when this playlist is not
            // playing.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                // update current time
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    });
            // Pause is shown only while playing; setPlayButtonsVisible also requires that the
            // playlist matches.
            setPlayButtonsVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();
            // Unhighlight any playing tracks
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Redrawing every row removes the playing highlight from the list.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } // end if
    } // end updatePlayerUi

    /**
     * maxAge is in milliseconds. onCreate and onRestart pass DateUtils.DAY_IN_MILLIS (one
     * day), and onCreate passes 0 when track info is being shown or fetched. If no usable file
     * exists, PLAYLIST_NOT_LOADED triggers an expansion.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // The manager is expected to reply with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the
        // receiver registered in onStart.
        Intent svc = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.action.LOAD", null, this, Audio520870_PlaylistManager.class);
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520870_playlist.json");
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    } // end startPlaylistLoad

    private void savePlaylist()
    {
        Intent svc = new Intent("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.action.SAVE", null, this, Audio520870_PlaylistManager.class);
        svc.putExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.FILENAME", "Audio520870_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent.
        Audio520870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    } // end savePlaylist

    private void setPlayButtonsVisible(boolean showPause) {
        // For example, if the service is playing another playlist, showPause becomes false and
        // this screen shows play.
        showPause = (showPause && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        } // end if
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        } // end if
    } // end setPlayButtonsVisible

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and uses the full colour; SEQUENTIAL and any
            // other mode reset to the plain shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

            } // end switch
        } // end if

    } // end updateShuffleButton

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon
            // and ends up with the full toolbar colour; OFF and any other mode use the inactive
            // tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

            } // end switch
        } // end if
    } // end updateRepeatButton

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created on first use with empty text and then reused for later
            // messages.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            } // end if
        } // end if
    } // end showToast

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    } // end setTotalTimeText

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    } // end setCurrentTimeText

    private void setTrackTitleText(String text) {
        // statusText is stored even when the view cannot be found, so the text is saved and
        // reapplied after recreation.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    } // end setTrackTitleText

    private void stopTimeBlink() {
        // Besides stopping the timer, this forces the time text visible so a blink is not left
        // hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        } // end if
    } // end stopTimeBlink

    private boolean isCachedFileOnDisk(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the service reports.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    } // end isCachedFileOnDisk

    // Brings the service's playlist state over to the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist differs in content from the activity's and is not
                // the same playlist, the service keeps its own and nothing is handed over.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to match the current track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, the item is
                    // looked up in the new playlist by equality and then by URI; for example, a
                    // track at index 3 in the service's copy and at 5 in the new one ends at 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that cannot be found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copy over the player state
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service always receives the new playlist here, with its start position reset to
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    } // end syncServicePlaylist

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marking the binding complete first lets the calls below treat the service as
            // available.
            serviceBound = true;
            // Refreshes the controls now that the service's real state is known.
            updatePlayerUi();

            // blink the time if we are paused
            if (audioService != null && isPlayingPlaylist()) {
                // A paused session starts the time blinking at once, since no Paused broadcast
                // will come for a pause that happened before binding.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Update the playlist state when the service is bound
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without playing. When the service
                // already holds the same playlist, the activity adopts the service's object, so
                // its current track and state appear in the list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Put our playlist object
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Same playlist; use the service's copy and its player state
                    playlist = servicePlaylist;
                    // Neither branch starts playback; only the autoplay below does.
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                } // end if

                // As in refreshAdapter, autoplay never interrupts playback
                final boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // This check runs after reconciliation, so it sees the service's final playlist. A
                // requested index wins over the first-launch autoplay, and both flags are cleared
                // so it happens once.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    freshLaunch = false;
                }
                // Autoplay first track on a fresh launch
                else if (freshLaunch) {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    freshLaunch = false;
                } // end if
            } // end if

            // The indicators show the stored modes, which may differ from the service's.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());

        } // end onServiceConnected

        // Only the bound flag is cleared; audioService keeps its last reference, and the next
        // onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            serviceBound = false;
        } // end onServiceDisconnected

    }; // end playerConnection

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // As with the player service, the binder holds a direct reference to the cache
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is switched in first, then this screen's cache data is loaded
            // and merged into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio520870_cache.dat");
        } // end onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            cacheBound = false;
            cacheListener = null;
        } // end onServiceDisconnected

    }; // end cacheConnection

    /**
     * Each tick flips the current-time text between visible and invisible; the Paused state starts
     * it, and stopTimeBlink ends it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            } // end if
        } // end run
    });

    // updates the current time text
    private Runnable progressUpdater = new Runnable() {
        // Continues only while the service exists, the seek bar is attached and playback is
        // running; any one of these failing ends the chain, and updatePlayerUi starts a new one.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                // the audio file is still playing, so update the position
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    // update current time
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    // ProgressBar clamps out-of-range values, so -1 shows as an empty bar.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // have it update again in one sec
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        } // end run
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.ERROR".equals(action);
            } // end if
        }

    } // end SetRingtoneReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } // end onReceive

    } // end AudioCacheServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // news about other playlists leaves these controls alone.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            } // end if

            if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                // Enum.valueOf throws on a null or unknown state name.
                String state = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.STATE");
                intent.getIntExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing means a new source was set: title from the service, pause button
                    // shown, blink stopped, and the time reset.
                    case Preparing:
                        // new source was set
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the time and shows play; a real title is blanked, while an
                    // existing no_track text is kept.
                    case Stopped:
                        // reset the time display
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;

                    // Playing runs a full refresh, which also restarts the once-per-second
                    // progress updates.
                    case Playing:
                        updatePlayerUi();
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and starts the blink.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row highlight follows the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when absent, and is shown
                // only when the seek bar is attached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // update current time
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } // end if
            }
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, new text is blanked
                // unless the title already reads no_track, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                } // end if
                setTrackTitleText(nowPlaying);
            } // end if
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } // end if
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves the title alone.
                String errorMessage = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }

        } // end onReceive
    } // end AudioServiceReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's
                // playlist with the old local one; a service with no playlist also qualifies.
                final boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Reaffirm the playlist settings before reloading it
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences first and forced onto the loaded playlist,
                // so a saved file cannot bring back older modes.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's result is read from its static current playlist; null leaves the
                // screen as it was.
                Playlist loadedPlaylist = Audio520870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the playlist settings from the settings saved to preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Brings the service's current track and player state across before the
                    // adapter shows the new list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Saving again refreshes the file's timestamp so the next one-day max-age
                    // check accepts it.
                    savePlaylist();  // update the timestamp
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }  // end if

                    updatePlayerUi();

                    // blink the time if we are paused
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                } // end if
            } // end if
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one older than the max age, leads to a full
                // expansion.
                expandPlaylist();
            } // end if
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as a load, except there is no save here (expansion already
                // asked the manager to save), and the spinner stops even when no playlist came
                // back.
                final boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Reaffirm the playlist settings before reloading it
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio520870_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Set the playlist settings from the settings saved to preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }  // end if
                }
                stopRefreshAnimation();
            }
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } // end if
            else if ("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.Audio520870.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is converted with Enum.valueOf, which throws for an unknown
                // name; only ERROR_EXPANDING changes anything here, by stopping the spinner.
                String statusCode = intent.getStringExtra("zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    } // end switch
                } // end if
            } // end if

        } // end onReceive
    } // end PlaylistManagerReceiver

    /**
     * Walks the playlist in the background and reconciles each cached entry with the files on
     * disk, network state, and the player's current track. It returns TRUE when any entry changed,
     * so onPostExecute redraws the list only when needed.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Every read in the pass goes through this reference to the activity.
         */
        Audio520870 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updateView = false;
            if (playlist != null && activity.cacheService != null) {
                // Two conditions are checked once per pass: whether the cache storage is usable
                // and whether the device is online.
                boolean canCache = ConnectivityHelper.isCacheUsable();
                boolean canDownload = ConnectivityHelper.isOnline();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numTracks = activity.playlist.size();
                    updateView = false;
                    // The loop also checks for cancellation, so onStop's cancel ends the pass
                    // between tracks.
                    for (int ii = 0; ii < numTracks && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            // A completed entry whose file is gone, or whose cache storage is
                            // unusable, loses its flag.
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.complete) {
                                    if (!(canCache && activity.isCachedFileOnDisk(info.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        updateView = true;
                                    } // end if
                                } // end if
                                else if (info.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked complete is flagged when
                                    // its file exists and reset to NONE when it does not.
                                    if (canCache && activity.isCachedFileOnDisk(info.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } // end if
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    } // end if
                                    updateView = true;
                                } // end if

                                CacheItem.Status downloadStatus = info.status;
                                // When online, a QUEUED entry is queued again, but only for
                                // downloadable non-stream items.
                                if (canDownload && downloadStatus == CacheItem.Status.QUEUED) {
                                    // Restart the download
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    } // end if
                                } // end if
                                else if ((downloadStatus == CacheItem.Status.PLAYING || downloadStatus == CacheItem.Status.STREAMING) && (!playingPlaylist || !currentTrack)) {
                                    // An entry left as PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is marked STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updateView = true;
                                } // end if
                            } // end if

                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if (playingPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } // end if
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    } // end if
                                } // end if
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    } // end if
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                } // end if
                                updateView = true;
                            } // end if
                        } // end if
                    } // end for
                } else {
                    // Without a player service only the file reconciliation runs; play-state
                    // statuses are left as they are.
                    int numTracks = activity.playlist.size();
                    updateView = false;
                    for (int ii = 0; ii < numTracks && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                // A complete entry with its file present is skipped; otherwise its
                                // flag is cleared.
                                if (info.complete) {
                                    if (canCache && activity.isCachedFileOnDisk(info.fileName)) {
                                        continue;
                                    } // end if
                                    activity.cacheService.setFlag(uri, false);
                                } // end if
                                else {
                                    // Only DOWNLOADED entries are reconciled here, with the same
                                    // file check as above.
                                    if (info.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    } // end if
                                    if (canCache && activity.isCachedFileOnDisk(info.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } // end if
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    } // end if
                                } // end if
                                updateView = true;
                            } // end if
                        } // end if
                    } // end for
                } // end if
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            } // end if

            // The result is boxed as Boolean.TRUE or Boolean.FALSE for onPostExecute.
            return (updateView ? Boolean.TRUE : Boolean.FALSE);
        } // end doInBackground

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always a Boolean, because doInBackground returns one on every path.
            boolean updateView = ((Boolean)result).booleanValue();
            // The list is redrawn only when something changed, the task was not cancelled, and the
            // list still exists.
            if (!isCancelled() && updateView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // end if
            } // end if
        } // end onPostExecute

        @Override
        protected final void onCancelled() {
        } // end onCancelled

    } // end CacheUpdateTask

}
