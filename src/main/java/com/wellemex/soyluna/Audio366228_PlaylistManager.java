/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step writes a status both to a volatile field and to SharedPreferences, so the static
 * readStatus helpers can report progress to other components. Results go out as local broadcasts,
 * and the static currentPlaylist connects the steps: LOAD fills it, EXPAND reads and replaces it,
 * and SAVE writes it. CANCEL is handled in onStartCommand on the main thread: it sets flags and
 * marks the active loader or expander, and the worker checks these after loading or building.
 */
package com.wellemex.soyluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366228_PlaylistManager
  extends IntentService
{
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistIo;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
   * successfully is accepted.
   */
  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.wellemex.soyluna.Audio366228.PlaylistManager.action.LOAD", null, context, Audio366228_PlaylistManager.class);

    intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", fileName);

    intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the read playlist, or null if the load was cancelled, failed, stale or missing; each
   * outcome sets its own status. The file is read only when it is fresh enough. Example: with
   * maxAgeMillis 1000 and a timestamp 1500 ms before the start time, age is 1500, so the status
   * becomes STALE and nothing is read. A timestamp in the future, which gives a negative age, also
   * counts as stale.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
    // while it runs.
    this.playlistIo = new Playlist.PlaylistLoader();
    if (this.playlistIo != null)
      try
      {
        // The time is taken before loading, so age is measured from when the request started.
        long time = System.currentTimeMillis();
        this.playlistIo.load(this, fileName);
        if ((this.playlistIo.isCancelled()) || (this.playlistIo.hasFailed()))
        {
          // A cancelled or failed load returns null. A failed one is marked ERROR_LOADING; a
          // cancelled one is reported by onHandleIntent.
          if (this.playlistIo.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        long age = time - this.playlistIo.timestamp;
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          playlist = this.playlistIo.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here, before onHandleIntent stores it as
          // currentPlaylist.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException ffe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  public Audio366228_PlaylistManager()
  {
    super("Audio366228_PlaylistManager");
  }

  /**
   * commit() writes synchronously, so readStatus from another component sees the new value once
   * this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.wellemex.soyluna.Audio366228.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    // Null playlists and null or empty filenames are rejected with ERROR_SAVING before any
    // writing.
    if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // While the status is SAVING, onDestroy leaves the loader alone instead of marking it
    // cancelled.
    setStatus(PlaylistStatus.SAVING);
    this.playlistIo = new Playlist.PlaylistLoader(playlistToSave);
    if (this.playlistIo != null)
      try
      {
        this.playlistIo.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedIntent);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
  }

  /**
   * The broadcast carries the current status name, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Filename and playlist id are added only when they are non-null.
    intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
    {
      intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN if nothing has been stored yet. A stored string that is not a PlaylistStatus
   * constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.wellemex.soyluna.Audio366228.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Action and broadcast names use this prefix; the extra keys use a different one without the
   * numbered segment.
   */
  public static String getActionPrefix()
  {
    return "com.wellemex.soyluna.Audio366228.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must be created here before any intent is
    // handled.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Marks an active loader cancelled unless a save is in progress, and cancels an expander that
    // is running or pending.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistIo != null) && ((this.playlistIo.isRunning()) || (this.playlistIo.isFinished())))
    {
      this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while the worker may still be busy. The cancelled flag and the
    // state changes made here are what the worker checks. The flag is never cleared afterwards, so
    // later LOAD or EXPAND intents handled by the same instance also report cancellation.
    if ((intent != null) && ("com.wellemex.soyluna.Audio366228.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistIo != null)
      {
        this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The superclass queues the intent for onHandleIntent, CANCEL intents included, where they do
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.wellemex.soyluna.Audio366228.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set first so that isLoadingOrExpanding reports true for the whole request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME");
        // This default applies only when the extra is absent; intents from buildLoadIntent always
        // carry 0.
        long maxAgeMillis = intent.getLongExtra("com.wellemex.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlistLoaded = loadPlaylist(filename, maxAgeMillis);
        // Cancellation counts here even when loadPlaylist returned a playlist. The expander check
        // can also see one left over from an earlier EXPAND.
        if ((this.cancelled) || ((this.playlistIo != null) && (this.playlistIo.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlistLoaded != null)
        {
          if (playlistLoaded != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before the broadcast so that receivers calling
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlistLoaded;
            loadedIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
      else if ("com.wellemex.soyluna.Audio366228.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs an existing playlist, normally the one set by a previous LOAD.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // All four array ids fall back to 0, which getStringArray cannot resolve, so callers
          // must supply each of them.
          int fileArrayRes = intent.getIntExtra("com.wellemex.soyluna.PlaylistManager.extra.FILES_RES_ID", 0);
          int titleArrayRes = intent.getIntExtra("com.wellemex.soyluna.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionArrayRes = intent.getIntExtra("com.wellemex.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypeArrayRes = intent.getIntExtra("com.wellemex.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME");
          // An empty filename turns off saving. A null filename still follows the extra, and
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.wellemex.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false);

          Playlist playlist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander is stored in a field so that CANCEL can reach it, and it takes the
              // source playlist's id, title and metadata.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = res.getStringArray(fileArrayRes);
                String[] titles = res.getStringArray(titleArrayRes);
                String[] descriptions = res.getStringArray(descriptionArrayRes);
                String[] trackTypes = res.getStringArray(trackTypeArrayRes);
                Playlist.PlaylistExpander builder = this.expander;
                builder.author = sourcePlaylist.author;
                builder.category = sourcePlaylist.category;
                builder.genre = sourcePlaylist.genre;
                builder.kind = sourcePlaylist.kind;
                playlist = builder.setTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked after building, so a cancel during build throws away the
          // result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            // Order matters: the status becomes EXPANDED, AudioService gets the new playlist,
            // currentPlaylist is replaced and broadcast, and only then comes the optional save.
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // Saving sets SAVING and then SAVED or ERROR_SAVING, so the stored status ends up
              // describing the save rather than the expansion.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // Without a current playlist there is nothing to expand, so the error carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.wellemex.soyluna.Audio366228.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.wellemex.soyluna.Audio366228.PlaylistManager.action.CANCEL".equals(action));
    }
  }
}
