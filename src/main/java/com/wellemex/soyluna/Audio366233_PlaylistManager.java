/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus in both a volatile field and a private SharedPreferences file, so other
 * components can poll progress through the static readStatus and is* helpers. A load reads a file
 * through PlaylistLoader, rejects it when older than the requested age and keeps it in a static
 * field; an expand rebuilds that static playlist from string-array resources through
 * PlaylistExpander and can save it afterwards; a save writes the static playlist back through a
 * loader. A cancel intent is caught in onStartCommand on the main thread, marks any running loader
 * or expander cancelled and stops the service.
 */
package com.wellemex.soyluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An <code>IntentService</code> subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio366233_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate, which the system runs before any intent reaches onHandleIntent, so
     * every broadcast below can rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;
    // In-memory copy of the current playlist.
    private static Playlist loadedPlaylist;
    // Used to load and save the playlist.
    private volatile Playlist.PlaylistLoader loader;
    // Used to expand a loaded playlist with the tracks from the resources.
    private volatile Playlist.PlaylistExpander expander;
    // Actions
    public static String getActionPrefix() {
        // A static method returning a literal, so the static final constants below can call it
        // safely while the class is being initialised.
        return "com.wellemex.soyluna.Audio366233.PlaylistManager.";
    }
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    /**
     * The error broadcast carries the current status in EXTRA_STATUS, so receivers can tell a
     * cancellation from a failure.
     */
    private static final String BROADCAST_ERROR =
            getActionPrefix()+ "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() +"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() +"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // Name of the preferences file holding the status
    private static final String PREFS_NAME =
            "com.wellemex.soyluna.Audio366233.PlaylistManager";
    // Parameters
    private static final String EXTRA_FILENAME =
            "com.wellemex.soyluna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.wellemex.soyluna.PlaylistManager.extra.PLAYLIST_ID";
    // Maximum age of a loaded playlist, in milliseconds:
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.wellemex.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name as a string; receivers need PlaylistStatus.valueOf to turn it
     * back into the enum.
     */
    private static final String EXTRA_STATUS =
            "com.wellemex.soyluna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            "com.wellemex.soyluna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.wellemex.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.wellemex.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // This save option defaults to false. Determines if the loaded playlist is saved after
    // the expansion process.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.wellemex.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.wellemex.soyluna.PlaylistManager.extra.FILES_RES_ID";
    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Cancelled
    private volatile boolean cancelled;

    public Audio366233_PlaylistManager() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("Audio366233_PlaylistManager");
    }

    // Creates an intent to load a playlist. A max age of 0 disables the staleness check.
    static Intent createLoadIntent(Context context, String fileName) {
        // onHandleIntent falls back to 24 hours when this extra is absent, so this intent always
        // overrides that default with 0.
        return new Intent(ACTION_LOAD, null, context,
                Audio366233_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Falls back to UNKNOWN when the service has never stored a status; a stored string that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, since an expand rebuilds the loaded playlist and may
        // go on to save it.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well, because an expand started with
        // EXTRA_SAVE_AFTER_EXPANDING ends with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still writing a save is left alone; only a pending or running load is
        // marked cancelled, by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes queued intents here one at a time on its worker thread, so the
        // load, expand and save branches never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the limit is 86,400,000 ms; a value of 0 or less turns the
                // age check in loadPlaylist off.
                long maxExpiryTimeMS =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
                Playlist playlist;
                // A null or empty file name fails at once with ERROR_LOADING and an error
                // broadcast that carries no file name.
                if (fileName != null && !"".equals(fileName))
                    playlist = loadPlaylist(fileName, maxExpiryTimeMS);
                else {
                    // Playlist not specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The cancelled flag is set in onStartCommand and is never cleared, so once a
                // cancel arrives every later load this instance handles is reported as cancelled.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    // Loading of playlist cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED)
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published in the static field before the broadcast
                            // is sent, so a receiver that calls getLoadedPlaylist already sees it.
                            Audio366233_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName)
                                    .putExtra(EXTRA_PLAYLIST_ID,
                                            playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {// playlist not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name())
                                .putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever the last load, expand or setLoadedPlaylist left in the static
                // field; when that field is null the request ends with ERROR_EXPANDING and an
                // error broadcast carrying no ids.
                Playlist playlistToExpand = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    // The id is captured before expansion, so error broadcasts can still name the
                    // playlist if building fails.
                    String playlistId = playlistToExpand.id;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    // Each resource id defaults to 0, which is never a valid resource, and
                    // getStringArray throws Resources.NotFoundException for it, so callers must
                    // supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveExpandedPlaylist = false;
                    // A missing file name is not the empty string, so the save flag is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion began skips resource loading
                    // entirely.
                    if (cancelled) {// Expansion of playlist cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the volatile field, so onDestroy and
                            // onStartCommand can cancel it while setTracks is running.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // A local copy keeps this build on one expander object even if the
                                // shared field is read from the main thread during the build.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = playlistToExpand.author;
                                currentExpander.genre = playlistToExpand.genre;
                                currentExpander.description = playlistToExpand.description;
                                currentExpander.imageUrl = playlistToExpand.imageUrl;
                                expandedPlaylist = currentExpander.setTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation during the build takes precedence over any result it produced.
                    if (expander != null && expander.isCancelled()) {// Expansion of playlist cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the static field is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED)
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers are told about
                        // the expansion before the status passes through SAVING to SAVED or
                        // ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist rather than anything carried in the intent;
                // savePlaylist reports ERROR_SAVING when that field is null.
                Playlist playlistToSave = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    /**
     * Returns a playlist only when the file loads without failure or cancellation and passes the
     * age check; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so the time spent reading the file
                // does not add to the measured age.
                long curTimeMS = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMS = curTimeMS - loader.timestamp;
                    // For example, with a limit of 86,400,000 ms and a file stamped 90,000,000 ms
                    // ago the playlist is STALE and is not read; a timestamp in the future gives a
                    // negative age and is also treated as stale.
                    if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader with a save loader while the status is SAVING is what
            // makes onDestroy leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED)
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field feeds the broadcasts, while the preference lets other components read the status
     * through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller must call setStatus before
        // broadcastError for the broadcast to carry the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent
                    .putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent
                    .putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Replaces the in-memory copy of the playlist.
    static void setLoadedPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives any one service instance and is shared by
        // every caller in the process.
        Audio366233_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets a cancel
        // reach work already in progress instead of waiting behind it.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander that is still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed to IntentService, which queues it for onHandleIntent
        // like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
