package com.drarorix.jeff.Canto.Juriti.Gemedeira;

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

/**
 * onHandleIntent runs one intent at a time on a worker thread. CANCEL is handled in onStartCommand
 * on the main thread so it can reach the job already running. Status is mirrored to shared
 * preferences.
 */
public class Audio209473_PlaylistManager extends IntentService {

	/**
	 * Static and shared through getCurrentPlaylist and setCurrentPlaylist. It is written from the
	 * worker thread without a lock.
	 */
	private static Playlist currentPlaylist;
	/**
	 * volatile because these fields are written on the worker thread and read from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	

	public static String getActionPrefix() {
		return "com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.";
	}
	

	public Audio209473_PlaylistManager() {
		super("Audio209473_PlaylistManager");
	}


	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.action.LOAD", null,
				context, Audio209473_PlaylistManager.class);
		intent.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME", filename);
		// 0 turns the age check off, because only a positive max age is checked. Without this
		// extra the default is 86400000 ms, one day.
		intent.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Queued intents wait behind the running one, so the flags are set here, where the
			// current load or expand can see them. super still queues this intent, but no branch
			// in onHandleIntent matches it.
			if ("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onDestroy() {
		// A running save is left to finish. Reads or writes are cancelled only when status is not
		// SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isExpanding()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isLoading() || expander.isExpanding()))
			expander.cancel();
		super.onDestroy();
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	
	/**
	 * See {@link #getStatus(ContextWrapper)}
	 *
	 * @param context
	 * @return true if currently expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * See {@link #getStatus(ContextWrapper)}
	 *
	 * @param context
	 * @return true if currently loading or expanding a playlist, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * See {@link #getStatus(ContextWrapper)}
	 *
	 * @param context
	 * @return true if currently saving or expanding a playlist, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Reads PlaylistManager's status from a SharedPreference, so it can be checked
	 * from any Context whether or not the service is running.
	 *  
	 * @param context
	 * @return the last stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name no longer matches a
		// PlaylistStatus constant.
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// --------------------------------------------------------------------
			// ACTION_LOAD - load a playlist from some persistant storage, into memory
			// --------------------------------------------------------------------
			if ("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist p = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				// If the file exists and is still acceptable, load it up...
				} else {
					p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns. A cancelled load reports
					// CANCELLED_LOADING and leaves currentPlaylist unchanged, even if a playlist
					// came back.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p == null) {
							Intent intentToLoadPlaylist = new Intent();
							intentToLoadPlaylist.setAction("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentToLoadPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							// status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							// It stays LOADING when the loader reported an error without throwing.
							intentToLoadPlaylist.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.STATUS", status.name());
							intentToLoadPlaylist.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(intentToLoadPlaylist);
						} else {
							if (p != null) {
								// broadcast the playlist is loaded up and in memory now
								Intent intentToLoadPlaylist = new Intent();
								intentToLoadPlaylist.setAction("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentToLoadPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								intentToLoadPlaylist.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME", filename);
								intentToLoadPlaylist.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(intentToLoadPlaylist);
							}
						}
					}
				}
			}
			// --------------------------------------------------------------------
			// ACTION_SAVE - save a in-memory playlist back down to persistent storage
			// --------------------------------------------------------------------
			else if ("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			// --------------------------------------------------------------------
			// ACTION_EXPAND - expand a playlist with more info
			// --------------------------------------------------------------------
			else if ("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = (oldPlaylist != null ? oldPlaylist.id : null);
				// All four ids must be supplied. 0 is not a valid resource, so getStringArray
				// would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descResId = intent.getIntExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME");
				// Only an empty filename turns saving off. A null filename can still request a
				// save, which savePlaylist rejects with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false :
						intent.getBooleanExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				} else if (oldPlaylist != null) {
					Resources r = this.getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							// string arrays named by the resource ids passed in the intent
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descResId);
							String[] types = r.getStringArray(typesResId);
							// Carries track, position, shuffle and repeat over to the expanded
							// list.
							expander.currentTrack = oldPlaylist.currentTrack;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.currentPosition = oldPlaylist.currentPosition;
							expander.repeatMode = oldPlaylist.repeatMode;
							expandedPlaylist = expander.withResources(files, titles, descriptions, types)
									.build();
						}
					}
				}
				// see if we were cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				// worked successfully
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is swapped
					// for it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// broadcast the playlist is loaded up and in memory now
						Intent intentToExpandPlaylist = new Intent();
						intentToExpandPlaylist.setAction("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentToExpandPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intentToExpandPlaylist.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentToExpandPlaylist);
					}
					// The save runs after the EXPANDED broadcast, so status then moves on through
					// SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else if (!cancelled) {	// a cancel seen before expanding was reported above
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		Intent err = new Intent();
		err.setAction("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.broadcast.ERROR");
		err.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status as its reason, so callers set the status before
		// calling.
		err.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			err.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			err.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(err);
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				"com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously on this worker thread, so getStatus from any Context
				// sees the new value at once.
				e.commit();
			}
		}
	}


	/**
	 * Create a playlist file loader, and have it attempt to load the playlist
	 * stored in the given file.
	 *
	 * @param maxAgeMillis If > 0, this method will only return a playlist if the
	 * 			existing one is younger than this age.  Safe to pass in a negative
	 * 			value.
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each load replaces loader, so CANCEL and onDestroy act on the file now in use.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist p = null;
			PlaylistStatus loadErr = null;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isDone()) {
					long ageMillis = now - loader.timeLastLoadedMillis;
					// A negative age (timestamp in the future) counts as stale. With the one-day
					// default, a file 25 hours old is STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						loadErr = PlaylistStatus.STALE;
					} else {
						p = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				loadErr = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadErr = PlaylistStatus.ERROR_LOADING;
			}
			if (loadErr != null)
				setStatus(loadErr);
			return p;
		}
		return null;
	}


	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// loader now holds the writer, so the checks in onDestroy and CANCEL see this save.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intentToSavePlaylist = new Intent();
					intentToSavePlaylist.setAction("com.example.app.Canto.Juriti.Gemedeira.Audio209473.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentToSavePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					intentToSavePlaylist.putExtra("com.example.app.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intentToSavePlaylist);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
