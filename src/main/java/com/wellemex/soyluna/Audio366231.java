/*
 * Runs the screen that lists an audio playlist and drives playback through a bound AudioService,
 * with play, pause, seek, previous, next, shuffle and repeat controls. The playlist is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, requested from
 * Audio366231_PlaylistManager, which answers with local broadcasts. onStart binds the audio and
 * cache services and registers the three receivers, and onStop saves, unbinds and unregisters
 * them. The two ServiceConnections fill the audioService and cacheService fields, and most
 * handlers check those fields before acting, so nothing is sent to a service until its connection
 * has arrived. Commands reach the service as intents through startService, and its state comes
 * back as broadcasts that update the seek bar, title and buttons. Long-pressing a track opens
 * actions for track info, share, cache downloads, and setting it as a ringtone, notification or
 * alarm sound behind a chain of permission steps.
 */
package com.wellemex.soyluna;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Implements the adapter's click and context-menu callbacks itself, so the list rows, the control
 * buttons and the menus all report to this one instance and share its playlist and service fields.
 */
public class Audio366231 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
	/**
	 * Request codes 1 to 3 each stand for one sound type. They are passed to requestPermissions,
	 * kept in pendingRequestCode, and mapped back to a RingtoneManager type in
	 * requestRingtonePermission and onRequestPermissionsResult. 50 tags the system write-settings
	 * screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. onCreateTrackContextMenu puts the action in the group id and the
	 * track position in the item id, and onContextItemSelected switches on the group and reads the
	 * position back from the item id.
	 */
	private static final int ITEM_RINGTONE = 1;
	private static final int ITEM_NOTIFICATION_SOUND = 2;
	private static final int ITEM_ALARM_SOUND = 3;
	private static final int ITEM_SHARE = 4;

	/**
	 * These group ids share the switch in onContextItemSelected with the four above, so every
	 * value in both sets has to stay distinct.
	 */
	private static final int ITEM_TYPE_ITEM_INFO = 6;
	private static final int ITEM_TYPE_DOWNLOAD_AND_PLAY = 11;
	private static final int ITEM_TYPE_DOWNLOAD = 12;
	private static final int ITEM_TYPE_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_TYPE_PLAY = 14;
	private static final int ITEM_TYPE_PLAY_NOW = 15;
	private static final int ITEM_TYPE_PAUSE = 16;
	private static final int ITEM_TYPE_STOP = 17;
	private static final int ITEM_TYPE_RESET_POSITION = 18;
	private static final int ITEM_TYPE_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
	 * removeDialog(DIALOG_GETTING_TRACK_INFO) forces the progress dialog to be built again on its
	 * next show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys written in onSaveInstanceState and read back in onCreate; renaming one breaks restore
	 * of that value after recreation.
	 */
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SC_TITLE = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_BAD_URL = "LastBad7Html";
	private static final String BUNDLE_START_PROGRESS_IN_ON_CREATE_OPTIONS_MENU = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * -1 means not yet set. onCreate fills it once, and it is passed to
	 * ShareTextBuilder.getFallbackText when a share text would otherwise be empty.
	 */
	private int defaultPlayerId = -1;

	/**
	 * PREFS_NAME holds only the shuffle and repeat modes. The list index, player state and current
	 * track keys are stored in the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.wellemex.soyluna.AudioActivity";
	private static final String PREF_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The playlist file name is passed to every load, save and expand request, so all three work
	 * on the same stored playlist. The two cache names are given to the cache service when it
	 * connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio366231_playlist.json";
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_INDEX_FILENAME = "Audio366231_cache.dat";

	private static final String UI_EVENT_CATEGORY = "Audio";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed when loading the cached
	 * playlist.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;
	/**
	 * Starting value for accentColor and tintColor until applyThemeColors replaces them in
	 * onCreate.
	 */
	private static final int DEFAULT_COLOR = 0xDFFFFFFF;

	/**
	 * Extra keys put on intents sent to the audio and cache services; EXTRA_TRACK_INDEX carries
	 * the playlist position to play.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.wellemex.soyluna.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.wellemex.soyluna.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.wellemex.soyluna.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.wellemex.soyluna.extra.AUTOPLAY";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.wellemex.soyluna.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CACHE_DOWNLOAD = "com.wellemex.soyluna.AudioCache.action.DOWNLOAD";

	/**
	 * Actions the audio service broadcasts; onStart registers AudioServiceReceiver for all five
	 * through LocalBroadcastManager.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.wellemex.soyluna.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.wellemex.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.wellemex.soyluna.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.wellemex.soyluna.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.wellemex.soyluna.broadcast.ERROR";

	/**
	 * Replies from SetRingtoneService after setItemAsSound starts it, received by
	 * SetRingtoneReceiver.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.wellemex.soyluna.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.wellemex.soyluna.SetRingtoneService.ERROR";

	/**
	 * Replies from the playlist manager to load, save and expand requests, handled by
	 * PlaylistManagerReceiver.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.wellemex.soyluna.Audio366231.PlaylistManager.broadcast.ERROR";

	/**
	 * Carry a sound request across the permission dialog, the settings screen and the permission
	 * callback. -1 means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * The activity's current playlist. It is replaced by the service's own instance when
	 * onServiceConnected finds that they match, and by the manager's playlist when a load or
	 * expand broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * Item whose info the progress dialog is fetching. It is saved under
	 * BUNDLE_GETTING_TRACK_INFO, so a recreated activity can resume the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	private AudioCacheObserver cacheBinding;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = DEFAULT_COLOR;
	private int toolbarColor;
	private int tintColor = DEFAULT_COLOR;
	private int autoPlayTrack = -1;
	/**
	 * Contents of the track info dialog. showTrackInfo sets them, onPrepareDialog shows them, and
	 * the bundle keeps them across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean refreshSpinning; // Start showing the progress spinner in onCreateOptionsMenu()
	private  MenuItem refreshItem;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop for the cache service.
	 * onStart only binds again when it is false.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * serviceBound turns true only once the connection arrives, while serviceBindRequested turns
	 * true as soon as bindService is called. Together they stop onStart from binding twice and let
	 * onStop unbind a bind that has not connected yet.
	 */
	private boolean serviceBound; // = false
	private boolean serviceBindRequested; // = false
	private ServiceConnection audioConnection;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Switches for the entries offered in the track context menu and for the share action in the
	 * options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Whether the playlist comes from the playlist manager instead of directly from the arrays;
	 * this decides whether onStop saves it and onRestart checks for updates.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are available;
	 * onServiceConnected and refreshPlaylistAdapter consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configurationRetained;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Repeatedly runs the runnable built in the constructor while a track is paused. blinkVisible
	 * holds which way the next run switches the time view.
	 */
	private BlinkHelper blinker;
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread;
	 * showTrackInfo uses it to move dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Self-rescheduling seek bar refresher built in the constructor.
	 */
	private Runnable progressUpdater;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private int displayRotation = -1;
	/**
	 * The last text given to setTrackTitle, saved in the bundle. Several handlers compare it with
	 * the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	private View trackInfoView;

	/**
	 * Static and shared by all instances; isParentReachable uses it to test the current theme.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	private static boolean flagEnabled = true;

	/**
	 * Builds the blink runnable, both service connections and the progress refresher once per
	 * instance. They read and write this activity's fields directly, so they act only on the
	 * instance that created them.
	 */
	public Audio366231() {
		// Each run shows the time view if blinkVisible is true and hides it otherwise, then flips
		// the flag, so successive runs alternate shown and hidden.
		blinker = new BlinkHelper(new Runnable() {
			@Override
			public final void run() {
				// When paused, blink the time view
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		// On connect: take the service, refresh the controls, start blinking if paused on this
		// playlist, reconcile the playlists, handle any pending auto-play, then restore the mode
		// indicators.
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				// The binder is cast to ServiceBinder, and the service instance is read from its
				// serviceReference.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				refreshPlayerUi();

				// If paused and playing the current playlist, blink the time view
				if (audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

				// Playlist reconciliation runs only when both sides exist. A matching service list
				// is adopted. A different, non-empty service list is left alone, so whatever it
				// plays keeps playing. An empty or missing one receives the activity's list.
				if (playlist != null && audioService != null) {
					// Check if the service has content not shown in the adapter or vice verse
					Playlist servicePlaylist = audioService.getPlaylist();
					// After adoption the activity, the adapter and the service all hold the same
					// Playlist object, so index and state changes made by the service are seen
					// here directly.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// The service has a playlist loaded, check if it is the same as the adapter
						if (playlist.matches(servicePlaylist)) {
							// The service has the same playlist as the activity, restore it
							playlist = servicePlaylist;

							// Reset before the activity takes part in playback; the same pair of
							// calls precedes every hand-over of the playlist in this class.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service has no playlist loaded, set it to the activity's playlist
						audioService.setPlaylist(playlist);
						// The service had no list, so it receives the activity's playlist with the
						// same reset of start index and auto-play.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// An explicit track from the launch intent wins over a pending play of track
					// 0. Both markers are cleared, so a later reconnect does not start playback
					// again. Example: launched with AutoPlayTrack=3 → playTrack(3), then
					// autoPlayTrack=-1 and autoPlayPending=false.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}

				// Initialize shuffle and repeat indicators
				updateShuffleIndicator(getSavedShuffleMode());
				// Indicators follow the saved preferences rather than the service, so they match
				// what onPrepareOptionsMenu shows.
				updateRepeatIndicator(getSavedRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

		// On connect, the cache file is selected before its index is loaded, and only then is a
		// new CacheSyncTask started to reconcile cache entries with the playlist.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				cacheService.selectFile(CACHE_FILENAME);
				cacheService.loadCache(CACHE_INDEX_FILENAME);
				// A new task per connection. onStop cancels it and drops the reference, and the
				// task reads the activity through its activity field.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio366231.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// A lost cache connection drops the observer bound to it.
				cacheBinding = null;
			}
		};

		// Copies the service position into the seek bar and time label. It posts itself again
		// after 1000 ms only while the service reports playing, so the refresh stops on pause or
		// stop until refreshPlayerUi posts it again.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int pos = audioService.getPosition();
						// A position of -1 means the service has no position, so the label shows
						// 0:00.
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.format(pos));
						} else {
							seekBar.setProgress(pos);
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text in the form "title (album, artist, year)", leaving out empty parts and the
	 * parentheses when all three are empty, then wraps it in the listening_to string. Example:
	 * title T, no album, artist A, year Y → "T (A, Y)". An item without a title falls back to its
	 * uri.
	 */
	private String describeItem(AudioItem item) {
		// Create track title from the track info
		String trackTitle = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			String t = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean gotAlbum = (album != null) && (album.length() > 0);
			boolean gotArtist = (artist != null) && (artist.length() > 0);
			boolean gotYear = (year != null) && (year.length() > 0);
			// Parts are joined with ", " and the first part present opens the list, so album-only
			// gives "T (B)" and year-only gives "T (Y)".
			if (gotAlbum || gotArtist || gotYear) {
				trackTitle = t + " (";
				if (gotAlbum) {
					trackTitle += album;
					if (gotArtist) {
						trackTitle += ", " + artist;
					}

					if (gotYear) {
						trackTitle += ", " + year;
					}
				} else if (gotArtist) {
					trackTitle += artist;
					if (gotYear) {
						trackTitle += ", " + year;
					}
				} else { // got year
					trackTitle += year;
				}
				trackTitle += ")";
			} else {
				trackTitle = t;
			}

			// For items whose showsUrl returns true, the uri is appended after a space, so the
			// shared text carries the address.
			boolean isLive = item.showsUrl();
			if (isLive) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}

				trackTitle += item.uri;
			}
		} else if (item != null) {
			// Items with no title use their uri as the whole text. A null item, or one without a
			// uri, leaves an empty string for the format.
			String url = item.uri;
			if (url != null && url.length() > 0) {
				trackTitle = item.uri;
			}
		}
		// The wrap always happens, even for an empty title, so callers receive listening_to
		// applied to "".
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException, and the callers in this class pass only the three constants below.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * First step of setting a sound, once write-settings access is confirmed. It stores the
	 * request, then asks for WRITE_EXTERNAL_STORAGE, explaining first if the platform asks for a
	 * rationale. The answer arrives in onRequestPermissionsResult. If the permission is already
	 * held, it sets the sound at once and clears the pending pair.
	 */
	private void requestRingtonePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(Audio366231.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio366231.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The confirm dialog only explains the request; the system permission prompt
				// appears only after the positive button.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The "Yes" button was clicked, request the permission
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode rather than the
										// parameter, so the code that comes back is the one still
										// pending when the user answers.
										ActivityCompat.requestPermissions(Audio366231.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									// Declining or pressing outside clears the pending pair, so a
									// later permission callback cannot act on an old request.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// No rationale is needed, so the system prompt is shown directly with the caller's
				// request code.
				ActivityCompat.requestPermissions(Audio366231.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// The permission is already granted, so the request code is mapped to its sound type
			// and applied now instead of waiting for a callback.
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks run in order and each failure shows a long toast and stops: external storage mounted,
	 * playlist present, valid index with a non-null item, item not a live stream, and telephony
	 * present for ringtones. Only then is SetRingtoneService started, with the item, the playlist
	 * folder and the type.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		// Make sure the external storage state is mounted
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					// Live streams are refused for all three sound types, before the phone check.
					if (item.source.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds still
					// go ahead on devices without it.
					if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.wellemex.soyluna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.wellemex.soyluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.wellemex.soyluna.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylist(long maxAge) {
		// Load the cached playlist
		Intent intent = new Intent("com.wellemex.soyluna.Audio366231.PlaylistManager.action.LOAD", null,
				this, Audio366231_PlaylistManager.class);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded case
		// makes PlaylistManagerReceiver expand the playlist instead.
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Package-private entry point that takes the fetched info for an item. The pending fetch
	 * markers are cleared at once, and the dialog work is posted to the main thread.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog before the info dialog opens. removeDialog also
					// discards it, so the next request builds a fresh one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Stays empty when no stream info exists, and onPrepareDialog then hides the
					// stream section.
					String shoutcastTitle = "";
					// The empty marker is compared by identity, so only the ShoutcastInfo.empty()
					// instance itself counts as no info.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						// Build the stream status text, one value per line
						String shoutcastLineSeparator = System.getProperty("line.separator");
						// With a stream title S, the heading becomes item title, two line
						// separators, then S; without one it is the item title alone.
						trackInfoTitle = (info.getStreamTitle().length() > 0) ? item.title + shoutcastLineSeparator + shoutcastLineSeparator + info.getStreamTitle() : item.title;
						shoutcastTitle += getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastTitle += shoutcastLineSeparator;
						shoutcastTitle += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastTitle += shoutcastLineSeparator;
						shoutcastTitle += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastTitle += shoutcastLineSeparator;
						shoutcastTitle += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastTitle += shoutcastLineSeparator;
						shoutcastTitle += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					// Artist, album and year are blanked here, so onPrepareDialog hides those
					// sections for info shown through this method.
					trackInfoShoutcast = shoutcastTitle;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog, because onPrepareDialog returns
					// early without filling the view when it is false.
					showDialog(DIALOG_TRACK_INFO);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String promptMessage,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by its which argument; the
		// cancel listener covers back-press and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(promptMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * SEQUENTIAL and unknown modes reset the standard icon in tint color. SHUFFLE keeps the
	 * current drawable and colors it with the accent, marking the mode as on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the repeat icon in tint color, ONE_TRACK the repeat-one icon in accent, and
	 * ALL_TRACKS the repeat icon in accent. The last setColorFilter after the switch decides the
	 * final color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it when turned on, then to the
	 * service's playlist, then updates the indicator, saves the mode name and shows the optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when hasSameOrder says it differs from the
			// activity's list, or when the activity has no list, so a list already shuffled above
			// is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, and getSavedShuffleMode turns it back with valueOf, so
				// renaming a constant invalidates saved values. commit writes synchronously.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to the playlist field directly, and
	 * is then saved under its enum name for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True for any non-null url other than lastFailedUrl. onPrepareDialog skips the stream lookup
	 * when this is false and shows the dialog with no stream info.
	 */
	private boolean isNewFailedUrl(String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}

	/**
	 * Saved and restored under BUNDLE_BAD_URL, so it survives recreation.
	 */
	volatile String lastFailedUrl;

	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks the file at
	 * the path the cache service gives for that name.
	 */
	private boolean hasCachedFile(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Write-settings access needs a runtime check only on API 23 and later; older releases report
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending request, then offers the system screen where the user can allow this app
	 * to change settings. onActivityResult with REQUEST_WRITE_SETTINGS continues from the stored
	 * pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The "Yes" button was clicked, show the settings screen to see
							// if the user granted the permission
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings entry for this application
								// rather than a general list.
								intent.setData(Uri.parse("package:com.wellemex.soyluna"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's current
	 * track and player state. If the service is playing a list that is not the activity's previous
	 * one and does not match the new one, it returns and leaves the service untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginUpdate();
				// When the service already holds the activity's previous list, the index search is
				// skipped and only the player state is carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Keep the track that the service is currently on
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only if it still points at the item being
					// played. Otherwise the item is looked up in the new list, first by identity
					// and then by uri. Example: index -1 and the current uri found at position 2
					// of the new list → setCurrentIndex(2).
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list, such as -1 when the item was not
					// found, leaves the new list's current index as built.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// The service receives the new list even when it had none before, as long as it is
			// connected.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it;
	 * empty or null text is ignored.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
		// ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Determine which playlist item was long-clicked
		if ((playlist == null) || (!playlist.isValidIndex(position))) {
			return;
		}

		// The info entry is added only when the row has an item; without one the header falls back
		// to a generic title.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ITEM_TYPE_ITEM_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with telephony, matching the check in
		// setItemAsSound.
		if (showRingtoneOption) {
			if (isPhoneCapable()) {
				menu.add(ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (showNotificationOption) {
			menu.add(ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist to the index, reads that item from the adapter, and, only with a
	 * connected service, gives the service the activity's playlist and sends its play action with
	 * the index. Without a service only the playlist's current index changes.
	 */
	private void playTrack(int index) {
		TrackListAdapter adapter;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem) adapter.getItem(index) : null;

		if (item != null) {
			Intent intent;
			if (audioService != null) {
				// Set the service's playlist to the activity's playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Create the intent to start playback
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service is told which track to play through EXTRA_TRACK_INDEX, a position in
				// the playlist just handed to it.
				intent.putExtra(EXTRA_TRACK_INDEX, index);

				// Start the track
				startService(intent);

				// Clear the title cache
				titleView = null;

				// The bind uses the play intent itself. serviceBindRequested is set first, so
				// onStop unbinds even if the connection never arrives.
				if (!serviceBound) {
					// Bind to the service so we will get messages from it
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Service is bound, make sure UI is up-to-date
					refreshPlayerUi();
				}
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is updated before the view lookup, so the text is still saved for recreation when
	 * the view is not found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to build the playlist from the track resource arrays and save it
	 * afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, either of
	 * which stops the refresh spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.wellemex.soyluna.Audio366231.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio366231_PlaylistManager.class);

		// Create the playlist builder
		Playlist.Builder builder = new Playlist.Builder(this);
		// Same path and options as the directly built playlist in onCreate, so both ways produce
		// playlists for the same owner and saved modes.
		builder.path = "Audio366231/playlist_832988_702461_366231";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Hand the playlist to the playlist manager
		Audio366231_PlaylistManager.setCurrentPlaylist(builder.build());

		// Load the track files from the string array resource
		intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366231_track_files);
		// Titles, descriptions and track types travel as resource ids with the file list; the
		// manager reads the arrays itself.
		intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366231_track_titles);
		intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366231_track_descriptions);
		intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366231_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Display the progress spinner in the action bar
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
	 * saved list position, and then handles any pending auto-play if the service is connected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio366231));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the starting position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// PREF_INDEX is the first fully visible row stored by savePlaybackState; 0 is used when
		// nothing was saved.
		if (settings != null) {
			int index = settings.getInt(PREF_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Without a connected service nothing is played here, and autoPlayTrack and
		// autoPlayPending stay set for onServiceConnected.
		if (playlist != null) {
			// Without a connected service nothing is played here; autoPlayTrack and autoPlayPending
			// are kept for onServiceConnected.
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					// Parsed as isStopped() || (isPaused() && !playingPlaylist). It plays when the
					// service is stopped, or paused on another list; it does nothing while playing
					// or paused on this list. The markers are cleared either way.
					if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
						playTrack(0);
					}
				} else {
					// Returning here leaves autoPlayPending unchanged because there was nothing to
					// act on.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the saved name with OFF as default and converts it with valueOf. A stored name that is
	 * not a constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(mode);
		}

		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedMode = audioService.getRepeatMode();
			} else {
				savedMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedMode;
	}

	/**
	 * Same as getSavedRepeatMode but for shuffle, defaulting to SEQUENTIAL and stored under
	 * PREF_PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(mode);
		}

		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedMode = audioService.getShuffleMode();
			} else {
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state name and current index, into the activity's own preferences file
	 * that refreshPlaylistAdapter reads.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// Check if there is a visible item in the list
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		// Save the list scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(PREF_INDEX, index);
				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is connected and its playlist matches the activity's. Controls
	 * and broadcasts use it to decide whether the service is playing what this screen shows.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.matches(audioService.getPlaylist());
		} else {
			return false;
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
	 * PHONE_TYPE_NONE counts.
	 */
	private boolean isPhoneCapable() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			result = (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * The spinner replaces the refresh item's action view. If the menu has not been created yet,
	 * refreshSpinning records the request, and onCreateOptionsMenu starts the spinner once the
	 * item exists.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears both the action view and the deferred request, so a later menu creation does not
	 * start the spinner again.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * Looks up the seek bar again on every call, because onStop clears it. With the service on
	 * this playlist it enables seeking and shows duration, position, title and play state.
	 * Otherwise it resets everything to 0:00 and no_track and redraws the list.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current one only when there is no cached
					// title view, no status text, or the no_track text, so a message such as an
					// error set by the receiver is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}

					// Restarts the once-a-second progress refresher, which stops posting itself
					// when playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the refresher's own setProgress calls report
						// fromUser false, so they do not send seeks back to the service.
						if (fromUser) { // The user pressed the thumb and moved it
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								(Audio366231.this).setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Passing isPlaying lets updatePlayButtons choose between the play and pause
				// buttons.
				updatePlayButtons(audioService.isPlaying());
			} else {
				// Service missing or on another list: the bar is disabled, so the user cannot seek
				// a track this screen does not own.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Redraws the rows so per-track play indicators drop their state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent, so
	 * the manager saves this instance; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.wellemex.soyluna.Audio366231.PlaylistManager.action.SAVE", null,
				this, Audio366231_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio366231_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and forces the time view visible, since blinking may have left it hidden.
	 */
	private void stopTitleBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();

			// Make sure it isn't blinked off
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Analytics and toolbar hooks for AndromoActivity: fixed title and category, no custom window
	 * color, not a detail screen, and a toolbar always enabled.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366231_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return UI_EVENT_CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent screen is offered only when the current theme checks as "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The settings screen result is judged by canWriteSettings rather than resultCode. With access
	 * granted and a request pending, the chain continues to the storage permission step; otherwise
	 * the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestRingtonePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service only when it is
	 * connected; previous and next fall back to moving the activity's own list; shuffle toggles
	 * and repeat cycles.
	 */
	@Override
	public void onClick(View v) {
		TrackListAdapter adapter;

		if (v == null) {
			return;
		}

		int id = v.getId();
		// Play hands the activity's playlist to the service and starts at the playlist's current
		// index, or 0 without a playlist. Unlike playTrack, it does not call setAutoPlay(false).
		if (id == R.id.play) {
			if (audioService != null) {
				// Set the service's playlist to the activity's playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Create the intent to start playback
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra(EXTRA_TRACK_INDEX, pos);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);

				// Start the track
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist is true only with a connected service, so audioService is
			// set on this branch. The service moves the track itself and reports back by
			// broadcast.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getRewindAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				// Without the service on this list, only the activity's current index moves and
				// the rows are redrawn; nothing starts playing.
				playlist.playPrevious();
				adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getSkipAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode rather than the
			// playlist field.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Update the repeat mode
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for the new mode each
			// time.
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the track position set in onCreateTrackContextMenu, and the group id picks
	 * the action. -1 and unknown groups go to the superclass; every handled group returns true
	 * even when it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Info only records the item and shows the progress dialog; onPrepareDialog then
			// starts the fetch that ends in showTrackInfo.
			case ITEM_TYPE_ITEM_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Each sound type goes through write-settings access first, when it is missing, then
			// the storage permission, and finally setItemAsSound, all carrying the same request
			// code and position.
			case ITEM_RINGTONE:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION,
								position);
					}
				}
				break;

			case ITEM_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION,
								position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION,
								position);
					}
				}
				break;

			case ITEM_ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM,
								position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM,
								position);
					}
				}
				break;

			// Shares a describeItem text through ACTION_SEND. An empty text is replaced by a
			// fallback phrase, and a missing playlist or item shows a toast instead.
			case ITEM_SHARE:
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ShareTextBuilder.getFallbackText(
										this, defaultPlayerId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only cacheable, non-stream items are accepted. A PendingIntent that plays this
			// position of this playlist is handed to the cache service to fire after download. It
			// carries a second PendingIntent that reloads the playlist file.
			case ITEM_TYPE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
						// The platform treats PendingIntents with the same action, component, data
						// and request code as one and, with flags 0, keeps the first one's extras,
						// so the play and load intents take their codes from separate
						// RequestCodeGenerator.next calls.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Intent that plays the track once it has been downloaded
						Intent playIntent = new Intent("com.wellemex.soyluna.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, position);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_MANAGER_PREFIX",
								Audio366231_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.wellemex.soyluna.extra.TITLE", title);
						}
						Intent loadIntent = Audio366231_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent carrying the uri, the auto-play flag
							// and the play PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra("com.wellemex.soyluna.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues a download without playback, using the same cacheable, non-stream check and
			// the same choice between a direct call and an intent.
			case ITEM_TYPE_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.source.isStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri);
							} else {
								Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one this action does nothing.
			case ITEM_TYPE_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case ITEM_TYPE_PLAY:
			case ITEM_TYPE_PLAY_NOW:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service is on this playlist and the chosen row is
			// its current track; for any other row they do nothing.
			case ITEM_TYPE_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case ITEM_TYPE_STOP:
				if (audioService != null) {
					if (playlist != null) {
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			// For the track being played, the service seeks to 0 and its stored progress is reset.
			// For other rows only the cache service's stored progress is reset. The list is
			// redrawn only when one of these ran.
			case ITEM_TYPE_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					if (playingPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUrl(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy through a bound cache service, or with a DELETE intent when
			// it is not bound.
			case ITEM_TYPE_DELETE_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.wellemex.soyluna.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls are inflated and wired before the list is built, saved state is
	 * restored before the playlist source is chosen, and theme colors are applied last, once all
	 * the views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio366231_activity_title);

		// The controls layout is inflated into the stub, and the stub is hidden if inflation
		// returns no view.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		View view = findViewById(R.id.prev);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.next);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultPlayerId == -1) {
			defaultPlayerId = ShareTextBuilder.getAccentColor(this);
		}

		// Check if the activity is being recreated
		boolean gettingTrackInfo = false;
		// Restores the info dialog, pending fetch, status text, refresh flags and expandable flag
		// saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastFailedUrl = savedInstanceState.getString(BUNDLE_BAD_URL);
			// A saved pending item marks a fetch cut off by recreation, and gettingTrackInfo then
			// forces a maximum age of 0 for the playlist load below.
			pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SC_TITLE);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_IN_ON_CREATE_OPTIONS_MENU);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// "AutoPlayTrack" names a track to start once the service connects; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, this activity starts the work. When it is already loading or
		// expanding, the running request will answer through PlaylistManagerReceiver, so only the
		// flags and spinner are restored.
		if (!Audio366231_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio366231_track_types,
					R.array.Audio366231_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the cached playlist
				long maxAge =
						(showingTrackInfo || gettingTrackInfo)?
						0 : ONE_DAY_IN_MILLISECONDS;
				// Maximum age is 0 while track info is shown or pending, and
				// ONE_DAY_IN_MILLISECONDS (86,400,000) otherwise.
				loadPlaylist(maxAge);
			} else {
				// Create the playlist builder
				Playlist.Builder builder = new Playlist.Builder(this);
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays with the saved modes, and shown at once.
				builder.path = "Audio366231/playlist_832988_702461_366231";
				builder = builder.addTracks(this,
						R.array.Audio366231_track_files,
						R.array.Audio366231_track_titles,
						R.array.Audio366231_track_descriptions,
						R.array.Audio366231_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed here. After recreation it was
			// already restored from the bundle, together with needRefreshAction.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio366231_track_types,
						R.array.Audio366231_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio366231_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take colors from the toolbar theme instead of a given title
		// color.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. Both ways of closing it clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				{
					trackInfoView = LayoutInflater.from(this).inflate(
							R.layout.audio_track_info, null);

					return new android.support.v7.app.AlertDialog
							.Builder(this)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
				}

			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate progress shown while the info fetch runs. Cancelling it cancels
				// the task and removes the dialog, so the next request builds and prepares it
				// again.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Shows the share action when enabled. It keeps the refresh item only for expandable
	 * playlists, storing it for the spinner and starting any spinner requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Mode items update the saved modes. The shuffle cases leave result false, so the superclass
	 * still sees them. Refresh saves the list position and asks for a new expansion. Share
	 * describes what is playing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.share:
				{
					String trackTitle = "";
					// With a track in the service, the share text comes from the service title. A
					// title equal to no_track is treated as none, and showsUrl items add their uri
					// after a space.
					if ((audioService != null) && (audioService.hasTrack())) {
						trackTitle = audioService.getTrackTitle();
						if ((trackTitle != null) &&
								(trackTitle.length() > 0) &&
								(!trackTitle.equals(getString(R.string.no_track)))) {
							trackTitle = getString(R.string.listening_to, trackTitle);
						} else {
							trackTitle = "";
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if ((currentItem != null) && (currentItem.showsUrl())) {
							if (trackTitle.length() > 0) {
								trackTitle += " ";
							}
							trackTitle += currentItem.uri;
						}
					} else {
						// Without a service track, the activity's current item is described,
						// provided the playlist has a current index.
						if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
							AudioItem currentItem = playlist.getCurrentItem();
							trackTitle = describeItem(currentItem);
						}
					}

					if (trackTitle.length() == 0) {
						trackTitle = getString(R.string.listening_to,
								ShareTextBuilder.getFallbackText(this, defaultPlayerId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					startActivity(intent);
					result = true;
				}
				break;
		}

		// Items handled above return true without calling the superclass; others return whatever
		// the superclass reports.
		if (!result) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and player state are saved on every pause, so refreshPlaylistAdapter
		// can scroll back after recreation.
		savePlaybackState();

		configurationRetained = false;
	}

	/**
	 * Fills the info dialog from the track info fields, or starts the background fetch for the
	 * progress dialog. Each fetch ends in showTrackInfo or in a posted runnable on the main
	 * thread.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		String title;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// showDialog can also restore this dialog after recreation; it is filled only
				// while showingTrackInfo is set.
				if (!showingTrackInfo) {
					return;
				}

				if (trackInfoView != null) {
					// Title
					TextView titleView = trackInfoView.findViewById(
							R.id.title_text);
					if (titleView != null) {
						// An empty title is replaced by the track_has_no_title text, so the
						// heading is never blank.
						title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View titleLine = trackInfoView.findViewById(R.id.artist_line);
					TextView details = trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream and description each follow the same rule:
					// non-empty text shows its heading, divider line and text, and empty or null
					// text hides all three.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (details != null) {
							details.setText(trackInfoArtist);
							details.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (details != null) {
							details.setVisibility(View.GONE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					titleLine = trackInfoView.findViewById(R.id.album_line);
					details = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (details != null) {
							details.setText(trackInfoAlbum);
							details.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (details != null) {
							details.setVisibility(View.GONE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					titleLine = trackInfoView.findViewById(R.id.year_line);
					details = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (details != null) {
							details.setText(trackInfoYear);
							details.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (details != null) {
							details.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
					details = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (details != null) {
							details.setText(trackInfoShoutcast);
							details.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (details != null) {
							details.setVisibility(View.GONE);
						}
					}

					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					titleLine = trackInfoView.findViewById(R.id.description_line);
					details = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (details != null) {
							details.setText(trackInfoDescription);
							details.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(
									R.id.scrollview);
							// The saved scroll offset is applied after posting, once the
							// description has been laid out, so scrollTo has content to scroll.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (details != null) {
							details.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					// Streams use the shoutcast lookup, asset files the asset loader, and other
					// files the remote loader. The running task is kept in pendingTask, so
					// cancelling the dialog or onDestroy can stop it.
					final AudioItem infoItem = pendingItem;
					if ((infoItem != null) && (infoItem.source.isStream())) {
						// Stream
						if (isNewFailedUrl(infoItem.uri)) {
							// Callbacks for every path receive this activity and the item, and the
							// matching listener reports the result.
							pendingItem = infoItem;

							// Callback
							Audio366231_ShoutcastInfoListener callback = new Audio366231_ShoutcastInfoListener(this, infoItem);

							// Create ShoutcastInfoTask and execute it
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							pendingTask = task;
							task.execute(new String[] { infoItem.uri });
						} else {
							// The stream's url equals lastFailedUrl, so the lookup is skipped and
							// the dialog opens with no stream section.
							showTrackInfo(infoItem, ShoutcastInfo.empty());
						}
					} else if (infoItem != null) {
						// Normal file
						pendingItem = infoItem;

						Audio366231_TrackInfoListener callback = new Audio366231_TrackInfoListener(this, infoItem);

						// Asset items are opened from the app's assets with a file descriptor
						// handed to AssetTrackInfoLoader.
						if (infoItem.isAsset()) {
							AssetTrackInfoLoader task = new AssetTrackInfoLoader(callback);
							pendingTask = task;
							try {
								String path = infoItem.uri;
								String folder = playlist.folder;
								// Prefixes the playlist folder when it is non-empty. Example:
								// folder "f" and uri "a.mp3" → "f/a.mp3"; a null or empty folder
								// keeps the uri as is.
								if ((folder != null) && (!("".equals(folder)))) {
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								// Opening the asset failed, so the pending markers are cleared and
								// the failure runnable is posted instead of running a task.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio366231_AssetInfoFailedRunnable(this, infoItem));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingTask = task;
							task.execute(new String[] { infoItem.uri });
						}
					} else {
						// No pending item, as after a cancel, so only a reset runnable is posted.
						if (handler != null) {
							handler.post(new Audio366231_ResetTrackInfoRunnable(this));
						}
					}
				}
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the saved modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the sound type for the request code to pendingItemIndex, stored before the prompt.
	 * An empty or denied result does nothing, and every path then clears the pending pair.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
												 String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
				// grantResults can be empty when the request is interrupted, so its length is
				// tested before reading the first entry.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, an expandable playlist asks the manager's stored status:
		// EXPANDED starts a new expansion, and SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			// Check for updates
			AdsHelper.onRestart();
			PlaylistStatus status = Audio366231_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_IN_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending fetch item is written only when present; onCreate treats its presence as an
		// interrupted fetch.
		if (pendingItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(BUNDLE_BAD_URL, lastFailedUrl);

		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog and also kept in trackInfoScrollY. When
		// the dialog is not showing, no offset is saved and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, scrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SC_TITLE, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS_IN_ON_CREATE_OPTIONS_MENU, refreshSpinning);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service with a START intent only when no bind is active or pending. Its
		// connection then restores the playlist and the controls.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.wellemex.soyluna.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.wellemex.soyluna.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and set back to null in onStop, so start and
		// stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls at once; until the service connects this shows the reset state.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache sync, unbinds both services, unregisters the receivers, and drops cached views so the
	 * next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist on disk if we are using a dynamic playlist and the manager is not
		// already saving or expanding it
		if (playlistExpandable &&
				(!Audio366231_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBindRequested covers a bind that never connected, which still has to be unbound.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views looked up lazily are forgotten, so refreshPlayerUi and setTrackTitle find them
		// again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A background color of -1 leaves the controls' background unchanged. The title color goes to
	 * applyThemeColors, which treats -1 as a request to use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	/**
	 * The accent comes from the given title color, or from the toolbar theme's primary color when
	 * -1 is passed. The tint is derived from the accent through the same theme. Buttons and time
	 * labels take the accent, and the shuffle and repeat indicators take the tint.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, themeId));
			}
		} else {
			accentColor = titleColor;
		}

		// The tint starts equal to the accent and changes only when the theme attribute resolves
		// to a style.
		tintColor = accentColor;
		int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getTintedColor(ThemeUtils.resolveStyle(this, themeId), accentColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}

		title = findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(accentColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start in tint color here; the update methods switch them to the accent
		// when a mode is on.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		title = findViewById(R.id.time_total);
		if (title != null) {
			title.setTextColor(accentColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The content view is set through AndromoActivity's hook, so the layout exists before onCreate
	 * looks up views.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives playlist manager replies. Loaded and expanded lists replace the activity's
	 * playlist, keep the saved modes, and are synced to the service and the adapter. A not-loaded
	 * reply starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isLoaded = BROADCAST_PLAYLIST_LOADED.equals(action);
			if (isLoaded || BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Computed before playlist is replaced below, so it compares the service's list
				// with the previous playlist. It is true when the service had no list or was
				// playing the old one.
				boolean playlistUpdated = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The new list comes from the manager's static holder, the same one that
				// savePlaylist and expandPlaylist fill.
				Playlist newPlaylist = Audio366231_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The saved modes are applied before syncing, so the service receives the list
					// with the user's shuffle and repeat choices.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// After every load, the playlist is written back through savePlaylist.
					if (isLoaded) {
						savePlaylist();
					}

					// The service receives the new list when the check above held; this runs after
					// syncServicePlaylist, which may already have handed it over.
					if (playlistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					if (isLoaded) {
						// If paused and playing the current playlist, blink the time view
						refreshPlayerUi();
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
									if (blinker != null) {
										blinker.start();
									}
								}
							}
						}
					}
				}

				// Only expansion uses the spinner, so only that reply stops it here.
				if (!isLoaded) {
					stopRefreshSpinner();
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				// Check the state
				String strState = intent.getStringExtra("com.wellemex.soyluna.PlaylistManager.extra.STATUS");
				if (strState != null) {
					// The status extra must name a PlaylistStatus constant, because valueOf throws
					// on any other text.
					PlaylistStatus errorMode = PlaylistStatus.valueOf(strState);
					switch (errorMode) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone replies so they are received while started; neither needs UI
	 * work.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_RINGTONE_SET.equals(action)) {
				// Nothing to do
			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
				// Nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOTE: This method is intentionally left blank
		}
	}

	/**
	 * Turns service broadcasts into UI updates, but only while the service is on this playlist;
	 * broadcasts about other lists are dropped at the top.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio366231.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra("com.wellemex.soyluna.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must be present and name a PlaybackState constant, because
				// valueOf throws on null or on other text.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button and resets the time to
					// 0:00 before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Audio366231.this.setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlayerUi();

						updatePlayButtons(true);
						stopTitleBlink();
						break;

					// Paused shows the play button and starts the time blink; Playing and
					// Preparing stop it again.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped resets the bar and time, shows play, stops blinking and blanks any
					// title other than no_track.
					case Stopped:
						// Reset the progress
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0); // Always end at 0
						}
						Audio366231.this.setCurrentTime("0:00");

						updatePlayButtons(false);
						stopTitleBlink();

						// Reset title if it was set
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							Audio366231.this.setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows so each track's indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// Position updates are skipped while onStop has cleared seekBar.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.wellemex.soyluna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Empty text becomes no_track. Non-empty text is blanked when the service is
				// stopped and the title shows something other than no_track, matching the Stopped
				// case above.
				String text = intent.getStringExtra("com.wellemex.soyluna.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = Audio366231.this.getString(R.string.no_track);
				} else {
					if (audioService != null) {
						// Check if the state is stopped and make sure the title is the default
						// title
						if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
								((statusText != null) &&
										(!statusText.equals(getString(R.string.no_track))))) {
							text = "";
						}
					}
				}
				Audio366231.this.setTrackTitle(text);

			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Nothing to do
			} else if (BROADCAST_ERROR.equals(action)) {
				// Errors replace the title text, and refreshPlayerUi keeps such text until the
				// title is empty or no_track again.
				String errorMessage = intent.getStringExtra("com.wellemex.soyluna.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Show the error in the title
					Audio366231.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when asked for and the service is on
	 * this playlist, play in every other case.
	 */
	private void updatePlayButtons(boolean show_pause) {
		final boolean currentlyPlaying = show_pause && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentlyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentlyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and the service's play state, then redraws the list on the main thread if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads the activity's playlist and services through
		 * it.
		 */
		Audio366231 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] paramsArray) {
			boolean updateUi = false;
			// Runs only with both a playlist and a bound cache service; the service-connected
			// branch also updates play state, and the other branch only checks files.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean audioCachingEnabled = CacheSettings.isKeepFiles();
				boolean queueEnabled = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// When the service plays another list, the current track is an empty
					// placeholder, and the play-state block below also requires playlistMatches.
					boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = playlistMatches ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					// Checks isCancelled on every pass, so onStop's cancel ends the loop between
					// items.
					int count = activity.playlist.size();
					for (int index = 0; (index < count) && (!isCancelled()); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean current = item.matches(currentTrack);
						if (activity.cacheService.isItemPresent(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// A flagged record without its file, or with file keeping turned off,
							// is unflagged. A downloaded but unflagged record becomes flagged when
							// its file exists, or goes back to NONE when it does not.
							if (cacheItem.flagged) {
								// The cache is marked as complete, make sure there is a cached file, if not
								// remove it from the cache.
								if (!(audioCachingEnabled && activity.hasCachedFile(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(url, false);
									updateUi = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (audioCachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								updateUi = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With automatic download on, records left QUEUED are sent to the
							// download queue again, but only for cacheable, non-stream items.
							if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
								// Restore the download queue
								if (item.isCacheable() && !item.source.isStream()) {
									activity.cacheService.downloadItem(item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!playlistMatches || !current)) {
								// A record still marked PLAYING or STREAMING that the service is
								// not playing now is set to STOPPED.
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								updateUi = true;
							}
						}

						// Update the play/pause status
						if (playlistMatches && current) {
							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; stopped leaves its record as it is.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								updateUi = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								updateUi = true;
							}
						}
					}
				} else {
					// Just look for issues with the file cache since we can't do anything with the
					// PLAY/PAUSE status
					int count = activity.playlist.size();
					// Without the audio service only the file checks run, following the same flag
					// and DOWNLOADED rules as the branch above.
					for (int index = 0; (index < count) && (!isCancelled()); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.isItemPresent(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							// A flagged record whose file is present needs no change and is
							// skipped without asking for a redraw.
							if (cacheItem.flagged) {
								if (audioCachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
									continue;
								}
								// The cached file is gone, remove it from the cache
								activity.cacheService.setItemFlag(url, false);
							} else {
								// Unflagged records are checked only in the DOWNLOADED state; any
								// other state is left alone here.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (audioCachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}

							updateUi = true;
						}
					}
				}
			} else  if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The result is boxed for the raw AsyncTask type and unboxed in onPostExecute.
			return new Boolean(updateUi);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateUi = (Boolean)result;
			// The adapter is redrawn only if the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && updateUi) {
				if ((activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
