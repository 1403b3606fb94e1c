/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file. onHandleIntent
 * picks the job from the intent action and reports the outcome through local broadcasts. Every
 * step records a PlaylistStatus through setStatus, which also writes it to SharedPreferences, so
 * the static readStatus and is… helpers can answer without a service instance. The static
 * currentPlaylist carries results between jobs: a load or expansion sets it, and a later expansion
 * or save reads it. Cancel intents are acted on in onStartCommand, which flags the loader and
 * builder that onHandleIntent may be using at that moment.
 */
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
 * As an IntentService it queues intents and handles them one at a time on a single worker thread,
 * so load, expand and save jobs never overlap within one instance.
 */
public class Audio209474_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names are built from getPrefix, so receivers must match these full
     * strings exactly.
     */
    public static final String ACTION_LOAD              = getPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL            = getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND            = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE              = getPrefix() + "action.SAVE";
    public static final String BROADCAST_ERROR          = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED=getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED=getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
                                                        getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
                                                        getPrefix() + "broadcast.PLAYLIST_SAVED";
    // extras use a prefix without "Audio209474."
    private static final String EXTRA_PLAYLIST_ID       = "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME          = "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS            = "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID      = "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
                                                        = "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
                                                        = "com.example.dev.Canto.Juriti.Gemedeira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Names the preferences file whose "STATUS" key is written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME              = "com.drarorix.jeff.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager";

    /**
     * Static, so it outlives each service instance; set on a successful load or expansion and by
     * setCurrentPlaylist, and read by expansion, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;    // playlist loaded or used by expansion

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; loader and builder point at the objects in use so a cancel can
     * reach them, and cancelled is never reset once set.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    public Audio209474_PlaylistManager() {
        super("Audio209474_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the stored status is untouched until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio209474_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent would default to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0 disables the age check
        return intent;
    }

        /**
         * Implement the action of this service to load the specified
         * playlist.  If maxAgeMillis is 0 or less, the age of the
         * loaded file is not checked.
         *
         * @return the loaded Playlist
         */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The result stays null unless the loader finishes unbuilt and the age check passes; the
        // caller tells the other cases apart through the status set here.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before load, so the age is measured from when this request started.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader reports done or cancelled, nothing is built and the status stays
                // at the LOADING set by onHandleIntent.
                if (!loader.isDone() && !loader.isCancelled()) {
                    // Example: start 10,000,000 and last loaded 9,000,000 give 1,000,000 ms, which
                    // passes a one-day limit of 86,400,000; a last-loaded time after the start
                    // gives a negative age, which fails unless the limit is 0 or less.
                    final long elapsedTimeMillis =
                            startTimeMillis - loader.timeLastLoadedMillis;
                    if (maxAgeMillis <= 0 ||
                            (elapsedTimeMillis >= 0 && elapsedTimeMillis <= maxAgeMillis)) {
                        // AudioService is told before this method returns; the LOADED broadcast is
                        // sent later by onHandleIntent.
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file yields a null playlist, so onHandleIntent sends NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored in SharedPreferences.
     *
     @return the stored PlaylistStatus, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Enum.valueOf throws IllegalArgumentException if the stored text matches no
        // PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static because the static field initializers above call it; the trailing dot lets names like
     * "action.LOAD" be appended directly.
     */
    static public String getPrefix() { return "com.example.dev.Canto.Juriti.Gemedeira.Audio209474.PlaylistManager."; }

    /**
     * Replaces the current playlist held by this class.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one wrapping the playlist; onDestroy leaves it
            // uncancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here means the error lines below run only for rejected input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries ERROR_SAVING, and the filename only when it is not null.
        broadcastError(filename, null);
            }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // commit writes synchronously, so readStatus in any component sees the new status as soon
        // as this method returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error, with the filename and
     * playlistId added when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before broadcasting an error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status rather than the field, so they work from other
        // components and after the service has stopped.
        return Audio209474_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio209474_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio209474_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast path can
        // rely on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so an in-progress save is not marked cancelled; a
        // loading or expanding loader or builder is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isExpanding())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null && (builder.isLoading() || builder.isExpanding())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work so isLoadingOrExpanding reports true while the file loads.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // These cancel checks come before the playlist check, so even a built playlist
                    // is reported as CANCELLED_LOADING and not published.
                    if (cancelled || (loader != null && loader.isDone()) ||
                                ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load leaves the
                            // previous playlist for later jobs.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {    // playlist not loaded
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader produced nothing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }

                } else {    // filename was null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                // end of ACTION_LOAD
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check so isExpanding reports true for the whole job.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveFlag = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel seen before building is reported here and skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source's id and name, and the lines below
                            // copy its sort order, repeat and shuffle modes and flags.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                final String[] filenames =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                builder.sortOrder = playlist.sortOrder;
                                builder.repeatMode = playlist.repeatMode;
                                builder.shuffleMode = playlist.shuffleMode;
                                builder.flags = playlist.flags;
                                // Tracks come only from the four resource arrays, passed to
                                // withResources in this order.
                                expandedPlaylist = builder.withResources(
                                            filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                        // The builder can be cancelled from onStartCommand while build() runs, so
                        // this check comes after building.
                        if ((builder != null && builder.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        } else if (expandedPlaylist != null) {
                            // AudioService is notified before currentPlaylist is replaced and the
                            // EXPANDED broadcast goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the current playlist makes a later ACTION_SAVE write
                                // the expanded version.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Saving runs in this same job after the broadcast, moving the status
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveFlag) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {    // a cancel seen before building was reported above
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                } else {    // null playlist
                    // No playlist has been loaded or set, so nothing can be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // end of ACTION_EXPAND
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load, expansion or setCurrentPlaylist left; a
                // null one ends as ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is acted on here, on the main thread, because a queued CANCEL would otherwise
            // wait behind the job it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling any loader or builder still working.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // takes the empty branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
