/*
 * Handles three jobs started by intents: LOAD reads a saved playlist and checks its age, EXPAND
 * rebuilds the current playlist's tracks from string-array resources, and SAVE writes the playlist
 * back. Each job records its progress through setStatus, which updates the volatile field and also
 * commits the value to SharedPreferences, so other components can poll it through readStatus and
 * the helpers built on it. Results go out as local broadcasts carrying the filename, playlist id
 * or status, while the playlist itself is kept in the static currentPlaylist and handed to
 * AudioService. The loader and expander fields connect the worker thread with the main thread,
 * where CANCEL and onDestroy mark the running work cancelled.
 */
package com.elratec.laguthomasaryaoffline;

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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, because a queued intent would only be handled
 * after the current work finishes.
 */
public class PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile LoadStatus status;
    /**
     * Set in onCreate, which runs before any intent is handled, so onHandleIntent uses it without
     * a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance, which is destroyed whenever its
     * queue empties.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, so it affects every later intent this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * The name labels the IntentService worker thread.
     */
    public PlaylistManager()
    {
        super("PlaylistManager");

        // Only the field starts as UNKNOWN; nothing is written to preferences until the first
        // setStatus.
        status = LoadStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader field also holds the store used for saving, so a save in progress is not
        // marked cancelled.
        if (status != LoadStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistStore.StoreState.PENDING || loader.state == Playlist.PlaylistStore.StoreState.RUNNING))
        {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // Only an expander still PENDING or RUNNING is cancelled, so an EXPANDED one, whose
        // playlist is already built, keeps its state.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
        {
            expander.cancel();
        }

        // The flags are set before super.onDestroy stops the worker's looper, so a job that is
        // still running sees them at its next check.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Persisted before any work so isLoadingOrExpanding() sees LOADING while the file
                // is read.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 h (86400000 ms). createLoadIntent() passes 0, which turns the
                // age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename gives ERROR_LOADING, and the error broadcast then
                // has no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    // status is already ERROR_LOADING here, so the status extra of the broadcast
                    // reports it.
                    broadcastError(filename, null);
                }
                else
                {
                    // Blocks the worker thread until reading ends. On return, status is FRESH,
                    // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the store was
                    // cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns and overrides the FRESH or
                    // STALE status set inside loadPlaylist().
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // currentPlaylist keeps its old value here, although loadPlaylist may
                        // already have passed the freshly loaded playlist to AudioService.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        // Carries the filename but no playlist id, since no playlist is published.
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // notify listeners that the playlist has been loaded
                                final Intent broadcastIntent = new Intent();
                                // Because CATEGORY_DEFAULT is added, a receiver's IntentFilter
                                // must list that category too, or LocalBroadcastManager will not
                                // deliver the broadcast.
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Receivers fetch the playlist through getCurrentPlaylist(); only
                                // its id travels in the intent.
                                currentPlaylist = playlist; // set before broadcasting
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // LocalBroadcastManager delivers asynchronously, so receivers run
                                // on the main thread after this call returns.
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // notify listeners that the playlist has not been loaded
                            final Intent broadcastIntent = new Intent();
                            // No error broadcast is sent on this path; PLAYLIST_NOT_LOADED is the
                            // only notice.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. It is
                            // still LOADING if the store reported FAILED.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Persisted first, so isExpanding and the other helpers report EXPANDING while the
                // resources are read.
                setStatus(LoadStatus.EXPANDING);

                // EXPAND works on the last loaded or set playlist. Without one it reports
                // ERROR_EXPANDING with no filename or id.
                final Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Captured up front so the error broadcasts below name the playlist that was
                    // being expanded.
                    final String playlistId = playlist.id;
                    // Assigned on every branch below, so the result checks that follow can test
                    // it.
                    final Playlist expandedPlaylist;

                    // All four extras must name string-array resources. The 0 default is never a
                    // valid resource id, and getStringArray throws for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Also names the file to save to when saveAfterExpanding holds.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist() then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL already received stops EXPAND here, before any resource is read.
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            expandedPlaylist = null;
                        }
                        else
                        {
                            final Resources res = getResources();
                            if (res == null)
                            {
                                expandedPlaylist = null;
                            }
                            else
                            {
                                // Kept in a field so CANCEL or onDestroy can reach it while
                                // addTracks() and build() run.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander == null)
                                {
                                    expandedPlaylist = null;
                                }
                                else
                                {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Album metadata is carried over from the current playlist,
                                    // while the tracks come only from the resources and the old
                                    // ones are not kept.
                                    expander.artist = playlist.artist;
                                    expander.genre = playlist.genre;
                                    expander.album = playlist.album;
                                    expander.year = playlist.year;

                                    // addTracks returns the expander itself, so build runs on the
                                    // same object, and build returns null if a cancel arrived
                                    // during addTracks.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation during the build wins over any result that was produced.
                    if ((expander != null && expander.isCancelled()))
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(LoadStatus.EXPANDED);

                        // AudioService gets the new playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // notify listeners that the playlist has been expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a later SAVE or EXPAND works on the expanded tracks.
                            currentPlaylist = expandedPlaylist; // set before broadcasting
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the broadcast on the same thread, so status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            // savePlaylist sets SAVING itself and reuses the loader field,
                            // replacing any store left over from an earlier LOAD.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached whenever no expanded playlist was produced and the expander is
                        // not marked cancelled.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets the same value again, after its argument checks pass.
                setStatus(LoadStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever was last loaded, expanded or set through setCurrentPlaylist().
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the store loaded and is fresh enough. Otherwise it returns null
     * and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null unless the age check passes.
        Playlist playlist = null;

        // A new store for each load, published in the volatile field before load starts, so a
        // CANCEL can reach it.
        loader = new Playlist.PlaylistStore();

        if (loader != null)
        {
            try
            {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();

                // Failures come out as FileNotFoundException or IOException and are handled by the
                // catches below.
                loader.load(this, filename);

                // A cancelled load leaves status at LOADING and returns null, and the caller then
                // reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.state == Playlist.PlaylistStore.StoreState.FAILED)
                {
                    // cancelled or failed: nothing was loaded
                }
                else
                {
                    final long age = now - loader.timestamp;

                    // maxAgeMillisecs <= 0 disables the check. A timestamp in the future gives a
                    // negative age and counts as stale. Example: a limit of 86400000 with a 25 h
                    // old timestamp gives an age of 90000000, so STALE.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs)
                    {
                        // The copy keeps the returned playlist separate from the store, which the
                        // next load or save replaces.
                        playlist = new Playlist(loader, this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService is told before the caller checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(LoadStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Must stay ahead of the IOException catch because FileNotFoundException is its
                // subclass.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Checked before SAVING is set, so a bad argument moves status straight from its previous
        // value to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(LoadStatus.SAVING);

            // Reuses the loader field so a CANCEL arriving during the save can mark this store
            // cancelled.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null)
            {
                // do nothing
            }
            else
            {
                try
                {
                    // Runs synchronously on the worker thread, so SAVED and its broadcast follow
                    // only after the file has been closed.
                    loader.save(this, filename);

                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches in-flight work.
     * stopSelf() then leads to onDestroy, which cancels again under its own conditions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Set first, so the current job sees it at its next test of cancelled even if it
                // is between the loader and expander checks.
                cancelled = true;

                if (loader != null)
                {
                    // Written straight to state, since PlaylistStore has no cancel method.
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service whatever start ids came later,
                // and onDestroy follows.
                stopSelf();
            }
        }

        // Queues every intent, CANCEL included; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(LoadStatus status)
    {
        this.status = status;
        // commit() writes synchronously, so readStatus() in another component sees the new value
        // at once.
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, LoadStatus status)
    {
        // readStatus reads the same file, so both must use PREFS_NAME.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by name; readStatus turns it back into a LoadStatus with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if nothing is stored. valueOf() throws for a stored name no longer in
     * LoadStatus, so renaming a constant breaks values already saved.
     */
    static LoadStatus readStatus(ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;

        // Any ContextWrapper of the app, such as an Activity or this service, reads the same
        // preferences file.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // contains is checked first, so a missing key gives UNKNOWN without calling valueOf.
        if (prefs != null && prefs.contains(STATUS))
        {
            status = LoadStatus.valueOf(prefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Null arguments are left out of the intent; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever status was set last, so callers must call setStatus before
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // notify listeners that the playlist has been saved
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers of PLAYLIST_LOADED and PLAYLIST_EXPANDED read the playlist here, since those
     * broadcasts carry only its id.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on, without loading one.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a shorter
     * prefix.
     */
    public static String getActionPrefix()
    {
        return "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.";
    }

    /**
     * These helpers read the persisted status, so they work from any component without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Example: while a load runs this returns true; once LOAD ends with FRESH it returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final LoadStatus loadStatus = readStatus(context);

        return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final LoadStatus loadStatus = readStatus(context);

        return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent aimed at this class, so it is delivered here whatever other
     * component declares the same action.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Preference key under which the status name is stored.
     */
    private static final String STATUS = "STATUS";
    /**
     * Name of the SharedPreferences file that setStatus and readStatus share.
     */
    private static final String PREFS_NAME = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager";

    /**
     * Actions must match exactly, since onHandleIntent and onStartCommand compare them with
     * equals.
     */
    static final String ACTION_LOAD = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.action.CANCEL";

    /**
     * These go out only through LocalBroadcastManager, so receivers must register there rather
     * than with the system.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.elratec.laguthomasaryaoffline.Audioplayer_1597141311_063e99d84b.PlaylistManager.broadcast.ERROR";

    /**
     * The same extra keys are used in incoming intents and outgoing broadcasts; EXTRA_FILENAME,
     * for example, appears in both.
     */
    static final String EXTRA_FILENAME = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elratec.laguthomasaryaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Holds the last expander until the next EXPAND replaces it.
     */
    private volatile Playlist.PlaylistExpander expander;
}
