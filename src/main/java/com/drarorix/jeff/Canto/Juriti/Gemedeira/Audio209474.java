/*
 * Shows one playlist of audio tracks in a scrolling list with transport controls, and drives a
 * bound playback service and a bound cache service that outlive the screen. In onCreate the list
 * is either built straight from resource arrays or, when it is expandable, loaded or expanded by a
 * playlist manager service whose result comes back as a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves, cancels the cache sync, unbinds and unregisters, so fields tied to a service can be null
 * between those calls. Button clicks and context menu picks become intents to the playback
 * service, and its state broadcasts drive the seek bar, title and play/pause buttons. Shuffle and
 * repeat modes are kept in shared preferences and copied onto both the activity's list and the
 * service's list. Track-info dialogs run a metadata task and fill fields that are carried across
 * restarts in the saved instance state.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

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
 * Handles its own control buttons through onClick, and receives row taps and long presses from
 * PlaylistAdapter through the two item listener interfaces.
 */
public class Audio209474 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{

	private static boolean verbose = true;
	/**
	 * Starts at -1 as a "not chosen" marker; onCreate replaces it with AppNames.getDefault, and
	 * the share paths use it for the fallback text when no track text can be built.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * Together with pendingRequestArg, holds a ringtone request while a permission dialog or the
	 * system settings screen is open; -1 in either means nothing is pending, and each outcome path
	 * resets both.
	 */
	private int pendingRequestCode = -1; 
	/**
	 * Holds the track index that the pending ringtone, notification or alarm request applies to.
	 */
	private int pendingRequestArg = -1;
	/**
	 * These three codes double as permission request codes handed to requestPermissions, so
	 * onRequestPermissionsResult can tell which sound type to set from the code alone.
	 */
	private static final int SETRINGTONE_REQUEST_CODE = 1;
	private static final int SETNOTIFICATION_REQUEST_CODE = 2;
	private static final int SETALARM_REQUEST_CODE = 3;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	private Toast toast = null;
	private String statusText;
	/**
	 * Replaced in onCreate by applyThemeColor, and again when the toolbar swatch arrives; tints
	 * the play, pause, skip buttons and the time labels.
	 */
	private int themeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators, derived from themeColor in applyThemeColor.
	 */
	private int toolbarIconColor = -536870913;
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while the connection is still on its
	 * way, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private Audio209474ApiHolder playlistHolder;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareMenuAllowed = false;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Flipped on each blinker tick; it starts false, so the first tick hides the current time
	 * label.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created during construction on the main thread, so runnables posted to it from task
	 * listeners run on the UI thread where the dialogs and fields are touched.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Read once from the default display at the end of onCreate.
	 */
	private int lastDisplayRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's text, saved and restored so a rotation does not
	 * lose the reader's place.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what onPrepareDialog shows in the track-info dialog; they are
	 * written by the lookup callbacks and carried across restarts via onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while the progress dialog is up; a non-null value
	 * restored in onCreate marks the lookup as needing to resume.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	LoaderTask trackInfoTask;
	/**
	 * Uri of the last item whose metadata lookup failed; isNewHtml compares against it so the same
	 * failing live stream is not fetched again. It is volatile because it is written from loader
	 * listener callbacks and read elsewhere.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog should be visible; cleared by its OK button or cancel and
	 * saved across restarts.
	 */
	boolean showingTrackInfo;
	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog; 3 is the progress dialog shown
	 * while the lookup runs, 2 is the result dialog.
	 */
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	private AudioCacheService audioCacheService;
	/**
	 * Non-null from the moment a sync starts until onStop clears it, which limits startCacheSync
	 * to one sync per visible period.
	 */
	private CacheSyncTask cacheTask;
	private Dialog trackInfoDialog;
	/**
	 * Takes the result of bindService in onStart and is also set by the connection callback;
	 * onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; it is
	 * played once the service is bound and a list exists, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played at the next point where the service and list are both ready.
	 */
	private boolean autoPlayPending;
	private boolean activityPaused;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the track resources need the playlist manager to expand them; decided in onCreate
	 * and restored from the saved state otherwise.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is created.
	 */
	private boolean refreshStarted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean needRefresh;
	/**
	 * Static, so one checker instance serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Connection to the playback service; on connect it reconciles the service's playlist with the
	 * activity's and then performs any pending auto play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service reference may still come back null; serviceBound is set regardless, and
			// every use below checks audioService first.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls reflect whatever list
			// the service already had.
			updateControls();
			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist())
				{
					AudioService.PlayerState playerState = audioService.getState();
					// A paused player on reconnect starts the time label blinking, matching what
					// the Paused broadcast would have done.
					if (playerState == AudioService.PlayerState.Paused)
						startBlinking();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null service list is treated the same as an empty one.
				int listSize = (servicePlaylist != null ? servicePlaylist.size() : 0);
				if (listSize == 0)
				{
					// Service does not have a playlist; use the activity's.
					audioService.setPlaylist(playlist);
					// Resetting startPosition and resume makes the next play begin at the start of
					// the track rather than a stored position.
					audioService.startPosition = 0;
					audioService.setResumeFromPosition(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// Service has a different playlist, but it matches; take control of it.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumeFromPosition(false);
					// The adapter must be switched too, otherwise the rows would keep showing the
					// activity's old list object while playback state lives on the service's.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// The launch intent's explicit track wins over autoPlayPending; both are cleared
				// so the play happens once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshes the shuffle and repeat icons, whose fallbacks can depend on the service
			// now that it is set.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; once connected it prepares the cache file and starts the
	 * sync that reconciles track cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Selects one cache file and merges the other into it before the sync below reads
			// cache items, so the sync sees the merged entries.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio209474_cache.dat");
			// The sync needs both the cache service and a playlist; refreshPlaylistAdapter also
			// calls startCacheSync, so whichever of the two arrives last starts it.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The holder is dropped along with the cache connection.
			playlistHolder = null;
		}
	};

	// Toggles the current time label on and off while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// timeCurrentView is looked up lazily by setTimeCurrent, so ticks before the first
			// time update do nothing.
			if (timeCurrentView != null)
			{
				int visibility;
				// The visibility is chosen from the flag before flipping it, so consecutive ticks
				// alternate INVISIBLE, VISIBLE, INVISIBLE starting from false.
				if (blinkVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position once a second; it reposts itself only while the service
	 * reports playing, so a pause or stop ends the loop until updateControls posts it again.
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
					// The service reports -1 when it has no position; the label then shows 0:00
					// instead of a formatted negative time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then a parenthesised list of album, artist
	 * and year in that order with absent parts skipped, then the uri when the item has a url. For
	 * title "Song", album "A", no artist, year "1999" the inner text is "Song (A, 1999)". Without
	 * a title the uri alone is used. A null item still goes through listening_to with an empty
	 * argument.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String titleText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					titleText = title + " (";
					if (hasAlbum)
					{
						titleText += album;
						if (hasArtist)
							titleText += ", " + artist;
						if (hasYear)
							titleText += ", " + year;
					}
					else if (hasArtist)
					{
						titleText += artist;
						if (hasYear)
							titleText += ", " + year;
					}
					else if (hasYear)
						titleText += year;
					titleText += ")";
				}
				else
					titleText = title;
				// The uri is appended after the metadata, separated by one space, so the shared
				// text carries a link the receiver can open.
				if (audioItem.hasUrl())
				{
					if (titleText.length() > 0)
						titleText += " ";
					titleText += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					titleText = uri;
			}
		}
		return getString(R.string.listening_to, titleText);
	}

	/**
	 * Completes a ringtone request once the storage permission dialog closes; only the first grant
	 * result is read, since exactly one permission is requested, and the stored track index
	 * supplies the argument.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SETRINGTONE_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case SETNOTIFICATION_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case SETALARM_REQUEST_CODE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, including ones passed to super, so a stale request cannot be
		// replayed by a later settings return.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	
	/**
	 * Second stage of setting a sound, after the write-settings check: stores the request, then
	 * either sets the sound at once when storage permission is held, asks for it, or first shows a
	 * rationale dialog. setRingtone runs here directly or later from onRequestPermissionsResult.
	 */
	private void handleRingtoneRequest(int requestCode, int arg)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the user confirms first; OK requests the
			// permission with the stored code, and Cancel or dismissing the dialog drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio209474.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			}
			else
			{
				// No rationale needed, so the system dialog is shown straight away; the answer
				// arrives in onRequestPermissionsResult with this same code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already held, so the sound is set immediately and the pending request is
			// cleared.
			switch (requestCode)
			{
				case SETRINGTONE_REQUEST_CODE:
					setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case SETNOTIFICATION_REQUEST_CODE:
					setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SETALARM_REQUEST_CODE:
					setRingtone(arg, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, reusing it if it is no
	 * older than maxAgeMillis; 0 forces a fresh load. The outcome arrives as a PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.action.LOAD", null, Audio209474.this, Audio209474_PlaylistManager.class);
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME", "Audio209474_playlist.json");
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a live-stream lookup and shows its result: the task fields are cleared at once, and the
	 * dialog work is posted to the main handler because the loader listeners call this. With a
	 * title "Station" and stream title "Now", the dialog title becomes "Station", two line breaks,
	 * then "Now".
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					String shoutcastText = "";
					// Compared by identity with ShoutcastInfo.empty(), which the failure and skip
					// paths pass in, so a failed lookup falls through to the plain title.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						if (info.getTitle().length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + info.getTitle();
						else
							trackInfoTitle = audioItem.title;
						// A non-zero status selects the online text; the listener counts and
						// bitrate follow, one per line.
						shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}	

	/**
	 * Clears the track-info fields before a new track's info is filled in.
	 */
	void resetTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Takes the filled-in fields as the result of the lookup, which is then over.
	 */
	void applyTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Fills the track-info dialog's view from the fields again, if that dialog exists.
	 */
	void refreshTrackInfoView()
	{
		if (trackInfoDialog != null)
			onPrepareDialog(TRACK_INFO_DIALOG_ID, trackInfoDialog);
	}
		
	/**
	 * Follows the playback service's local broadcasts; everything is ignored unless the service is
	 * playing this activity's list, so another screen's playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.example.dev.Canto.Juriti.Gemedeira.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.STATE");
				int playerType = intent.getIntExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws on a null or unknown name, so the service has to send a
				// valid state name with every STATE_CHANGED.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState)
				{
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						// While preparing, the title is taken from the service and the position is
						// reset to 0:00 before duration is known.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here in case the
						// broadcast arrives before updateControls has run.
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player clears the title unless the "no track" text is already
						// shown, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Rows show per-track playing state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the "no track" string; a non-empty one is blanked
				// when the player is stopped and a real title was showing, matching the Stopped
				// case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.broadcast.TRACK_CHANGED".equals(action))
			{
				// Ignore for this activity.
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results; LOADED and EXPANDED both replace the activity's list
	 * with the manager's current one and hand it to the service when that service was on the old
	 * list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean serviceMatches;
			if ("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				serviceMatches = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// This is worked out before playlist is replaced, so it compares the service
					// against the old list. A service with no list counts as a match. The flag is
					// only true when audioService is set, so the service calls it guards are safe.
					serviceMatches = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}
				// Modes are read from preferences before the swap, so the loaded list takes the
				// user's current shuffle and repeat choice instead of whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio209474_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Synchronises first so the new list carries the service's current track and
					// state before the adapter shows it; the save then writes the adjusted list
					// back.
					synchronizePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					// serviceMatches was computed against the old list, so a service playing some
					// other list keeps it.
					if (serviceMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlayerState.Paused)
								startBlinking();
						}
					}
				}
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				serviceMatches = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					serviceMatches = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio209474_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (serviceMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The expand finished, so the refresh progress in the toolbar is stopped.
				hideRefreshMenu();
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local statusText shadows the field that holds the title text; only the
				// manager's status name is read here.
				String statusText = intent.getStringExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws if the manager sends a name outside PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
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

	/**
	 * Routes the control buttons; play, pause and stop send intents to the bound service, and skip
	 * buttons fall back to moving the list cursor locally when the service is not playing this
	 * list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given the activity's list before the play intent, so it plays
					// the track the list is pointing at; a null list makes the index 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While this list plays, the service moves and broadcasts the change; otherwise
				// only the highlighted row moves, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.movePrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes, stores the choice and shows a toast
				// naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{ 
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		// The adapter can report a negative position, for example for a row no longer bound, so it
		// is ignored.
		if (position < 0)
			return;
		playTrack(position);
	}

	/**
	 * Builds the long-press menu for one row: the group id selects the action and the item id
	 * carries the row position, which onContextItemSelected decodes. Group 6 is track info, 1
	 * ringtone (offered on phones only), 2 notification sound, 3 alarm sound and 4 share, each
	 * behind its allowed flag.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && isCellularPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items from this screen's menu carry the track index as their id; -1 marks an item that
		// is not a track action, left to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				// Setting a system sound first needs the write-settings grant on newer platforms,
				// then storage permission inside handleRingtoneRequest; both steps carry the same
				// request code and index.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						handleRingtoneRequest(SETRINGTONE_REQUEST_CODE, trackIndex);
					else
						requestWriteSettingsPermission(SETRINGTONE_REQUEST_CODE, trackIndex);
					return true;
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						handleRingtoneRequest(SETNOTIFICATION_REQUEST_CODE, trackIndex);
					else
						requestWriteSettingsPermission(SETNOTIFICATION_REQUEST_CODE, trackIndex);
					return true;
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						handleRingtoneRequest(SETALARM_REQUEST_CODE, trackIndex);
					else
						requestWriteSettingsPermission(SETALARM_REQUEST_CODE, trackIndex);
					return true;
				}
				break;
			case 4:
				if (shareAllowed)
				{
					// The share intent stays null when no item could be found, so a toast is shown
					// instead and the code falls through to the break.
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String text = buildListeningText(audioItem);
							// Fallback share text names the app when the item produced no text.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Only the progress dialog is shown here; onPrepareDialog reads gettingTrackInfoItem
			// and starts the actual lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				return true;
			// Download with auto play: builds a pending play intent that the cache service fires
			// after the download, for cacheable non-live items. Two ids from NotificationIds.next
			// keep the play and load pending intents from replacing each other.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						PendingIntent playIntent = null;
						int notificationId = NotificationIds.next();
						String title = audioItem.title;
						Intent intent = new Intent("com.example.dev.Canto.Juriti.Gemedeira.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.PLAYLIST_MANAGER_PREFIX", Audio209474_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.TITLE", title);
						Intent loadIntent = Audio209474_PlaylistManager.createLoadIntent(this, "Audio209474_playlist.json");
						// The load pending intent is carried along so the playback service can
						// reload this playlist file when it acts on the play intent.
						PendingIntent loadPendingIntent = PendingIntent.getService(Audio209474.this, NotificationIds.next(), loadIntent, 0);	
						intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						playIntent = PendingIntent.getService(this, notificationId, intent, 0);
						if (playIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a download intent that starts the service.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							else
							{
								intent = new Intent("com.example.dev.Canto.Juriti.Gemedeira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.AUTOPLAY", true);
								intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							return true;
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Queues the item for download without playing it, again either through the bound
			// service or by intent.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.enqueueCacheItem(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.example.dev.Canto.Juriti.Gemedeira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Cancelling a queued download needs the bound service; without it the case breaks
				// and the method still returns true.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelAddCacheItem(audioItem.uri);
						return true;
					}
				}
				break;
			// Both ids play the selected row.
			case 14:
			case 15:
			{
				playTrack(trackIndex);
				return true;
			}
			case 16:
				// Pause (16) and stop (17) act only if this row is the current one of the list the
				// service is playing; otherwise the case breaks.
				if (audioService != null && playlist != null)
				{
					boolean playingThis = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (playingThis)
					{
						audioService.startPosition = 0;
						audioService.setResumeFromPosition(false);
						Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intentPause);
						return true;
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean playingThis = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (playingThis)
					{
						audioService.startPosition = 0;
						audioService.setResumeFromPosition(false);
						Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intentStop);
						return true;
					}
				}
				break;
			case 18:
				// Resets saved progress to zero: for the playing row it also seeks the player to
				// 0, for other rows it only rewrites the cached progress. Rows redraw when
				// something changed.
				if (audioService != null && playlist != null)
				{
					boolean playingThis = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					boolean changedLastPlayed = false;
					if (playingThis)
					{
						audioService.startPosition = 0;
						audioService.setResumeFromPosition(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
						changedLastPlayed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
						changedLastPlayed = true;
					}
					if (changedLastPlayed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached file either through the bound service or by a DELETE intent
			// naming the uri.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCacheItem(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.example.dev.Canto.Juriti.Gemedeira.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Cases that break without acting also end here, so the item still counts as handled.
		return true;
	}

	/**
	 * Request 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission; if the grant is now present the stored request continues
	 * into the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestArg != -1)
						handleRingtoneRequest(pendingRequestCode, pendingRequestArg);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio209474_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// True when a track-info dialog or a lookup has to be restored, which later forces a fresh
		// playlist load.
		boolean needTrackInfoResume = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio209474_activity_title);
		// The controls live in a ViewStub and are inflated here, before any findViewById for the
		// buttons below can succeed.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id declared in their own layout.
			musicControls.setInflatedId(View.NO_ID);
			View controlView = musicControls.inflate();
			if (controlView == null)
				musicControls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		// The recycler view is expected in the layout; later code calls it without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);	
		if (appNameResId == -1)
			appNameResId = AppNames.getDefault(this);		
		if (savedInstanceState != null)
		{
			// Each key here is written by onSaveInstanceState under the same name, so renaming one
			// side alone silently loses that value.
			needTrackInfoResume = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needTrackInfoResume;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				needTrackInfoResume = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the restored title at once rather than waiting for a broadcast from the
			// service.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read on every creation, including a recreation from the same intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		// The manager may already hold this activity's list, for example after a rotation. Then no
		// new load starts, the manager's list is shown, and expandability is only worked out again
		// on a cold start.
		if (!Audio209474_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio209474_track_types, R.array.Audio209474_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// If track info was showing before a restart, a max age of 0 forces a fresh load.
				// Otherwise a saved list up to a day old is reused.
				startPlaylistLoad(needTrackInfoResume || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable lists are built synchronously from the resource arrays, so no
				// manager broadcast follows for this path.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio209474/playlist_685652_633959_209474";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio209474_track_files, R.array.Audio209474_track_titles,
						R.array.Audio209474_track_descriptions, R.array.Audio209474_track_types);
				// Builder modes come from preferences, so the new list matches the indicators
				// drawn later.
				resourceBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Expandability is only worked out here on a fresh start; after a restart the value
			// restored from the bundle is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio209474_track_types, R.array.Audio209474_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expand gets its refresh progress shown again.
			if (Audio209474_PlaylistManager.isExpanding(this))
				updateRefreshMenu();
			playlist = Audio209474_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistAdapter();
		}
		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastDisplayRotation = display.getRotation();
		// -1 asks applyThemeColor to derive the colour from the toolbar theme; the toolbar swatch
		// may replace it later.
		applyThemeColor(-1);
	}

	/**
	 * Rebuilds the list from the resource arrays through the playlist manager: a blank list
	 * carrying the name and current modes is published first, then the service is told which
	 * arrays to read and to save the result. Completion arrives as PLAYLIST_EXPANDED or ERROR, and
	 * the refresh progress starts now.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio209474_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio209474/playlist_685652_633959_209474";
		playlistBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// Must happen before startService, since the manager fills the list it holds as current.
		Audio209474_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209474_track_files);
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209474_track_titles);
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209474_track_descriptions);
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209474_track_types);
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME", "Audio209474_playlist.json");
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Points the adapter at the current list, creating it on first use, restores the list scroll
	 * position saved by savePlaylistState, and performs pending auto play when the service is
	 * bound. An explicit track is played only if the service is stopped, or paused on a different
	 * list; a playing service is left alone.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209474));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The list may have just become available, which is one of the two preconditions for the
		// cache sync.
		startCacheSync();
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// Saved per activity through getPreferences, defaulting to the top of the list.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null)
		{
			if (audioService != null)
			{
				boolean playingPlaylist;
				if (autoPlayTrack >= 0)
				{
					playingPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
						playTrack(autoPlayTrack);
					// The requested track is consumed even when it was not played, so it cannot
					// fire later.
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					playingPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
						playTrack(0);
				}
				else
					return;
				autoPlayPending = false;
			}
		}
	}

	// Runs CacheSyncTask once the cache service is connected and the list is known.
	private void startCacheSync()
	{
		// cacheTask is cleared only in onStop, so once a sync starts no other begins until the
		// activity is stopped and started again.
		if (audioCacheService != null && playlist != null && cacheTask == null)
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * A named file shared by every activity that opens it, unlike getPreferences, which is private
	 * to this activity; shuffle and repeat therefore follow the user across screens.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.example.dev.Canto.Juriti.Gemedeira.AudioActivity", Context.MODE_PRIVATE);
	}
		
	/**
	 * Reads the repeat mode from preferences, defaulting to OFF; the list and service fallbacks
	 * are used when no preferences object is available. valueOf throws if a stored name is not a
	 * RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, under its own key, defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list, redraws the indicator,
	 * stores it and shows the toast if one is given. commit writes synchronously, so the value is
	 * in place before the next getShuffleMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service's list shares its order with the activity's, the shuffle above
				// already covers it; shuffling again would scramble the order a second time.
				if (playlist == null || !servicePlaylist.sharesOrderWith(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Tints the shuffle icon with the theme colour when on; when off it also resets the drawable
	 * and uses the plainer toolbar icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to the activity's list directly, then
	 * to preferences under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * ONE_TRACK swaps in the single-repeat drawable; ALL_TRACKS and OFF share the plain drawable
	 * and differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Exactly one of play and pause is visible: pause appears only when playing and the service is
	 * on this list. For isPlaying true but another list playing, play stays visible and pause is
	 * hidden.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		int visibility;
		if (isPlaying && isPlayingCurrentPlaylist())
			visibility = View.GONE;
		else
			visibility = View.VISIBLE;
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(visibility);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visibility == View.GONE)
				visibility = View.VISIBLE;
			else
				visibility = View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * Central test used across the screen; it fails while either the service or the list is
	 * missing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Counts a file as present only while the cache service is bound, since cache paths come from
	 * that service.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	// Points the service at the new playlist, keeping the current track if it is in it.
	private void synchronizePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Runs the static state sync before the lists are compared.
				Playlist.syncState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing a different list is not touched at all, not even given the
					// new list.
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index no longer points at its current item, the item is
					// searched in the new list, first as an item and then by uri. If neither finds
					// it, -1 leaves the new list's own index untouched.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the player state so row drawing shows the right status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The base activity reports the toolbar colours; -1 means no colour was found, leaving the
	 * controls' background as it was while still applying the contrasting colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int contrastingColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(contrastingColor);
	}

	/**
	 * Before API 23 writing system settings is granted at install, so the check passes there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * Stores the request, then explains and opens the system write-settings screen for this
	 * package with request code 50; the return is handled in onActivityResult, and declining drops
	 * the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent permitIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permitIntent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(permitIntent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;							
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;							
				}
			});
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * One Toast is reused, so quickly repeated mode changes replace the text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getStreamType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The PLAYER_TYPE extra of 0 matches the type sent with play requests from this
			// screen.
			Intent intent = new Intent("com.example.dev.Canto.Juriti.Gemedeira.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter mediaFilter = new IntentFilter("com.example.dev.Canto.Juriti.Gemedeira.broadcast.STATE_CHANGED");
			mediaFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.broadcast.POSITION_CHANGED");
			mediaFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.broadcast.TRACK_CHANGED");
			mediaFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.broadcast.ERROR");
			mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, mediaFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		// Draws the controls from whatever the service state is, which may still be unbound at
		// this point.
		updateControls();
	}
				
	/**
	 * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
	 * every call because onStop clears it. When the service plays this list and is prepared, the
	 * bar's maximum is the track duration and the progress poll starts if it is playing.
	 */
	private void updateControls()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only when no title view was known
					// yet or "no track" is showing, so an error message set by a broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int seekPos = audioService.getCurrentPosition();
					String formattedTime;
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);

						formattedTime = TimeFormat.format(seekPos);
					}
					else
					{
						seekBar.setProgress(0);

						formattedTime = "0:00";
					}
					setTimeCurrent(formattedTime);
					int trackLen = audioService.getDuration();
					if (trackLen != -1)
						formattedTime = TimeFormat.format(trackLen);
					else
						formattedTime = "0:00";
					setTimeTotal(formattedTime);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// Dragging seeks only while the service plays this list, though the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setTimeCurrent(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not playing this list: the bar is disabled and everything is reset to 0:00 and
				// "no track".
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Needs the time label to exist; it is forced visible so a stop during the hidden half of a
	 * blink does not leave it hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Treated as a phone unless the telephony manager reports no phone type, so a missing service
	 * keeps ringtone options available.
	 */
	private boolean isCellularPhone()
	{
		boolean result = true;
		TelephonyManager phoneService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneService != null)
		{
			if (phoneService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		return result;
	}

	/**
	 * Keeps the share item only when the share menu is allowed and the refresh item only when a
	 * refresh is possible. A refresh that started before the menu existed gets its progress view
	 * started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuAllowed)
		{
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null)
			{
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null)
				{
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshStarted)
				updateRefreshMenu();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * With the menu item present its action view is expanded to show progress and the flag is
	 * cleared; otherwise the flag records that onCreateOptionsMenu should do it.
	 */
	private void updateRefreshMenu()
	{
		boolean shouldStart = false;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			shouldStart = false;
		}
		else
			shouldStart = true;
		refreshStarted = shouldStart;
	}

	/**
	 * Collapses the progress view if present and clears the pending flag either way.
	 */
	private void hideRefreshMenu()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshStarted = false;
	}

	/**
	 * Menu items not consumed here fall through to the base class, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Prefers the service's now-playing text and url when it is prepared, then the list's
			// current item, then a text naming the app.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildListeningText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				consumed = true;
				break;
			}
			// The scroll position is saved first, so the list returns to it when the expanded list
			// is shown.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				consumed = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
			default:
				break;
		}
		if (!consumed)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshStarted);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		activityPaused = false;
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when none is, plus the list's player
	 * state and current track, in this activity's own preferences. A list scrolled so row 12 is
	 * the first fully visible row stores listIndex 12, which refreshPlaylistAdapter scrolls back
	 * to.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Coming back from the stopped state, an expandable list is brought up to date according to
	 * the manager's last status: EXPANDED starts a fresh expand, SAVED reloads a saved file up to
	 * a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio209474_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Tears down what onStart set up, in order: save the list unless the manager is busy with it,
	 * cancel the cache sync, unbind both services, then unregister the receivers. Cached views are
	 * dropped so the next lookups find the current ones.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// A save while the manager is still loading or expanding could overwrite its result,
			// so it is skipped then.
			if (!Audio209474_PlaylistManager.isLoadingOrExpanding(this) && !Audio209474_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheTask != null)
		{
			// Cancelling and clearing the task lets the next startCacheSync run a new sync after
			// restart.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		// A bind that was requested but not yet connected is released too, otherwise the
		// connection would stay registered.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Blinking starts again once the service is connected on the next start.
		stopBlinking();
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager.action.SAVE", null, this, Audio209474_PlaylistManager.class);
		intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME", "Audio209474_playlist.json");
		Audio209474_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog cancels a running lookup and
	 * removes the dialog; closing the info dialog clears showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case GETTING_TRACK_INFO_DIALOG_ID:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return dialog;
			}
			case TRACK_INFO_DIALOG_ID:
			{
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return trackInfoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog every optional section
	 * (artist, album, year, stream, description) is shown only when its field is non-empty; for
	 * the progress dialog this is where the lookup starts, so a dialog reshown after a restart
	 * starts it again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the text is laid out;
							// scrolling now would be clamped to the old, shorter content.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			// Copied to a final local so the listeners below use this item even if the field
			// changes meanwhile.
			final AudioItem trackInfoAudioItem = gettingTrackInfoItem;
			if (trackInfoAudioItem != null)
			{
				if (trackInfoAudioItem.type.isLiveStream())
				{
					// A live stream whose last lookup failed is not fetched again; with
					// lastBadHtml equal to its uri, the dialog opens at once with empty stream
					// info.
					if (isNewHtml(trackInfoAudioItem.uri))
					{
						gettingTrackInfoItem = trackInfoAudioItem;
						LoaderTask.Listener listener = new LoaderTask.Listener()
						{
							@Override
							public void onLoaded(Object result)
							{
								// A success clears the failure marker, so the next failure is
								// recorded afresh.
								lastBadHtml = null;
								showTrackInfo(trackInfoAudioItem, (ShoutcastInfo)result);
							}

							@Override
							public void onFailed()
							{
								// Remembering the uri makes the next request for the same stream
								// skip the network.
								lastBadHtml = trackInfoAudioItem.uri;
								showTrackInfo(trackInfoAudioItem, ShoutcastInfo.empty());
							}
						};
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {trackInfoAudioItem.uri});
					}
					else
						showTrackInfo(trackInfoAudioItem, ShoutcastInfo.empty());
				}
				else
				{
					gettingTrackInfoItem = trackInfoAudioItem;
					final AudioItem audioItem = trackInfoAudioItem;
					// Both callbacks clear the task state immediately and post the dialog work to
					// the main handler, since they touch dialogs and the fields the dialog reads.
					LoaderTask.Listener listener = new LoaderTask.Listener()
					{
						@Override
						public void onLoaded(Object result)
						{
							final AudioItem tags = (AudioItem)result;
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										// A tag title wins; an empty or missing one falls back to
										// the playlist title.
										if (tags != null && tags.title != null && tags.title.length() > 0)
											trackInfoTitle = tags.title;
										else
											trackInfoTitle = audioItem.title;
										trackInfoAlbum = (tags != null ? tags.album : "");
										trackInfoArtist = (tags != null ? tags.artist : "");
										trackInfoYear = (tags != null ? tags.year : "");
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}

						@Override
						public void onFailed()
						{
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										resetTrackInfo();
										// A failed file lookup still opens the dialog, with a "no
										// info" note under the title and the description kept.
										trackInfoTitle = audioItem.title + "\n\n" + getString(R.string.track_has_no_info);
										trackInfoDescription = audioItem.description;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					};
					if (audioItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try
						{
							// Assets live under the list's folder when it has one, so with folder
							// "tracks" and uri "a.mp3" the opened path is "tracks/a.mp3".
							String audioFile = audioItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								audioFile = folder + "/" + audioFile;
							AssetFileDescriptor descriptor = getAssets().openFd(audioFile);
							task.execute(new AssetFileDescriptor[] {descriptor});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (mainHandler != null)
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										resetTrackInfo();
										trackInfoTitle = audioItem.title + "\n\n" + getString(R.string.track_has_no_info);
										lastBadHtml = audioItem.uri;
										trackInfoDescription = audioItem.description;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
						}
					}
					else
					{
						// Items that are neither live streams nor assets are read by uri with the
						// file metadata task.
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {trackInfoAudioItem.uri});
					}
				}
			}
			else if (mainHandler != null)
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						showingTrackInfo = false;
					}
				});
		}
	}

	/**
	 * True for a non-null url that differs from the last failed one; null counts as not new.
	 */
	private boolean isNewHtml(String pageUrl)
	{
		return (pageUrl != null && !pageUrl.equals(lastBadHtml));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
		if (itemShuffle != null)
		{
			SubMenu submenu = itemShuffle.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				switch (shuffleMode)
				{
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
					default:
						itemId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
		if (itemRepeat != null)
		{
			SubMenu submenu = itemRepeat.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the foreground colour to the controls and a derived icon colour to the mode
	 * indicators. With -1 the colour comes from the toolbar theme; if that theme attribute is
	 * missing, the previous themeColor is kept. toolbarIconColor falls back to themeColor when the
	 * theme gives no icon colour.
	 */
	private void applyThemeColor(int themeColor)
	{
		if (themeColor == -1)
		{
			int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				themeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, themeResId));
				this.themeColor = themeColor;
			}
		}
		else
			this.themeColor = themeColor;

		toolbarIconColor = this.themeColor;
		int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			toolbarIconColor = ThemeAttrs.getIconColor(ThemeAttrs.getThemedContext(this, themeResId), this.themeColor);

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.themeColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.themeColor);
		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.themeColor);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws, so callers must
	 * pass one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks external storage is mounted, the index is valid, the item is not a live stream, and
	 * for ringtones that the device is a phone; each failure shows a toast naming the sound type.
	 * Otherwise SetRingtoneService receives the item, the list's folder and the type, and does the
	 * work.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * statusText mirrors the shown title; it is saved for restarts and compared with the "no
	 * track" string elsewhere, so it has to be set even when the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeCurrent(String formattedTime)
	{
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(formattedTime);
	}

	private void setTimeTotal(String formattedTime)
	{
		if (timeTotalView == null)
			timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(formattedTime);
	}

	/**
	 * Selects the track in the list, then hands the list to the bound service and starts playback
	 * from the beginning. The same intent both starts the service and, when not yet bound, binds
	 * it; updateControls runs at once only when already bound.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		// The item is taken from the adapter, so a track index outside the adapter's list plays
		// nothing.
		if (adapter != null)
			audioItem = adapter.getItem(trackIndex);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeFromPosition(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.dev.Canto.Juriti.Gemedeira.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	// Reconciles the cache states of the playlist's tracks with the stored files and the player's state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute, since every step reads the activity's list and
		 * services.
		 */
		Audio209474 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageReadable = ExternalStorage.isReadable();
				boolean storageWritable = ExternalStorage.isWritable();
				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, the empty item stands in for the current one,
					// and the later isCurrent branch also requires playingPlaylist.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A track flagged downloaded whose file is missing, or whose
								// storage is unreadable, is marked unavailable.
								if (cacheItem.downloaded)
								{
									if (!(storageReadable && activity.cachedFileExists(cacheItem.filePath)))
									{
										activity.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReadable && activity.cachedFileExists(cacheItem.filePath))
										activity.audioCacheService.setAvailable(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are queued again when storage is writable, but
								// only for cacheable non-live items.
								if (storageWritable && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.enqueueCacheItem(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row of the playing list gets STREAMING or PLAYING while
							// playing, or PAUSED while paused; a stopped player leaves it
							// unchanged.
							if (playingPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// A file that is still there needs no change, so the row is
									// skipped and changed stays as it was.
									if (storageReadable && activity.cachedFileExists(cacheItem.filePath))
										continue;
									activity.audioCacheService.setAvailable(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReadable && activity.cachedFileExists(cacheItem.filePath))
										activity.audioCacheService.setAvailable(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
