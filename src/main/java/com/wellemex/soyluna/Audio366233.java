/*
 * Runs one screen that plays a single fixed playlist. It builds the track list from resource
 * arrays, or gets it from Audio366233_PlaylistManager through local broadcasts, and shows it in a
 * RecyclerView. Play, pause, seek, skip, shuffle and repeat requests go to a bound AudioService as
 * intents, and that service's state comes back through AudioServiceReceiver. A second bound
 * AudioCacheService tracks downloaded files, and CacheSyncTask brings cache flags and states in
 * line with the playlist once that binding connects. onStart binds the services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so updates from the services reach the
 * screen only between those two calls.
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
import android.content.res.Resources;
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

public class Audio366233 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    static private boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen. Its only use here is the "material" theme test that
     * decides isParentReachable.
     */
    static private AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog (id 2). onSaveInstanceState writes it and
     * onPrepareDialog restores it, so the description keeps its place across recreation;
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below hold the contents of dialog 2. showTrackInfo fills them; they
     * are saved and restored as a group, and onPrepareDialog reads them whenever the dialog is
     * shown. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, so after recreation onPrepareDialog can start the fetch again. showTrackInfo, a
     * cancel, onDestroy or a failed asset open set it back to null.
     */
    AudioItem gettingTrackItem;
    /**
     * The background task fetching track info. Cancelling progress dialog 3 or destroying the
     * screen cancels it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so the UI-thread check in isNotLastBadUrl sees the newest write. A stream
     * whose URI equals this value skips the network fetch and shows empty stream info. It is saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays mark the playlist as one the manager must load or expand rather
     * than one built in place. It decides the onRestart reload, the onStop save and, on a fresh
     * start, whether the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once the service connects or the playlist view is
     * refreshed. Both paths clear it after they act. onCreate resets it to false before any
     * playlist work.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * Options menu item used to show the refresh spinner. It is null before the menu exists and
     * when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null. onCreateOptionsMenu
     * starts the spinner when it finds this set, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. It is cleared by the OK button or a cancel.
     * It is saved, so a recreated screen can rebuild the dialog and skip the normal playlist age
     * limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheObserver cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index, kept while the
     * user passes the write-settings screen or the storage permission prompt. -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the player controls. applyThemeColors replaces both values in onCreate and again
     * when the toolbar swatch is ready. The active color marks controls and enabled mode icons,
     * the inactive color marks shuffle or repeat when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding means bindService was called and the connection has not yet been dropped by
     * onStop. Together with serviceBound it keeps onStart from binding twice and tells onStop
     * whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The menu flags below start as true and are only read here. They gate the context menu
     * entries for ringtone, notification, alarm and share, and the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blinker will apply to the elapsed-time label. It is flipped on every
     * blink.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. Task
     * callbacks use it to run dialog work after the current call has returned.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
     * onServiceConnected or refreshPlaylistView uses it once and then resets it, so a later
     * reconnect does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means the accent color has not been computed yet. It is used to build the fallback share
     * text.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation. Comparing it with the
     * no_track string tells whether the title bar is showing the placeholder.
     */
    private String statusText;
    /**
     * Connection to AudioService. On connect it hands this screen's playlist to the service or
     * takes over the service's matching one, then starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // get() on the binder's reference can yield null, so every use below checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshControls();

            // Restarts the time blink when the service is already paused on this same playlist, so
            // a pause that began before this screen existed is still shown.
            if (audioService != null && Audio366233.this.isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                // The service holds no tracks: give it this playlist without starting playback, at
                // start index 0 with autoplay off.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(pl)) {
                    playlist = pl;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                // A track asked for by the launching intent wins over pendingAutoPlay. Both are
                // cleared after use, so only one play request is sent.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons show the modes saved in preferences, not the service's own values.
            updateShuffleIcon(Audio366233.this.getSavedShuffleMode());
            updateRepeatIcon(Audio366233.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. serviceBinding stays set, so onStart will not bind
            // again until onStop resets both flags.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once connected it selects the shared cache file, loads this
     * screen's own cache data, and starts CacheSyncTask. That task needs both the playlist and the
     * cache service, and onStop keeps a reference to it so it can be cancelled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Audio366233_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio366233.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache binding is gone, so the cache status reference is dropped as well.
            cacheStatus = null;
        }
    };
    /**
     * Each run flips the elapsed-time label between visible and invisible, which makes the time
     * flash while playback is paused. stopBlinking halts it and leaves the label visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time forward once a second. It reposts itself only while the
     * service reports playing, so it stops by itself after a pause or stop; refreshControls starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentSeek = audioService.getPosition();

                // getPosition returns -1 when no position is known. In that case the label shows
                // 0:00 instead of a formatted time.
                if (currentSeek != -1) {
                    seekBar.setProgress(currentSeek);
                    setCurrentTimeText(TimeFormatter.format(currentSeek));
                } else {
                    seekBar.setProgress(currentSeek);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Title "Song" with album "A", no artist and year "2001"
     * gives "Song (A, 2001)". If showsUrl is true, a space and the URI follow. A track without a
     * title uses its URI alone and drops the other fields.
     */
    private String formatTrackLabel(AudioItem track)
    {
        String trackLabel = "";

        if (track != null)
        {
            if (track.title != null && track.title.length() > 0)
            {
                trackLabel = track.title;

                String albumName = track.album;
                String artistName = track.artist;
                String releaseYear = track.year;

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = releaseYear != null && releaseYear.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty. The fields present are joined with ", " in that order, so artist "B"
                // alone gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackLabel += " (";

                    if (hasAlbum)
                    {
                        trackLabel += albumName;

                        if (hasArtist)
                        {
                            trackLabel += ", " + artistName;
                        }

                        if (hasYear)
                        {
                            trackLabel += ", " + releaseYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackLabel += artistName;

                        if (hasYear)
                        {
                            trackLabel += ", " + releaseYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackLabel += releaseYear;
                    }

                    trackLabel += ")";
                }

                if (track.showsUrl())
                {
                    if (trackLabel.length() > 0)
                    {
                        trackLabel += " ";
                    }

                    trackLabel += track.uri;
                }
            }
            else
            {
                if (track.uri != null && track.uri.length() > 0)
                {
                    trackLabel = track.uri;
                }
            }
        }

        // The label is always wrapped in the listening_to format string, even when it is empty,
        // for example when track is null.
        trackLabel = getString(R.string.listening_to, trackLabel);

        return trackLabel;
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes from the adapter are ignored, so no intent is sent and the current
        // index does not change.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id selects the action and its item id carries the track index;
        // onContextItemSelected reads both. Nothing is added for an invalid index, and the track
        // info entry (group 6) appears only when the track exists.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is shown only on devices with a phone radio, the same test
            // setItemAsSound applies before setting a ringtone.
            if (ringtoneMenuEnabled && hasCellularPhone())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366233_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Navigating up to the parent screen is offered only under the "material" theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses to open the system
        // write-settings screen. The result code is ignored and canWriteSettings is checked again.
        // If access is now granted, the stored type and index go on to the storage permission
        // step; otherwise they are cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Routes each transport or mode button of the music controls by view id. Every branch
        // returns, so unknown ids do nothing.
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, so pressing
                    // play here moves playback to these tracks. It starts at the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    i.putExtra("com.wellemex.soyluna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.wellemex.soyluna.extra.PLAYER_TYPE", 0);

                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(i);
                }
                return;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(i);
                }
                return;
            }
            case R.id.prev: {
                // If the service is playing this playlist, it is asked to rewind. Otherwise only
                // the local current index moves back and the list is redrawn; no sound starts.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());

                    startService(i);
                } else if (playlist != null) {
                    playlist.playPrevious();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case R.id.next: {
                // Same pattern as previous: skip in the service when it plays this playlist,
                // otherwise advance the local index as a manual step and redraw.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, with a toast naming the new mode.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            case R.id.indicator_repeat:
                final Playlist.RepeatMode repeatMode;

                repeatMode = getSavedRepeatMode();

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
                }

                return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu. -1 means no track, and
        // such items go to the superclass.
        final int itemSelected = item.getItemId();

        if (itemSelected == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
            // write-settings access they go straight to the storage permission step; otherwise the
            // type and index are stored and the user is asked first. A disabled flag falls through
            // to return true.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemSelected);
                    } else {
                        requestWriteSettingsPermission(1, itemSelected);
                    }

                    return true;
                }

                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemSelected);
                    } else {
                        requestWriteSettingsPermission(2, itemSelected);
                    }

                    return true;
                }

                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemSelected);
                    } else {
                        requestWriteSettingsPermission(3, itemSelected);
                    }

                    return true;
                }

                break;
            case 4:
                if (shareMenuEnabled) {
                    // Share. Errors show a toast and send nothing. A share intent is started only
                    // when label text was built for an existing track.
                    int errorMessageId = 0;
                    String listeningText = null;
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemSelected);

                        if (track != null) {
                            listeningText = formatTrackLabel(track);

                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        ShareTextBuilder.getFallbackText(this, accentColor));
                            }
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (errorMessageId != 0) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }

                    if (listeningText != null) {
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            case 6: {
                // Track info. The track is remembered and progress dialog 3 is shown; its
                // onPrepareDialog starts the fetch based on gettingTrackItem.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemSelected);

                    if (track != null) {
                        track.source.isStream();

                        gettingTrackItem = track;
                        showDialog(3);
                    }
                }

                return true;
            }
            case 11: { // Download track
                // Only cacheable, non-stream tracks are downloaded. A PendingIntent is built that
                // plays this index in this playlist once the download ends. It carries a second
                // PendingIntent that loads the saved playlist file.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemSelected);

                    if (track != null && track.isCacheable()
                            && !track.source.isStream()) {
                        // Two separate request codes from RequestCodeGenerator keep the two
                        // PendingIntents apart. Android would reuse one PendingIntent for a
                        // matching intent with the same request code.
                        final int downloadRequestCode = RequestCodeGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = track.title;
                        Intent trackIntent = new Intent("com.wellemex.soyluna.audio.action.PLAY", null, this,
                                AudioService.class);

                        trackIntent.putExtra("com.wellemex.soyluna.extra.TRACK_INDEX", itemSelected);
                        trackIntent.putExtra("com.wellemex.soyluna.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            trackIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        trackIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio366233_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.wellemex.soyluna.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylist = Audio366233_PlaylistManager.createLoadIntent(this, "Audio366233_playlist.json");

                        trackIntent.putExtra("com.wellemex.soyluna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(),
                                        loadPlaylist, 0));

                        PendingIntent autoPlay = PendingIntent.getService(this, downloadRequestCode,
                                trackIntent, 0);

                        // With the cache service bound the download is requested directly.
                        // Otherwise the same request, including the autoplay PendingIntent, is
                        // sent as a DOWNLOAD intent that starts the service.
                        if (autoPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true,
                                        autoPlay);
                            } else {
                                Intent i = new Intent("com.wellemex.soyluna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                i.putExtra("com.wellemex.soyluna.extra.FROM_URI", track.uri);
                                i.putExtra("com.wellemex.soyluna.extra.AUTOPLAY", true);
                                i.putExtra("com.wellemex.soyluna.extra.AUTOPLAY_INTENT", autoPlay);

                                startService(i);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }
            case 12: { // Start download
                // Downloads without autoplay, under the same cacheable, non-stream rule. The
                // service is called directly when bound, otherwise reached through a DOWNLOAD
                // intent with AUTOPLAY false.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemSelected);

                    if (track != null && track.isCacheable()
                            && !track.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(track.uri);
                        } else {
                            Intent i = new Intent("com.wellemex.soyluna.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            i.putExtra("com.wellemex.soyluna.extra.FROM_URI", track.uri);
                            i.putExtra("com.wellemex.soyluna.extra.AUTOPLAY", false);

                            startService(i);
                        }

                        return true;
                    }
                }

                return true;
            }
            case 13: {
                // Cancelling a download needs a bound cache service. Without one the item is still
                // reported as handled.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(itemSelected);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);

                        return true;
                    }
                }

                return true;
            }
            // Both groups play the chosen track through the same path as a tap in the list.
            case 14:
            case 15: {
                playTrack(itemSelected);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case 16: { // Pause track
                // Pause acts only when the service holds a matching playlist and the chosen index
                // is its current track. Autoplay is turned off first, so the service does not
                // start another track on its own.
                boolean isCurrentTrack = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemSelected)) {
                            isCurrentTrack = true;
                        }
                    }
                }

                if (isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(i);
                }

                return true;
            }
            case 17: { // Stop track
                // Stop follows the same current-track test as pause and then sends the service's
                // stop action.
                boolean isCurrentTrack = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemSelected)) {
                            isCurrentTrack = true;
                        }
                    }
                }

                if (isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(i);
                }

                return true;
            }
            case 18: {
                // Resets a track's progress to zero. For the current track the service seeks to 0
                // as well, and the cached progress is zeroed when the cache service is bound. Any
                // other track needs the cache service. The list is redrawn only when something
                // changed.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean cacheUpdated = false;

                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemSelected)) {
                            isCurrentTrack = true;
                        }

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUrl(itemSelected), 0);
                            }

                            cacheUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemSelected), 0);
                            cacheUpdated = true;
                        }

                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return true;
                        }
                    }
                }

                return true;
            }
            case 19: { // Delete downloaded track
                // Deletes the cached copy, directly when the cache service is bound, otherwise
                // through a DELETE intent that starts it.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemSelected);

                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent i = new Intent("com.wellemex.soyluna.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            i.putExtra("com.wellemex.soyluna.extra.FROM_URI", track.uri);

                            startService(i);
                        }

                        return true;
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached through break, when a group's enable flag is off or sharing built no intent. The
        // item still counts as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub must be inflated before the buttons can be found,
        // state must be restored before the playlist is chosen, and theme colors are applied last
        // to the views found by then.
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio366233_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the root id from its own file instead
            // of taking a new one.
            stub.setInflatedId(-1);

            View stubView = stub.inflate();

            if (stubView == null) {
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

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is taken to exist. It is never null-checked here, and later methods
        // use playlistView directly.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ShareTextBuilder.getAccentColor(this);
        }

        // Set when the track info dialog was showing or being fetched.
        boolean trackInfoPending = false;

        // Restores the track info and menu state saved by onSaveInstanceState. trackInfoPending
        // becomes true when the dialog was open or a fetch was running, which changes the playlist
        // age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status
            statusText = savedInstanceState.getString("StatusText");
            // Status text
            if (statusText != null) {
                // Shows the saved status at once, before any service connection exists to refresh
                // it.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Playlist
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent queryIntent = getIntent();

        if (queryIntent != null) {
            // A track index requested by the launcher, used once the service and playlist are both
            // ready.
            autoPlayTrack = queryIntent.getIntExtra("AutoPlayTrack", -1);

            queryIntent.getBooleanExtra("fromNotification", false);
        }

        boolean managerLoading;

        pendingAutoPlay = false;

        // If the manager is already loading, no new load or build starts here. playlist stays null
        // until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers one.
        managerLoading = Audio366233_PlaylistManager.isLoading(this);

        if (!managerLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio366233_track_types,
                    R.array.Audio366233_track_files);

            // A plain playlist is built at once from the four resource arrays, with the saved
            // shuffle and repeat modes and this class as owner, and shown right away.
            if (!playlistExpandable) {
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.path = "Audio366233/playlist_832988_702461_366233";

                Playlist.Builder trackBuilder = builder.addTracks(this,
                        R.array.Audio366233_track_files,
                        R.array.Audio366233_track_titles,
                        R.array.Audio366233_track_descriptions,
                        R.array.Audio366233_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            } else {
                // An expandable playlist is requested from the manager's saved file and arrives
                // later by broadcast. 86400000 ms is 24 hours. While the info dialog is open or
                // being fetched, 0 is passed instead.
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
        } else {
            // A fresh start during a load decides the refresh action from the arrays. After
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio366233_track_types,
                        R.array.Audio366233_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner starts. The menu may not exist yet, in
            // which case progressWhenReady defers the spinner.
            if (Audio366233_PlaylistManager.isExpanding(this)) {
                beginRefreshIndicator();
            }
        }

        // The hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdsHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the toolbar theme's primary color until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Its inflated view is kept in trackInfoView so onPrepareDialog
        // can fill it on each show. Dialog 3 is the wait spinner shown during a fetch.
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from reading
                        // the scroll offset and stops a recreated screen from showing the dialog
                        // again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and forgets the track.
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always on the toolbar with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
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

        // refreshItem is kept only when the refresh action is wanted. A spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                beginRefreshIndicator();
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

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdsHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Stops any running info fetch and drops references to it and to the service, so a late
        // callback finds nothing left to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.share: {
                // Share prefers the service's now-playing title unless it equals the no_track
                // placeholder, then adds the item URI when showsUrl is true. Without a service
                // track it uses the local current item. If the text is still empty, a generic line
                // is used.
                String listeningText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();

                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null && serviceItem.showsUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += serviceItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        listeningText = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ShareTextBuilder.getFallbackText(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(i);
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them. The
            // repeat entries need a playlist to count as handled.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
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
            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track info dialog from the trackInfo fields, and in case 3 starts the fetch
        // that will later fill them.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is set and the view exists.
                // Otherwise the dialog keeps whatever it showed before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View heading;

                    text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section is a heading, a divider line and a text. All three are shown
                    // when the value is non-empty and all are GONE otherwise. The same pattern
                    // repeats for album, year, stream info and description.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Only the description restores the saved scroll offset. It is posted
                            // so it runs after the dialog lays out; before that there is nothing
                            // to scroll.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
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

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:
                // Chooses a fetch by track kind: stream metadata for streams, file metadata for
                // asset tracks, remote metadata for everything else. Results reach showTrackInfo
                // or a runnable through the listener classes.
                final AudioItem trackItem = gettingTrackItem;

                if (trackItem != null) {
                    if (trackItem.source.isStream()) {
                        // A stream whose URI equals lastBadUrl, or a null URI, skips the network
                        // fetch and goes straight to the dialog with empty stream info.
                        if (isNotLastBadUrl(trackItem.uri)) {
                            gettingTrackItem = trackItem;

                            Audio366233_ShoutcastInfoListener listener = new Audio366233_ShoutcastInfoListener(this, trackItem);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackItem = trackItem;

                        Audio366233_TrackInfoListener listener = new Audio366233_TrackInfoListener(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
                            trackInfoTask = assetLoader;

                            try {
                                String uri = trackItem.uri;
                                // Asset paths are relative to the playlist folder. Folder "music"
                                // and URI "a.mp3" open "music/a.mp3", while a null or empty folder
                                // leaves the URI as it is.
                                String folder = playlist.folder;

                                // Add folder name if needed.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and track are cleared
                                // and the failure runnable is posted, so it runs after this
                                // prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio366233_AssetInfoFailedRunnable(this, trackItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // There is no track to fetch, for example after a recreation without a pending
                    // fetch, so a reset runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio366233_ResetTrackInfoRunnable(this));
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the saved modes. Any repeat
        // value other than ONE_TRACK or ALL_TRACKS ticks Off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int itemId;

                itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem theItem = submenu.findItem(itemId);

                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId;

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;

                        break;
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;

                        break;
                }

                MenuItem theItem = submenu.findItem(itemId);

                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 equal the sound types used by setAsSoundWithPermission. An empty
        // result array means the prompt was dismissed. On a grant the stored track index is set as
        // the matching RingtoneManager type. The pending values are cleared for every request
        // code.
        boolean shouldSetSound = false;

        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shouldSetSound = true;
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (shouldSetSound) {
            int type = 0;

            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }

            final int trackIndex = pendingTrackIndex;

            setItemAsSound(trackIndex, type);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // An expandable playlist is refreshed from the manager's saved status each time the screen
        // comes back: EXPANDED runs the expansion again, SAVED reloads the file with the 24-hour
        // limit, and any other status does nothing.
        super.onRestart();

        // Load playlist from manager.
        if (playlistExpandable) {
            AdsHelper.onRestart();

            PlaylistStatus status = Audio366233_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last value, restored or reset by showTrackInfo, is saved.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binding starts at most once, because serviceBinding stays set until onStop unbinds. The
     * three receivers are registered with the local broadcast manager here and unregistered in
     * onStop, so they only run while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a change to the player setting takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.wellemex.soyluna.audio.action.START", null, this, AudioService.class);

            i.putExtra("com.wellemex.soyluna.extra.PLAYER_TYPE", 0);

            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("com.wellemex.soyluna.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellemex.soyluna.broadcast.STATE_CHANGED");

            filter.addAction("com.wellemex.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellemex.soyluna.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellemex.soyluna.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellemex.soyluna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellemex.soyluna.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.wellemex.soyluna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any connection exists, so the controls first show the idle state.
        // onServiceConnected refreshes them again.
        refreshControls();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already under way, then cancels the cache
        // sync, unbinds both services, unregisters the receivers, drops cached views and stops the
        // spinner.
        super.onStop();

        if (playlistExpandable && !Audio366233_PlaylistManager.isSaving(this)) {
            savePlaylistToManager();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar makes progressUpdater's next run do nothing, which ends its loop.
        // Nulling the title view makes the next refresh look it up and set it again.
        trackTitleView = null;
        seekBar = null;

        endRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // Make music bar match toolbar's color.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor from the given color, or with -1 from the toolbar theme's primary color,
     * then derives inactiveColor by tinting it with that style. Play, pause, previous, next and
     * the time and title labels get the active color; shuffle and repeat get the inactive one.
     */
    private void applyThemeColors(int themeAccentColor) {
        int resourceId;

        if (themeAccentColor == -1) {
            resourceId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

            if (resourceId != 0) {
                themeAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, resourceId));
                this.activeColor = themeAccentColor;
            }
        } else {
            this.activeColor = themeAccentColor;
        }

        // inactiveColor starts equal to activeColor and stays so when the theme has no toolbar
        // style.
        this.inactiveColor = this.activeColor;

        resourceId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            this.inactiveColor = ThemeUtils.getTintedColor(ThemeUtils.resolveStyle(this, resourceId), this.activeColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    /**
     * Puts a progress bar in place of the refresh icon when the menu item exists. Otherwise it
     * records the request for onCreateOptionsMenu.
     */
    private void beginRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M, changing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void endRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    private void expandPlaylist() {
        // The manager receives a fresh playlist holding only the path, source, saved modes and
        // owner before the EXPAND intent is sent. It reads the tracks from the four array resource
        // ids, saves the result to the JSON file, and answers with a PLAYLIST_EXPANDED broadcast.
        Intent i = new Intent("com.wellemex.soyluna.Audio366233.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio366233_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.path = "Audio366233/playlist_832988_702461_366233";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio366233_PlaylistManager.setLoadedPlaylist(builder.build());

        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366233_track_files);
        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366233_track_titles);
        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366233_track_descriptions);
        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366233_track_types);

        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", "Audio366233_playlist.json");

        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        beginRefreshIndicator();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
     * which holds list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.wellemex.soyluna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, with OFF when none is stored. The playlist, service and default
     * fallbacks below are reached only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Default.
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as the repeat mode, for the shuffle mode under "PLAYLIST_MODE" with SEQUENTIAL
     * as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Default.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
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

    private boolean hasCellularPhone() {
        // Without a TelephonyManager the device is treated as having a phone. Otherwise only
        // PHONE_TYPE_NONE counts as no phone.
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the cached file exists
     * on disk at the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URI counts as bad, so track info never fetches for it.
     */
    private boolean isNotLastBadUrl(String trackUrl) {
        boolean notLastBadUrl = true;

        if (trackUrl == null) {
            notLastBadUrl = false;
        } else if (trackUrl.equals(lastBadUrl)) {
            notLastBadUrl = false;
        }

        return notLastBadUrl;
    }

    /**
     * True when the service's playlist matches this one. It says nothing about whether audio is
     * playing; callers check that separately.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;

        if (audioService != null) {
            if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                isThisPlaylist = true;
            }
        }

        return isThisPlaylist;
    }

    /**
     * Asks the manager to load the playlist file, accepting it only if it is no older than
     * allowableAge milliseconds. The result comes back as a broadcast.
     */
    private void loadPlaylist(long allowableAge) {
        Intent i = new Intent("com.wellemex.soyluna.Audio366233.PlaylistManager.action.LOAD", null, this,
                Audio366233_PlaylistManager.class);

        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", "Audio366233_playlist.json");
        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.MAX_AGE_MILLISECS", allowableAge);

        startService(i);
    }

    /**
     * Gives pl to the service while keeping the service's current track. At both call sites
     * playlist was just set to pl, so the isEqualTo test compares the service's list with the new
     * one.
     */
    private void mergeIntoService(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.beginUpdate();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that differs and does not match pl belongs to other
                    // content. The method returns early and the service keeps its own list.
                    if (!servicePlaylist.matches(pl)) {
                        return;
                    }

                    // Set correct position, which may have changed when the playlist was loaded.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or points at an item other than the one
                    // playing, the position is looked up in pl: first the same item, then the same
                    // URI. For example, a playing track now at index 4 of pl sets pl's current
                    // index to 4.
                    if (trackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = pl.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (pl.isValidIndex(trackIndex)) {
                        pl.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state, so the list shows the
                // right playing or paused mark.
                pl.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the current index, then plays only if the adapter has an item at that position and the
     * service is known. The service gets the playlist before the play intent, so the index refers
     * to these tracks.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.wellemex.soyluna.extra.TRACK_INDEX", position);

            startService(i);

            // Force update.
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind it, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. Everything
     * depends on the seek bar being in the layout.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when its view was dropped, no status is known, or
                    // the placeholder is showing, so an error or stream text already shown stays
                    // in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentSeek = audioService.getPosition();
                    String currentTimeText;

                    if (currentSeek != -1) {
                        seekBar.setProgress(currentSeek);
                        currentTimeText = TimeFormatter.format(currentSeek);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);

                    String totalTimeText;
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every refresh. A drag seeks only when this
                // playlist is playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // User moved the slider so adjust playback position.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is missing or busy with another playlist: the bar is disabled and
                // reset, the placeholder title shows, blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
     * saved by savePlaybackState and handles any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio366233));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // "listIndex" is the first fully visible row saved by savePlaybackState, 0 when none
            // was saved.
            int trackIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        boolean isSameTitle;

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                Playlist servicePlaylist = audioService.getPlaylist();

                isSameTitle = playlist.matches(servicePlaylist);

                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it never interrupts current playback. Paused on this same playlist leaves the
                // service alone.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSameTitle) {
                    playTrack(trackIndex);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();

                isSameTitle = playlist.matches(servicePlaylist);

                if (audioService.isStopped()
                        || audioService.isPaused() && !isSameTitle) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request the method ends here and the flags stay as they are.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Stores the sound type and index, then asks the user for permission. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Cancel, back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.wellemex.soyluna"));
                                startActivityForResult(intent, 50);

                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is saved as 0.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen is
                    // paused or restarted.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistToManager() {
        Intent i = new Intent("com.wellemex.soyluna.Audio366233.PlaylistManager.action.SAVE", null, this, Audio366233_PlaylistManager.class);

        i.putExtra("com.wellemex.soyluna.PlaylistManager.extra.FILENAME", "Audio366233_playlist.json");

        // The playlist reaches the manager through a static slot set before the SAVE intent, so it
        // must be set first.
        Audio366233_PlaylistManager.setLoadedPlaylist(playlist);

        startService(i);
    }

    /**
     * Stores the type and index at the start, because when a prompt is needed the work ends in
     * onRequestPermissionsResult. The request code is the type itself (1, 2 or 3).
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        boolean hasPermission = true;

        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;

            // If the system says a rationale should be shown, the user first confirms a dialog and
            // the prompt follows on OK. Otherwise the prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio366233.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio366233.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }

        // With storage access already granted, the sound is set now and nothing is left pending.
        if (hasPermission) {
            switch (type) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, the playlist and item exist, the track is
     * not a live stream, and, for ringtones, that a phone radio is present. Each failure shows a
     * toast. The work then goes to SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setItemAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.source.isStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent i = new Intent(this, SetRingtoneService.class);

                i.putExtra("com.wellemex.soyluna.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.wellemex.soyluna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.wellemex.soyluna.SetRingtoneService.RINGTONE_TYPE", type);

                startService(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, saves it under
     * "REPEAT_MODE", and shows the message when one is given; menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffling the local list happens only on a switch to SHUFFLE; switching back to sequential
     * only changes the mode field. The service's list is reshuffled only when hasSameOrder reports
     * that its order differs from the local list, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons see the newest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The same click listener serves OK and Cancel, and tells them apart by the button code. The
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler. The posted work
     * drops the spinner, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo result) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    StringBuilder sb;

                    removeDialog(3);

                    // Stream info is used only when it is not the shared empty instance; the test
                    // compares identity. Title "Radio" with stream title "Song" gives "Radio", two
                    // line separators, then "Song".
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");

                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + line + line + result.getStreamTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Online status, current and unique listeners, peak, maximum and bitrate
                        // form one line each, using the platform line separator.
                        sb = new StringBuilder(getString(result.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(line).append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        sb.append(line).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(line).append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(line).append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so those sections are hidden.
                    // The description always comes from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    Audio366233.this.showingTrackInfo = true;

                    showDialog(2);

                    isNotLastBadUrl(trackItem.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused, so fast mode changes replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void stopBlinking() {
        // Only acts when the time view has been found; the label is left visible after the blink
        // stops.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this playlist. Exactly one of the two
        // buttons is visible.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS get the active tint, OFF the inactive one. The final setColorFilter
     * call replaces the filter set in the ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            final Resources current = getResources();
            boolean enabled = false;

            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(current.getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    enabled = true;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(current.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    enabled = true;
                    break;
                default:
                case OFF:
                    view.setImageDrawable(current.getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            view.setColorFilter(enabled ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint. Sequential sets the plain
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            final Resources current = getResources();
            int enabledColor = 0;

            switch (mode) {
                case SHUFFLE:
                    enabledColor = activeColor;

                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(current.getDrawable(R.drawable.ic_shuffle_black_24dp));

                    enabledColor = inactiveColor;
                    break;
            }

            button.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Runs in the background and reads the activity's fields directly. It reconciles every
     * playlist track's cache entry with the keep-files and auto-download settings and with the
     * service's playback state, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio366233 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadEnabled = CacheSettings.isKeepFiles();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current
                    // track, so no track here counts as current.
                    AudioItem currentTrack = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsCurrentTrack = item.matches(currentTrack);

                            if (activity.audioCacheService.isItemPresent(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // A flagged entry keeps its flag only if files are kept and its
                                // file exists. An unflagged DOWNLOADED entry gains the flag when
                                // both hold, and otherwise drops back to NONE.
                                if (cacheItem.flagged) {
                                    if (!(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);

                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }

                                // The state read here is the one from before the status updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries download when auto-download is on. A PLAYING or
                                // STREAMING entry that is not the service's current track becomes
                                // STOPPED.
                                if (autoDownloadEnabled
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.source.isStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !itemIsCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);

                                    cacheUpdated = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone in any other
                            // state.
                            if (isThisPlaylist && itemIsCurrentTrack) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(itemUri, newState);

                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the downloaded-file flags are
                    // reconciled; play states are left as they are.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.isItemPresent(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.flagged) {
                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService myCacheService = activity.audioCacheService;
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheUpdated = (Boolean) result;

            if (!isCancelled()) {
                if (cacheUpdated && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: it installs a loaded or expanded playlist,
     * expands when loading failed, and stops the spinner on expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or its list matches the old local one, and false without a service. In
                // that true case the service then gets the new list.
                boolean playing = audioService == null ? false : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().matches(playlist);
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist pl = Audio366233_PlaylistManager.getLoadedPlaylist();

                if (pl != null) {
                    playlist = pl;

                    // A loaded playlist takes the saved modes, so file contents never override the
                    // user's current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeIntoService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(Audio366233.this.getSavedShuffleMode());
                    updateRepeatIcon(Audio366233.this.getSavedRepeatMode());

                    // The loaded playlist, now carrying the saved modes, is written back through
                    // the manager.
                    savePlaylistToManager();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null && Audio366233.this.isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except for the write-back and control refresh. The spinner
                // stops whether or not a playlist arrived.
                boolean playing = audioService == null ? false : audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().matches(playlist);
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist pl = Audio366233_PlaylistManager.getLoadedPlaylist();

                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeIntoService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(Audio366233.this.getSavedShuffleMode());
                    updateRepeatIcon(Audio366233.this.getSavedRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                endRefreshIndicator();
            } else if ("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.wellemex.soyluna.Audio366233.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.wellemex.soyluna.PlaylistManager.extra.STATUS");
                // A status name arriving as an extra is turned back into the enum. Only an
                // expansion error stops the spinner; load and save errors are ignored.
                PlaylistStatus loadStatus = status == null ? null : PlaylistStatus.valueOf(status);

                if (loadStatus != null) {
                    switch (loadStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            endRefreshIndicator();

                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts. Neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.wellemex.soyluna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.wellemex.soyluna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Broadcasts about any other playlist are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.wellemex.soyluna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.wellemex.soyluna.extra.STATE");

                intent.getIntExtra("com.wellemex.soyluna.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state;

                // The state arrives as an enum name. Each case updates the buttons, time, blink
                // and title.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // When playback stops the title is cleared, unless it already shows the
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                }

                // The list is redrawn after every state change, so the row marks follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.wellemex.soyluna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.wellemex.soyluna.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.wellemex.soyluna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.wellemex.soyluna.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. While the service is stopped, new text is
                // blanked unless the placeholder is already showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.wellemex.soyluna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.wellemex.soyluna.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title when one is given.
                String message = intent.getStringExtra("com.wellemex.soyluna.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
