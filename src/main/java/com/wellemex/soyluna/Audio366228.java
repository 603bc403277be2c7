/*
 * Runs an audio player screen that lists one playlist in a RecyclerView, plays it through a bound
 * AudioService, and tracks download state through a bound AudioCacheService. The seek bar,
 * play/pause buttons and title mirror the service's state, both from direct queries and from local
 * broadcasts. The playlist is built in onCreate from resource arrays, unless Playlist.isExpandable
 * says it can be expanded. In that case Audio366228_PlaylistManager loads or expands it and
 * reports back through broadcasts that PlaylistManagerReceiver handles. onStart binds both
 * services and registers three receivers, and onStop undoes those steps, so the two must stay
 * paired. Shuffle and repeat modes are kept in shared preferences and copied onto both the
 * activity's playlist and the service's playlist whenever they change.
 */
package com.wellemex.soyluna;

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
 * Audio Player  Activity
 */
public class Audio366228 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Constants
     */

    // Track content type for analytics (video, audio, text)
    private static final String TRACK_CONTENT_TYPE = "Audio";

    // Name for shared preferences object
    private static final String PREFS_NAME = "com.wellemex.soyluna.AudioActivity";

    // Name for file in app folder for caching cache data
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    // Names for saved instance state values
    private static final String TRACK_INFO_SHOWING_STATE_NAME = "ShowingTrackInfo";
    /**
     * Each key below is written in onSaveInstanceState and read back in onCreate. Changing a key
     * on only one side silently loses that value when the activity is recreated.
     */
    private static final String TRACK_INFO_SCROLL_Y_STATE_NAME = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_STATE_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE_NAME = "TrackInfoDescription";
    /**
     * Key under which lastBadUrl is saved and restored.
     */
    private static final String TRACK_BAD_URL_STATE_NAME = "LastBad7Html";
    /**
     * Stores pendingItem as a Parcelable. Finding it in the restored bundle is what tells onCreate
     * that a track-info fetch was still in progress.
     */
    private static final String TRACK_INFO_ITEM_STATE_NAME = "GettingTrackInfo";
    private static final String STATUS_TEXT_STATE_NAME = "StatusText";
    /**
     * The key strings differ from the names of the fields they hold. Code only ever uses the
     * constant names, so each string just has to stay distinct from the other keys in the same
     * bundle.
     */
    private static final String REFRESH_SPINNER_ACTIVE_STATE_NAME = "StartProgressWhenActionReady";
    private static final String REFRESH_MENU_ITEM_ENABLED_STATE_NAME = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE_NAME = "PlaylistIsExpandable";


    /**
     * Data
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean defaultFlag = true;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop. A null field therefore means the receiver is
     * not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew each time cacheConnection connects and cancelled in onStop. The field is
     * cleared there so that the next connection starts a fresh task rather than reusing a finished
     * one.
     */
    private CacheSyncTask cacheSyncTask = null;
    /**
     * Holds the sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm.
     * pendingTrackIndex holds the playlist index of the chosen track. Both are -1 when nothing is
     * pending, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * The track whose info dialog is being prepared. It is set before showDialog(3), read in
     * onPrepareDialog, and cleared when the info is shown, the asset fails to open, or the
     * progress dialog is cancelled.
     */
    AudioItem pendingItem = null;
    /**
     * When true, asks for playback from index 0 once a playlist and a bound service both exist.
     * onCreate resets it, and refreshList or onServiceConnected clears it after acting on it.
     */
    private boolean autoPlayPending = false;
    private boolean retainingInstance = false;
    private int displayRotation = -1;

    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    private Playlist playlist = null;
    /**
     * Obtained through the ServiceBinder in serviceConnection. It is null before the first
     * connection and after onDestroy, so code reads it only after a null check, done directly or
     * through isPlayingThisPlaylist.
     */
    private AudioService audioService = null;
    private AudioCacheService cacheService = null;
    /**
     * serviceBound becomes true when the connection arrives. serviceBinding marks a bindService
     * call made before that point. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when cacheConnection connects. onStart starts and binds the cache service only while
     * this is false.
     */
    private boolean cacheBound = false;

    /**
     * These view references are looked up lazily by their setter methods. onStop sets titleView
     * and seekBar back to null so the next use finds them again.
     */
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private TextView titleView = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private AudioCacheObserver cacheBinding = null;

    /**
     * Read and then flipped by blinkHelper on each run. Two runs in a row therefore hide the
     * current-time label and then show it again.
     */
    private boolean blinkVisible = false;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * onColor tints the lit controls and offColor the unlit indicators. Both start at the same
     * value and are replaced by applyToolbarTheme, which runs in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int onColor = 0xDFFFFFFF;
    private int offColor = 0xDFFFFFFF;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList first runs with both a playlist and a service plays it
     * and resets the value to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means not fetched yet. onCreate fills it once from ShareTextBuilder, and both share paths
     * use it for their fallback text.
     */
    int accentColor = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches for the track context menu. onCreateTrackContextMenu adds an entry only for
     * an enabled feature, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * One Toast reused by showToast, so each new message replaces the previous text instead of
     * building another toast.
     */
    private Toast toast = null;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu altogether.
     */
    private boolean shareMenuVisible = true;
    /**
     * Marks a spinner that was requested before the refresh menu item existed. onCreateOptionsMenu
     * starts it once the item appears, and the value is saved across recreation.
     */
    private boolean refreshSpinnerActive;
    private MenuItem refreshMenuItem;
    /**
     * Whether the playlist comes from the manager rather than directly from resources. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. The value is saved
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * The last text passed to setTrackTitle. It lets the title survive recreation, and lets
     * refreshPlaybackUi and the receivers tell whether the no-track placeholder is showing.
     */
    private String statusText;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo or the info listeners fill these,
     * and they are saved and restored so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The info fetch currently running, if any. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The stream URL whose info fetch last failed; onPrepareDialog skips the fetch for a stream
     * with this URL. Being volatile, a write made on any thread is visible to the read in
     * hasNewUrl.
     */
    volatile String lastBadUrl;
    /**
     * Inflated by onCreateDialog(2) and then reused by onPrepareDialog and onSaveInstanceState,
     * because the managed dialog keeps the same view.
     */
    private View trackInfoView;

    /**
     * A Handler built without a Looper attaches to the thread that constructs the activity.
     * Runnables posted from showTrackInfo and onPrepareDialog therefore run on that thread.
     */
    private final Handler handler = new Handler();

    /* Service connections */

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // Start visual feedback here if we're paused, to prevent blinking
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Bind to list
            if (playlist != null && audioService != null) {
                // Get service's playlist to check whether it matches ours
                // If it does, we will set ours to the same reference as theirs
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated the same as none, so ours is handed over
                // instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match the activity adopts the service's own instance. From then on both
                    // hold one object, and index changes the service makes appear in the list
                    // without copying.
                    if (playlist.matches(servicePlaylist)) {
                        // Service has a matching playlist; set ours to theirs
                        // and update the RecyclerView's adapter with it
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off keep the service from starting playback on
                        // its own. Playback begins only through playTrack below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a playlist yet; set it to ours without playing
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A specific track in autoPlayTrack takes priority over autoPlayPending. Both are
                // cleared afterwards, so refreshList will not play the same request a second time.
                if (autoPlayTrack >= 0) {
                    // Play request may have come before service was bound
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Like above, but if no specific track was requested, start from beginning
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are read from preferences, so they are correct even when the service
            // has its own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Binds to AudioCacheService. Once connected it selects and loads a cache, then starts a
     * CacheSyncTask to bring the list's cache markers up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;

            // First, we select a temporary cache so the service will be ready, then load
            // the cache that actually corresponds to this playlist.
            cacheService.selectFile(CACHE_FILE_NAME);
            cacheService.loadCache("Audio366228_cache.dat");
            // A new task starts on every connection. The activity reference is set before execute
            // because doInBackground reads it as soon as it runs.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio366228.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // cacheBinding is cleared together with the flag, so no stale cache observer is kept
            // after a disconnect.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each time BlinkHelper runs this runnable, the current-time label takes the visibility stored
     * in blinkVisible, and then the value flips. stopBlinking stops the helper and forces the
     * label visible, so it never stays hidden after a pause ends.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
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

    /**
     * Re-posts itself after 1000 ms for as long as the service reports that it is playing, so
     * polling stops by itself once playback pauses or stops. A position of -1 shows as 0:00 on the
     * label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep polling for the position every second while playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the analytics event name from the content type; for example, Audio becomes
     * audio_event.
     */
    private static String getEventName() {
        return TRACK_CONTENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the title followed by a bracketed clause in the order album, artist, year, leaving
     * out the empty parts, and then adds the URI when the item shows it. For example, title T with
     * only artist R and year Y gives "T (R, Y)". With album A and artist R it gives "T (A, R)".
     */
    private String buildNowPlayingText(AudioItem item) {
        // Build a "now playing" text string that shows info from item
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (author != null && author.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String authorClause = "(";
                    if (hasAlbum) {
                        authorClause += album;
                        if (hasArtist) {
                            authorClause += ", " + author;
                        }
                        if (hasYear) {
                            authorClause += ", " + year;
                        }
                    } else if (hasArtist) {
                        authorClause += author;
                        if (hasYear) {
                            authorClause += ", " + year;
                        }
                    } else if (hasYear) {
                        authorClause += year;
                    }
                    authorClause += ")";
                    title += " " + authorClause;
                }
                // The URI is appended after a space whenever the item shows its URL, even though a
                // title is already present.
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The inner text is wrapped in the listening_to format string in every case, including
        // when it is empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * typeApproved is 1, 2 or 3 (ringtone, notification, alarm) and also serves as the permission
     * request code, which onRequestPermissionsResult maps back to a sound type. When storage write
     * permission is already granted, the sound is set at once and the pending state cleared.
     * Otherwise the pending state stays set until the dialog or the permission result clears it.
     */
    private void setSoundWithPermission(int typeApproved, int index) {
        pendingPermissionRequest = typeApproved;
        pendingTrackIndex = index;
        // Copied into a final local so it has the same value as the field did at request time.
        final int PERMISSION_REQUEST = typeApproved;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // One listener serves both buttons. Only the positive button asks
                                // for the permission, and any other button gives up and clears the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio366228.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST);
            }
        } else {
            // A type outside 1 to 3 sets nothing, but the pending state is still cleared below.
            switch (typeApproved) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present when setting a ringtone. The first failing check shows a
     * toast. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the sound type.
     */
    private void setAsSound(int index, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning shared storage is readable
        // and writable.
        boolean isExternalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (isExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    boolean isStream = item.source.isStream();
                    if (isStream) {
                        // Can't set streams as ringtones
                        Toast.makeText(Audio366228.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio366228.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.wellemex.soyluna.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.wellemex.soyluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.wellemex.soyluna.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio366228.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio366228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio366228.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a reported
     * PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasPhoneService() {
        // Devices without telephony can't take a ringtone
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API level 23 there is no runtime check for writing system settings, so the result is
     * true. From that level on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite((Context)this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the request first, so that after the system settings screen returns, onActivityResult
     * with request code 50 can resume it through setSoundWithPermission. Declining or cancelling
     * the explanation clears the stored request straight away.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        // Set global data so we know what file to switch to
        pendingPermissionRequest = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the system screen directly on this app's
                                // own write-settings entry.
                                intent.setData(Uri.parse("package:com.wellemex.soyluna"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the saved state still
     * keeps the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when playing is true and the
     * service holds this activity's playlist; for example, while another playlist plays, this
     * screen shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while this playlist is playing
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the current index on the activity's playlist, hands the whole playlist to the service,
     * and sends a play intent that carries the index. When not yet bound, the same intent is used
     * to bind so that progress updates can begin. Without a service, or when the adapter has no
     * item at that position, only the playlist index changes.
     */
    private void playTrack(int position) {
        // Set current track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Make sure playlist is playing
        // (we can get here by pressing a track name after pausing or stopping playback)
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Don't play the list automatically here; the PLAY intent below starts playback
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The action and class come from the live service instance, so the intent goes to
                // the very service that is bound.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.wellemex.soyluna.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing the cached title view makes refreshPlaybackUi treat the title as unset
                // and take the new track's title from the service.
                titleView = null;
                if (!serviceBound) {
                    // We need to bind to service so we can get progress notifications
                    // and query service for current playback info.
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound; update UI
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent, which carries only the file name. It is set before the service is started.
     */
    private void savePlaylist() {
        // Save the playlist so we can reload it if the process gets killed
        Intent serviceIntent = new Intent("com.wellemex.soyluna.Audio366228.PlaylistManager.action.SAVE", null, this, Audio366228_PlaylistManager.class);
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", "Audio366228_playlist.json");
        Audio366228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with a playlist built here from settings but with no tracks added. It
     * passes the four resource arrays the manager uses to fill it, and SAVE_AFTER_EXPANDING to
     * store the result in the same JSON file that loadPlaylist reads. The PLAYLIST_EXPANDED
     * broadcast that follows stops the spinner started here.
     */
    private void startPlaylistExpansion() {
        Intent serviceIntent = new Intent("com.wellemex.soyluna.Audio366228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio366228_PlaylistManager.class);

        // Set up a playlist from config here so it will be neatly expanded
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.path = "Audio366228/playlist_832988_702461_366228";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio366228_PlaylistManager.setCurrentPlaylist(builder.build());

        // String resource IDs go in here to expand
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366228_track_files);
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366228_track_titles);
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366228_track_descriptions);
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366228_track_types);
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", "Audio366228_playlist.json");
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshSpinner();
    }

    /**
     * The flag only defers the request. Once the ProgressBar is attached the flag is cleared, so a
     * later onCreateOptionsMenu does not start the spinner again.
     */
    private void startRefreshSpinner() {
        // Used when starting to expand
        if (refreshMenuItem != null) {
            // If items are already created, go ahead and start the spinner
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshSpinnerActive = false;
        } else {
            // If items aren't created yet, set flag to say we should do this
            // when the menu items finally get a chance to be set
            refreshSpinnerActive = true;
        }
    }

    private void stopRefreshSpinner() {
        // Used when expansion completed
        if (refreshMenuItem != null) {
            // Removing the action view brings back the item's normal refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist on later calls. It then
     * scrolls to the row saved by savePlaybackState and carries out any deferred auto-play.
     * Auto-play takes over only a stopped service, or one paused on a different playlist. A
     * service that is playing, or paused on this same list, is left alone, but the request is
     * still used up.
     */
    private void refreshList() {
        // Populate the list with the requested data
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // No adapter yet, must first-time initialize
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366228)
            );
        } else {
            // We have an adapter, so playlist must have been updated; notify adapter of it
            final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to where it was before
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 is used when no position has been saved yet, so the list starts at its top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits until both exist. Otherwise the request stays for onServiceConnected or
        // a later call.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Don't take over a paused service that is playing another playlist
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatchesService)) {
                    playTrack(0);
                }
            } else {
                // Not auto playing; exit function
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever image is already set. Every other mode also
     * resets the image to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one image. OFF and ALL_TRACKS use the plain repeat image, and
     * in the end only the tint tells them apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // Keep same color whenever repeat is on (image is what changes)
                    repeatImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(Audio366228.this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(colorPrimary);
                    // Keep same color whenever repeat is on (image is what changes)
                    repeatImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Preferences for the shuffle and repeat getters and setters. They are kept apart from the
     * activity-private getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored string must be a RepeatMode constant name, because valueOf throws for any other
     * text; setRepeatMode writes mode.name() to keep that true. A missing key gives OFF. The
     * playlist, then the service, are consulted only when the preference object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get from preferences, so when service and app aren't running
        // and we refresh the playlist we'll be using the right repeat mode
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Works like getRepeatMode: a missing key gives SEQUENTIAL, and the stored value must be a
     * ShuffleMode name, which setShuffleMode guarantees by writing mode.name().
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get from preferences, so when service and app aren't running
        // and we refresh the playlist we'll be using the right shuffle mode
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the activity's playlist, the service's playlist, the indicator and the
     * preferences, in that order. When switching to shuffle, the service's copy is shuffled again
     * only if there is no activity playlist or hasSameOrder reports a different order. A copy
     * already in our order is therefore not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Set the new shuffle mode in the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set on the service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If playlist is different than service's, we need to shuffle
                // the service's copy
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(mode);

        // Set in preferences
        // This is important so whenever we start a playlist,
        // we can set its initial order to the requested shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before any playlist is
                // next built from the preferences.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Unlike setShuffleMode, the service receives the mode through its own setter rather than
     * through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Set in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set on the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat indicator
        updateRepeatIndicator(mode);

        // Set in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Looks up the seek bar again on every call. Controls are filled from the service only when it
     * holds this activity's playlist; otherwise everything resets to the no-track state and the
     * list is redrawn. A new seek listener replaces the previous one on each call.
     */
    private void refreshPlaybackUi() {
        // Set controls state and show currently playing track, if any
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the service's duration, so seek bar progress and
                    // getPosition use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // placeholder is showing. An error or stream text set earlier by a broadcast
                    // is therefore not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    // Always update the current time and total time
                    int currentPosition = audioService.getPosition();
                    String currentTimeText = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Keep polling for the position every second while playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is the
                        // service's. The time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Set status to current playback state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Playlist doesn't match service playlist, or service isn't started
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Compares playlists only, not the playback state, so a paused or stopped service with a
     * matching list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        // Is this activity's playlist also the service's playlist?
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Does nothing until the time label has been looked up, because stopping must also force that
     * label visible.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service's list fails isEqualTo against ours, it must at least match the new list,
     * or the method returns without handing anything over. The new list's current index follows
     * the service's current item. The service list's own index is kept if it still holds that
     * item; otherwise the item is searched for by identity and then by URI. For example, no index
     * and the item found at 5 gives index 5.
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        // Hand the manager's playlist to the service, keeping the service's current track
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service has a
                // playlist, even when it was equal to ours.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the first fully visible row into the activity-private preferences, or 0 when no row is
     * fully visible. With a playlist it also saves that playlist's player state name and current
     * index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        // Remember list position and playback state
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the stored JSON, passing maxAgeMillis as the age limit. The reply
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.wellemex.soyluna.Audio366228.PlaylistManager.action.LOAD", null, this, Audio366228_PlaylistManager.class);
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", "Audio366228_playlist.json");
        serviceIntent.putExtra("com.wellemex.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was given, and the toolbar theme's primary color is used. If the theme has
     * none, onColor keeps its previous value. offColor is derived from it, so it must be
     * set first.
     */
    private void applyToolbarTheme(int primaryColor) {
        // Apply theme dynamically

        if (primaryColor == -1) {
            // If the toolbar theme provides a primary color, use it
            int toolbarThemeId =
                    ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            // With no toolbar theme and no colour passed in, onColor keeps its earlier value.
            if (toolbarThemeId != 0) {
                primaryColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
                onColor = primaryColor;
            }
        } else {
            onColor = primaryColor;
        }
        // The non-lit color is derived from the toolbar theme
        offColor = onColor;
        // offColor is worked out again from the toolbar theme on every call, as a tint of onColor.
        // Without a toolbar theme it simply equals onColor.
        int toolbarThemeId =
                ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            offColor = ThemeUtils.getTintedColor(ThemeUtils.resolveStyle(this, toolbarThemeId), onColor);
        }

        // Play, pause, previous, next, the title and both time labels take onColor. The shuffle
        // and repeat indicators take offColor until their update methods tint them again for the
        // current mode.
        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = this.findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(onColor);
        }
        TextView time_current = this.findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(onColor);
        }
        ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator_shuffle = this.findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator_repeat = this.findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = this.findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(onColor);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsSound and throws for anything
     * else. The first assignment is just a default that the switch always replaces.
     */
    private String getSoundTypeName(int type) {
        int resId = R.string.ringtone;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Track list callbacks
     */

    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored rather than passed to
        // playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the track position. Group 6 is info
     * and is added only when the item exists. Group 1 is ringtone and also needs telephony; 2 is
     * notification, 3 alarm and 4 share. onContextItemSelected decodes them the same way.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
	 * Common activity overrides
	 */

    @Override
	public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only under the material theme.
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTypeForAnalytics() {
		return TRACK_CONTENT_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio366228_activity_title);
	}

    /**
     * Activity overrides
     **/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and restores the track-info and menu state. It then obtains the
        // playlist: from the manager when it is expandable, straight from resources otherwise, or
        // by waiting for the manager's broadcast when a load or expansion is already running.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Update activity title
        setToolbarTitle(R.string.Audio366228_activity_title);

        // Inflate the control view so it's ready to show when the time comes
        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControlView = controlsStub.inflate();
            if (inflatedControlView == null) {
                // Make sure control view is hidden
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up control view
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// Set up list
		recyclerView = findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so adapter updates do not force a new
		// layout pass of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ShareTextBuilder.getAccentColor(this);
        }

        // True when track info was showing or being fetched before recreation
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_STATE_NAME);
            showingTrackInfo = trackInfoPending;
            // Restored so that a stream whose info page failed before recreation is not fetched
            // again.
            lastBadUrl = savedInstanceState.getString(TRACK_BAD_URL_STATE_NAME);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(TRACK_INFO_ITEM_STATE_NAME);
            if (pendingItem != null) {
                // A saved pending item means a fetch was cut short, so the playlist load below
                // uses a zero age limit, just as it does when the dialog itself was showing.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE_NAME);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE_NAME);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE_NAME);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE_NAME);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE_NAME);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE_NAME);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE_NAME, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE_NAME);
            // Only a saved text is shown. Without one the title view keeps its layout text until
            // refreshPlaybackUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore whether to keep icons going
            refreshSpinnerActive = savedInstanceState.getBoolean(REFRESH_SPINNER_ACTIVE_STATE_NAME);
            needRefresh = savedInstanceState.getBoolean(REFRESH_MENU_ITEM_ENABLED_STATE_NAME);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE_NAME);
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh screen never starts with a generic auto-play request; only a specific
        // AutoPlayTrack can start playback.
        autoPlayPending = false;

        // When no load or expansion is running, this screen decides now how to get the playlist.
        // Otherwise it keeps the saved flags and waits for the manager's broadcast.
        if (!Audio366228_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio366228_track_types,
                    R.array.Audio366228_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a stored copy up to a day old, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist from the defaults
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio366228/playlist_832988_702461_366228";

                // addTracks returns the builder, which is assigned back so later settings apply to
                // the same builder.
                builder = builder.addTracks(
                        this,
                        R.array.Audio366228_track_files,
                        R.array.Audio366228_track_titles,
                        R.array.Audio366228_track_descriptions,
                        R.array.Audio366228_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // refreshList creates the adapter here. Auto-play still waits for the service
                // unless it is already bound.
                refreshList();
            }
        } else {
            // Playlist is in the middle of being loaded or expanded;
            // wait for the manager's broadcast
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio366228_track_types,
                        R.array.Audio366228_track_files);
                // Only a first creation works out the flags afresh. A recreated screen keeps the
                // values restored above.
                needRefresh = playlistExpandable;
            }
            if (Audio366228_PlaylistManager.isExpanding(this)) {
                // Show progress indicator...
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// Display an advertisement
		LinearLayout ll = findViewById(R.id.contentAdLayout);
		// Loads the content ad into its layout slot.
		AdsHelper.loadContentAd(this, ll);

        // The current rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = (display.getRotation());
        }

        // -1 asks applyToolbarTheme to take the colour from the toolbar theme.
        // onToolbarSwatchReady applies the real swatch colour later.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout slot once a delayed ad load is
        // signalled.
        super.onDelayedAdLoad();
        LinearLayout ll = findViewById(R.id.contentAdLayout);
        AdsHelper.loadContentAd(Audio366228.this, ll);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if needed
		if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action only
            // names the intent and has no effect on binding.
            Intent serviceIntent = new Intent("com.wellemex.soyluna.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.wellemex.soyluna.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
        if (!cacheBound) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("com.wellemex.soyluna.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Get status changes on audio service
        if (audioServiceReceiver == null) {
            // Receives the five playback broadcasts that AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.wellemex.soyluna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.wellemex.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.wellemex.soyluna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.wellemex.soyluna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.wellemex.soyluna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Receives SetRingtoneService's success and error replies.
            IntentFilter intentFilter = new IntentFilter("com.wellemex.soyluna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.wellemex.soyluna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Receives every reply Audio366228_PlaylistManager sends for this screen.
            IntentFilter intentFilter = new IntentFilter("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // If the service is not bound yet, this shows the reset state until onServiceConnected
        // refreshes the controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here. An EXPANDED status runs the expansion again, a
        // SAVED status reloads the stored copy with the one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdsHelper.onRestart();
            PlaylistStatus status = Audio366228_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position here means refreshList can scroll back to it after any stop or
        // recreation.
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes never compete for the same file.
        if (playlistExpandable &&
                !Audio366228_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The running sync task is cancelled so it stops touching this screen's cache state.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding whose connection is still pending is unbound too, so the next start binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so that lookups after a restart find the views afresh and refreshPlaybackUi
        // takes the title from the service again.
        titleView = null;
        seekBar = null;
        // Also clears refreshSpinnerActive, so a restart shows a spinner only if onRestart starts
        // a new expansion.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            // Cancellation does not guarantee doInBackground won't continue
            infoTask.cancel(true);
            infoTask = null;
        }
        // Dropping these references prevents a late callback from acting on a destroyed screen's
        // item or service.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch gave no background colour, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // textColor may also be -1, in which case applyToolbarTheme falls back to the toolbar
        // theme's primary colour.
        applyToolbarTheme(textColor);
    }

    /**
     * Implemented Interfaces
     **/
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        {
            MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
            if (menuItem != null) {
                SubMenu submenu = menuItem.getSubMenu();
                if (submenu != null) {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Any mode other than SEQUENTIAL checks the shuffle-on item.
                    int mode_id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    MenuItem checkableItem = submenu.findItem(mode_id);
                    if (checkableItem != null)
                        checkableItem.setChecked(true);
                }
            }
        }
        {
            MenuItem menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                SubMenu submenu = menuItem.getSubMenu();
                if (submenu != null) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    int mode_id = R.id.repeat_mode_off;
                    // The radio item checked follows the stored preference, not the playlist
                    // object, so the menu agrees with the indicators.
                    switch (mode) {
                        case ONE_TRACK:
                            mode_id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            mode_id = R.id.repeat_mode_all;
                            break;
                        default:
                            mode_id = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem checkableItem = submenu.findItem(mode_id);
                    if (checkableItem != null)
                        checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Always show the share option in the app bar if enabled, otherwise remove it
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Enable or disable Refresh button depending on if the playlist can be expanded
        if (needRefresh) {
            // The item is kept so startRefreshSpinner can attach its ProgressBar to it, either now
            // or later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Go ahead and start the spinner here if it wasn't possible when it was called for earlier
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// Handle item selection
        boolean handled = false;
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist, so those also go to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // This will set preference
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // This will set preference
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
            {
                // Text is chosen in priority order: the service's current track title plus its URI
                // when shown, then the playlist's current item, and then the fallback text.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ShareTextBuilder.getFallbackText(Audio366228.this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Save playback state so we can get back to that position again
                savePlaybackState();
                // Expand the playlist, overwriting the stored copy
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }
        // When this method did not handle the item, the result is whatever the base class returns.
        if (!handled) {
            // Pass option menu event to super so menu will be handled there
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        // We handled the event
        return true;
    }

    /**
     * An item id of -1 carries no track position and goes straight to the base class. Group 6
     * shows info. Groups 1 to 4 set sounds or share. Groups 11 to 19 are download and playback
     * actions, and other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                contextMenu:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Write-settings permission is checked first. Only after it is granted
                            // does setSoundWithPermission ask for storage permission.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                // Builds the share text for the chosen row, falling back to the
                                // accent-coloured fallback text when the built text is empty.
                                AudioItem shareItem = playlist.getItem(itemId);
                                if (shareItem != null) {
                                    String nowPlayingText = buildNowPlayingText(shareItem);
                                    String shareText = nowPlayingText.length() == 0
                                            ? getString(R.string.listening_to,
                                            ShareTextBuilder.getFallbackText(this, accentColor)) : nowPlayingText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                    {
                        switch (groupId) {
                            // Group 11 downloads the item and then plays it. A play intent for the
                            // track is wrapped in a PendingIntent that the cache service is given
                            // to fire after the download. A second PendingIntent carries the
                            // manager's load intent. Each PendingIntent gets its own request code
                            // from RequestCodeGenerator. Streams and items that cannot be cached
                            // are skipped.
                            case 11:
                                // Download the item, then play it
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isStream()) {
                                        int requestCode = RequestCodeGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("com.wellemex.soyluna.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.wellemex.soyluna.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.wellemex.soyluna.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio366228_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.wellemex.soyluna.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio366228_PlaylistManager.buildLoadIntent(this,
                                                "Audio366228_playlist.json");
                                        playIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                                // A plain break leaves only the inner switch, which
                                                // leads on to the analytics calls and a return of
                                                // true. break contextMenu skips those calls and
                                                // reaches the final return of true.
                                                break;
                                            }
                                            // Without a bound cache service, the same
                                            // download-then-play request is sent to the cache
                                            // service as a DOWNLOAD intent.
                                            Intent downloadIntent = new Intent("com.wellemex.soyluna.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.wellemex.soyluna.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.wellemex.soyluna.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break contextMenu;
                            // Group 12 only downloads, through the bound service when there is one
                            // and otherwise through a DOWNLOAD intent with autoplay off.
                            case 12:
                                // Download the item
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadItem(selectedItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.wellemex.soyluna.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.wellemex.soyluna.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            // Group 13 cancels a download, and works only with a bound cache
                            // service.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        cacheService.cancelDownload(selectedItem.uri);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            // Groups 14 and 15 both play the track at that position.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Groups 16 and 17 act only on the service's current track, and only
                            // when the service holds this playlist.
                            case 16:
                                // Pause the current track
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break contextMenu;
                            case 17:
                                // Stop the current track
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break contextMenu;
                            // Group 18 seeks to 0 and resets the cached progress when the row is
                            // the track currently playing. For any other row it only resets the
                            // cached progress, and that needs a bound cache service.
                            case 18:
                                // Rewind the track to the start
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break contextMenu;
                            // Group 19 deletes the cached file through the bound service, or
                            // through a DELETE intent when not bound.
                            case 19:
                                // Delete the downloaded file
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(selectedItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.wellemex.soyluna.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.wellemex.soyluna.extra.FROM_URI", selectedItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Show track info
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.source.isStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            // Every item with a track id ends here as handled, even when its action found nothing
            // to do.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * showDialog builds each id once and reuses the dialog, so onPrepareDialog fills in the
     * content on every show. removeDialog(3) throws the progress dialog away so the next request
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog resultDialog = null;
        switch (id) {
            case 2:
                // Create track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because the reused dialog keeps this view, and later code fills
                // it and reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                resultDialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // User has closed the dialog; make sure we don't re-display it
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialogInterface) {
                                // User has clicked back; make sure we don't re-display it
                                showingTrackInfo = false;
                           }
                }).create();
            break;
            case 3:
                // Create progress indicator for getting item information
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Does nothing once the fetch has finished, because showTrackInfo has
                        // already cleared infoTask by then.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            // Give up on the item
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                resultDialog = progressDialog;
            break;
            default:
                resultDialog = super.onCreateDialog(id);
        }
        return resultDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fill in the track info just before it's shown
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or null title shows the no-title text instead.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        // The artist, album, year, stream and description sections all follow one
                        // pattern. Heading, divider and text are shown together when the value is
                        // non-empty and all hidden when it is empty or null, so a reused dialog
                        // never keeps a section from an earlier track.
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            // Show the artist fields
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide the artist fields
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide the album fields
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide the year fields
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Hide the shoutcast fields
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after layout, using the
                                    // restored offset, or 0 as set by showTrackInfo.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Hide the description fields
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // The fetch is chosen by the kind of item: stream info for streams unless the URL
            // failed before, an asset file descriptor for assets, and a remote fetch otherwise.
            // The listeners report back, either to showTrackInfo or through their own handling.
            // With no pending item, a reset runnable is posted instead.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isStream()) {
                        // Only fetch stream info if the page didn't fail before
                        String url = item.uri;
                        // A stream whose URL equals lastBadUrl gets no fetch and goes straight to
                        // an empty info dialog.
                        if (hasNewUrl(url)) {
                            pendingItem = item;
                            Audio366228_ShoutcastInfoListener client = new Audio366228_ShoutcastInfoListener(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(client);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{url});
                        } else {
                            // A stream whose URL failed before goes straight to the info dialog,
                            // with no stream details.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio366228_TrackInfoListener client = new Audio366228_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoLoader assetTask = new AssetTrackInfoLoader(client);
                            infoTask = assetTask;
                            try {
                                // Asset paths are joined to the playlist folder when there is one;
                                // for example, folder a and uri b.mp3 open a/b.mp3.
                                String filePath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio366228_AssetInfoFailedRunnable(this, item));
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(client);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio366228_ResetTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once, then, on the handler's thread, removes the progress dialog,
     * fills the dialog fields and shows dialog 2. Stream info other than the empty() instance adds
     * the stream title below the track title and a block of listener statistics. Artist, album and
     * year are always set to empty here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Include shoutcast information header
                        String endl = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value shows the online status, and zero shows the
                        // offline status.
                        int statusTextResId = (info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                getString(statusTextResId) + endl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URL never triggers a
     * fetch.
     */
    private boolean hasNewUrl(String url) {
        // For example, when lastBadUrl is null, every non-null URL gives true.
        return (url != null && url.equals(lastBadUrl) == false);
    }

    /* Button event handling */

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Plays the playlist's current index, or index 0 when there is no playlist,
                    // after handing the playlist to the service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.wellemex.soyluna.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.wellemex.soyluna.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, the service moves to the previous
                    // track. Otherwise only the local playlist's index moves and the list is
                    // redrawn, without starting playback.
                    if (isPlayingThisPlaylist()) {
                        // Ask the service to go to the previous track
                        Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        // Ask the playlist to go to the previous track
                        if (playlist != null) {
                            playlist.playPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Works like prev: the service skips forward, or the local playlist advances
                    // with a manual reason when the service holds another list.
                    if (isPlayingThisPlaylist()) {
                        // Ask the service to go to the next track
                        Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        // Ask the playlist to go to the next track
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggle the shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycle thru repeat mode settings
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
		}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by setSoundWithPermission, and
        // pendingTrackIndex still holds the chosen row. Anything else goes to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes from requestWriteSettingsPermission. When writing is now
            // allowed, setSoundWithPermission runs again and may go on to ask for storage
            // permission.
            case 50: {
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save instance information

        if (pendingItem != null) {
            savedInstanceState.putParcelable(TRACK_INFO_ITEM_STATE_NAME, pendingItem);
        }
        savedInstanceState.putString(TRACK_BAD_URL_STATE_NAME, lastBadUrl);

        savedInstanceState.putBoolean(TRACK_INFO_SHOWING_STATE_NAME, showingTrackInfo);
        // The scroll offset is read and saved only while the info dialog is showing. Otherwise the
        // restored offset is 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save where we're scrolled to in the view so
            // we can put it back in the same place
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_STATE_NAME, trackInfoScrollY);
            }
        }
        // The dialog texts are saved even when it is not showing, so a pending fetch that finishes
        // after recreation still finds its fields.
        savedInstanceState.putString(TRACK_INFO_TITLE_STATE_NAME, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_STATE_NAME, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_STATE_NAME, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_STATE_NAME, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_STATE_NAME, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_STATE_NAME, trackInfoDescription);
        // Save whether to keep icons going
        savedInstanceState.putBoolean(REFRESH_SPINNER_ACTIVE_STATE_NAME, refreshSpinnerActive);
        savedInstanceState.putBoolean(REFRESH_MENU_ITEM_ENABLED_STATE_NAME, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_STATE_NAME, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_STATE_NAME, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.wellemex.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.wellemex.soyluna.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so another
     * playlist's playback never changes these controls. STATE_CHANGED updates the controls for the
     * new state and redraws the list. POSITION_CHANGED moves the seek bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR write the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.wellemex.soyluna.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.wellemex.soyluna.extra.STATE");
                intent.getIntExtra("com.wellemex.soyluna.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because valueOf throws on
                // a missing or unknown one.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause starts the time label blinking. The playing, stopped and preparing
                    // states each stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title unless it already shows the placeholder, which
                        // is left in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing shows the pause button straight away, so a track that is
                        // loading can still be paused.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.wellemex.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.wellemex.soyluna.extra.SEEK_POSITION", 0);
                    // The position comes from the broadcast extra, defaulting to 0, rather than
                    // from a query to the service.
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.wellemex.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.wellemex.soyluna.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Text that arrives while the service is stopped
                // and a real title is showing blanks the title instead; for example, a stop
                // followed by a late text update leaves an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.wellemex.soyluna.broadcast.TRACK_CHANGED".equals(action)) {
                // Activity doesn't need to act on this info
            } else if ("com.wellemex.soyluna.broadcast.ERROR".equals(action)) {
                // Display the error in the track title field
                String errorMessage = intent.getStringExtra("com.wellemex.soyluna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, put the preference modes onto it,
     * pass it to the service, and refresh the list. LOADED also saves the playlist again and
     * refreshes the controls. NOT_LOADED starts an expansion, and an ERROR reporting
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it tells whether the
                // service held the old list or none.
                boolean serviceUsesOurPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                // Store repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio366228_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);
                    refreshList();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Resave playlist
                    savePlaylist();

                    // A service that held the old list, or none, gets the new one so it keeps
                    // playing from the same source as the screen.
                    if (serviceUsesOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update UI, etc.
                    refreshPlaybackUi();

                    // Resume blinking if we're paused on this playlist
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist is available; go ahead and expand the playlist
                startPlaylistExpansion();
            } else if ("com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Worked out before the replacement, for the same reason as in the loaded case.
                boolean serviceUsesOurPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                // Store repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio366228_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);
                    refreshList();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.wellemex.soyluna.Audio366228.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.wellemex.soyluna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name for valueOf to
                    // accept it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * In the background, brings each cache entry in the playlist up to date with the files on disk
     * and with the service's current track, then redraws the list if anything changed. activity
     * must be set before execute. With a service it checks flags, downloads, queued auto-downloads
     * and playing states. Without one, only the flag and download checks run.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio366228 activity;
        /* Update the checkboxes, etc. depending on loaded cache status */

        @Override
        protected final Object doInBackground(final Object... values) {
            Playlist cachePlaylist = activity.playlist;
            boolean changed = false;
            if (cachePlaylist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isKeepFiles();
                boolean autoDownload = CacheSettings.isAutoDownload();
                AudioItem playingItem = null;
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, the empty item stands in as the playing
                    // item so no row matches it.
                    playingItem = (playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop stops early on cancellation. Entries already updated keep their new
                    // state.
                    for (int idx = 0; idx < count && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            // Check status of file; if it's still there, leave state as-is
                            String uri = item.uri;
                            boolean itemPlaying = item.matches(playingItem);
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged entry stays flagged only when files are kept and its
                                // file still exists on disk. Otherwise the flag is cleared.
                                if (cacheItem.flagged) {
                                    // Clear the flag if the file is gone
                                    boolean fileValid = false;
                                    if (keepFiles &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File fileObject = new File(
                                                activity.cacheService.getItemPath(
                                                        cacheItem.fileName));
                                        if (fileObject.exists()) {
                                            fileValid = true;
                                        }
                                    }
                                    if (!fileValid) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileValid = false;
                                    if (keepFiles &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File fileObject = new File(
                                                activity.cacheService.getItemPath(
                                                        cacheItem.fileName));
                                        if (fileObject.exists()) {
                                            fileValid = true;
                                        }
                                    }
                                    if (fileValid) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item can be cached and is not a stream.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.source.isStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Don't show "Playing" for something that's not playing
                                    if (!playingThisPlaylist || !itemPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (playingThisPlaylist && itemPlaying) {
                                // Set whether item is playing
                                CacheItem.CacheState newState = null;
                                AudioCacheService cacheService = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Ignore all other playback states
                                    continue;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            // Check status of file; if it's still there, leave state as-is
                            String uri = item.uri;
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean fileValid = false;
                                    if (keepFiles &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File fileObject = new File(
                                                activity.cacheService.getItemPath(
                                                        cacheItem.fileName));
                                        if (fileObject.exists()) {
                                            fileValid = true;
                                        }
                                    }
                                    if (!fileValid) {
                                        // File is gone, so update its flag state
                                        activity.cacheService.setItemFlag(uri, false);
                                    } else {
                                        // A flagged entry whose file still exists is left alone
                                        // and does not count as a change.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileValid = false;
                                    if (keepFiles &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File fileObject = new File(
                                                activity.cacheService.getItemPath(
                                                        cacheItem.fileName));
                                        if (fileObject.exists()) {
                                            fileValid = true;
                                        }
                                    }
                                    if (fileValid) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // The file isn't there, so clear the downloaded status
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Leave it alone
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread, and redraws only when the task was not cancelled and
            // reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
