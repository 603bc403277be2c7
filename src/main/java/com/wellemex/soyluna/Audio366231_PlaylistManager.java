/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving it. Callers start it
 * with ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL intents and learn the outcome
 * through local broadcasts that carry the file name, the playlist id or the status. Each step
 * writes a PlaylistStatus both to a field and to shared preferences, so the static query methods
 * can read the latest status from any context. The loaded or expanded playlist is kept in a static
 * field that later expand and save intents work on. Cancel requests are handled on the main thread
 * in onStartCommand so they reach work already in progress.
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
 *  Servicio para cargar y expandir las listas.
 */
public class Audio366231_PlaylistManager extends IntentService {
	/**
	 * Intents use the ACTION_ and EXTRA_ names; results go out as local broadcasts with the
	 * _BROADCAST actions, each in the default category.
	 */
	public static final String ACTION_LOAD = "com.wellemex.soyluna.Audio366231.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.wellemex.soyluna.Audio366231.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME = "com.wellemex.soyluna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.wellemex.soyluna.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.wellemex.soyluna.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellemex.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellemex.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String ACTION_SAVE = "com.wellemex.soyluna.Audio366231.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.wellemex.soyluna.Audio366231.PlaylistManager.action.CANCEL";
	public static final String PREFS_NAME = "com.wellemex.soyluna.Audio366231.PlaylistManager";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Read by ACTION_LOAD. A missing extra means 24 hours (86,400,000 ms), and zero or less turns
	 * the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.wellemex.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.wellemex.soyluna.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.wellemex.soyluna.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Only read when the save file name is not empty. A null file name still reads it, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellemex.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key under PREFS_NAME that holds the PlaylistStatus name written by setStatus.
	 */
	public static final String STATUS_KEY = "STATUS";
	/**
	 * Last status set by this instance; volatile because onDestroy on the main thread reads it
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so every later load or expand intent handled
	 * by the same instance takes the cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander are kept so that onStartCommand and onDestroy can cancel them from
	 * the main thread; each load or save replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers; expand and save act on it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio366231_PlaylistManager() {
		super("Audio366231_PlaylistManager");
	}

	/**
	 * Builds an explicit ACTION_LOAD intent for this service. Max age is set to 0, so the loaded
	 * file is never rejected as stale, unlike an intent that leaves the extra out and gets the
	 * 24-hour default.
	 */
	static Intent createLoadIntent( final Context context,
			final String filename )
	{
		Intent result = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio366231_PlaylistManager.class );
		result.putExtra( EXTRA_FILENAME , filename );
		result.putExtra( EXTRA_MAX_AGE_MILLISECS,
				0L );
		return result;
	}

	/**
	 * Returns the read playlist only when the loader finished without being cancelled or failing
	 * and the age check passed; otherwise it returns null and leaves the outcome in status. A
	 * cancelled loader sets no status here, which leaves LOADING for onHandleIntent to turn into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist( final String filename,
			final long maxAgeMillisecs )
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader(  );
		if ( loader != null ) {
			try {
				long start = System.currentTimeMillis(  );
				loader.load( this , filename );
				if ( !loader.isCancelled (  ) && !loader.hasFailed (  ) ) {
					// Chequear si es demasiado viejo.
					long ageOfRemoteFileMillisecs = start - loader.timestamp;
					// Age is measured from the load start. Example: a max age of 86,400,000 and a
					// timestamp 90,000,000 ms before start give STALE; a timestamp after start
					// gives a negative age and is also STALE.
					if ( maxAgeMillisecs > 0 ) {
						if ( ageOfRemoteFileMillisecs < 0
								|| ageOfRemoteFileMillisecs > maxAgeMillisecs ) {
							setStatus( PlaylistStatus.STALE );
							result = null;
							return result;
						}
					}
					result = loader.read( this);
					setStatus( PlaylistStatus.FRESH );
					// The audio service is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded( result );
				}
				else if ( loader.hasFailed (  ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e ) {
				// Error Archivo no encontrado.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				// FileNotFoundException is an IOException, so its catch must stay before this one
				// to keep the NOT_FOUND status.
				e.printStackTrace(  );
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME,
				Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains( STATUS_KEY ) ) {
			result = PlaylistStatus.valueOf( prefs.getString(
					STATUS_KEY , PlaylistStatus.UNKNOWN.name (  ) ) );
		}
		return result;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist( final Playlist currentPlaylist )
	{
		Audio366231_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves p through a loader that wraps it and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty file name, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast carrying the file name.
	 */
	private void savePlaylist( final Playlist p,
			final String saveFilename )
	{
		if ( p != null && saveFilename != null
				&& !"".equals( saveFilename ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( p );
			if ( loader == null ) {
				return;
			}
			try {
				loader.save( this, saveFilename);
				setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent(  );
				intent.setAction( PLAYLIST_SAVED_BROADCAST );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME , saveFilename );
				broadcastManager.sendBroadcast( intent );
				return;
			}
			catch ( IOException e ) {
				e.printStackTrace(  );
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( saveFilename,
				null );
	}

	/**
	 * Persists the status with commit, which writes synchronously, so a readStatus call made right
	 * after this returns sees the new value.
	 */
	private void setStatus( PlaylistStatus value )
	{
		status = value;
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME,
				Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit(  );
			if ( ed != null ) {
				ed.putString( STATUS_KEY , status.name (  ) );
				ed.commit(  );
			}
		}
	}

	/**
	 * Sends ERROR_BROADCAST with the current status name, so callers must set the failure status
	 * first; null arguments are left out of the intent.
	 */
	private void broadcastError( final String filename,
			final String playlistId )
	{
		Intent intent = new Intent(  );
		intent.setAction( ERROR_BROADCAST );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS , status.name (  ) );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME , filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID ,
					playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, not the field, so they work from any component and reflect
	 * the last status written even after the service has stopped.
	 */
	static boolean isExpanding( final ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( final ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate(  );
		broadcastManager = LocalBroadcastManager.getInstance(
				this );
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress; a pending or running
		// expander is cancelled in either case.
		if ( status != PlaylistStatus.SAVING ) {
			if ( ( loader != null ) && ( loader.isLoading (  ) || loader.isSaving (  ) ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( ( expander != null )
				&& ( expander.isPending (  ) || expander.isRunning (  ) ) )
		{
			expander.cancel (  );
		}
		super.onDestroy(  );
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( intent != null ) {
			final String action = intent.getAction(  );
			// Cargar lista no expandida
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L );
				if ( filename != null && !"".equals( filename ) ) {
					Playlist loaded = loadPlaylist( filename,
							maxAgeMillisecs );
					// Cancellation is checked after loading and covers both the cancelled flag and
					// a cancel that onStartCommand applied to the loader during the load.
					if ( !cancelled
							&& ( ( loader == null ) || !loader.isCancelled (  ) )
							&& ( ( expander == null ) || !expander.isCancelled (  ) ) )
					{
						if ( loaded != null ) {
							if ( loaded != null ) {
								Intent loadedIntent = new Intent(  );
								loadedIntent.setAction( PLAYLIST_LOADED_BROADCAST );
								loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = loaded;
								loadedIntent.putExtra( EXTRA_FILENAME,
										filename );
								loadedIntent.putExtra( EXTRA_PLAYLIST_ID,
										loaded.id );
								broadcastManager.sendBroadcast( loadedIntent );
							}
						}
						else {
							// A null result without a cancel sends PLAYLIST_NOT_LOADED with the
							// status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent notLoadedIntent = new Intent(  );
							notLoadedIntent.setAction( Audio366231_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST );
							notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							notLoadedIntent.putExtra( Audio366231_PlaylistManager.EXTRA_STATUS,
									status.name (  ) );
							notLoadedIntent.putExtra( EXTRA_FILENAME,
									filename );
							broadcastManager.sendBroadcast( notLoadedIntent );
						}
					}
					else {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename,
								null );
					}
				}
				else {
					// A null or empty file name is reported as ERROR_LOADING without creating a
					// loader.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename,
							null );
				}
			}
			else
			// Expandir lista no esponjada
			if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				if ( currentPlaylist != null ) {
					// Taken before expanding so that later error broadcasts name the playlist that
					// was being expanded.
					String playlistId = currentPlaylist.id;
					Playlist p = null;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID,
							0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID,
							0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,
							0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,
							0 );
					String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
					// An empty file name turns saving off whatever the extra says.
					boolean shouldSave = "".equals( saveFilename ) ? false
							: intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
									false );
					if ( !cancelled ) {
						if ( currentPlaylist != null ) {
							Resources res = getResources(  );
							if ( res != null ) {
								// The expander starts from the current playlist's id, title and
								// metadata, then takes the four parallel arrays of track data.
								expander = new Playlist.PlaylistExpander( currentPlaylist.id,
										currentPlaylist.title );
								if ( expander != null ) {
									String[] files = res.getStringArray( filesResId );
									String[] titles = res.getStringArray( titlesResId );
									String[] descriptions = res.getStringArray( descriptionsResId );
									String[] trackTypes = res.getStringArray( trackTypesResId );
									expander.description = currentPlaylist.description;
									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.category = currentPlaylist.category;
									p = expander.setTracks( files,
											titles,
											descriptions,
											trackTypes ).build(  );
								}
							}
						}
					}
					else {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null,
								currentPlaylist.id );
						return;
					}
					// onStartCommand may cancel the expander while it builds, and that cancel wins
					// over a playlist that was built.
					if ( expander != null && expander.isCancelled (  ) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null,
								playlistId );
					}
					else {
						if ( p != null ) {
							setStatus( PlaylistStatus.EXPANDED );
							// The audio service gets the expanded playlist. currentPlaylist is
							// only replaced below.
							AudioService.onPlaylistExpanded( p );
							if ( p != null ) {
								Intent expandedIntent = new Intent(  );
								expandedIntent.setAction( PLAYLIST_EXPANDED_BROADCAST );
								expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist see the expanded list.
								currentPlaylist = p;
								expandedIntent.putExtra( EXTRA_PLAYLIST_ID,
										p.id );
								broadcastManager.sendBroadcast( expandedIntent );
							}
							if ( shouldSave ) {
								// Saving runs after the expanded broadcast, so its status replaces
								// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
								savePlaylist( p,
										saveFilename );
							}
						}
						else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null,
									playlistId );
						}
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries no id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null,
							null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				// Saves whatever currentPlaylist holds, which may come from a load, an expand or
				// setCurrentPlaylist.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist,
						intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// Noop
			}
		}
	}

	@Override
	public int onStartCommand( final Intent intent,
			final int flags,
			final int startId )
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel here
		// reaches a load or expand the worker is running now. The queued ACTION_CANCEL later
		// reaches onHandleIntent, which does nothing with it.
		if ( ( intent != null )
				&& ACTION_CANCEL.equals( intent.getAction (  ) ) )
		{
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel(  );
			}
			stopSelf(  );
		}
		return super.onStartCommand( intent ,
				flags ,
				startId );
	}
}
