/*
 * The outer class is a plain data holder with public fields, and since its no-argument constructor
 * is private, new instances come from its nested classes or the copy constructor. PlaylistStore
 * reads into, or writes from, a playlist it owns, and tracks its progress in a volatile state that
 * another thread may set to CANCELLED. PlaylistExpander fills a fresh playlist from parallel
 * string arrays and returns it from build. The copy constructor takes a store's loaded playlist
 * and gives the caller a separate object with its own track list.
 */
package com.elratec.laguthomasaryaoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, artist, genre, album and year, and its tracks. A PlaylistStore reads
 * and writes one in the app's private files; a PlaylistExpander builds one from string arrays.
 */
public class Playlist
{
    /**
     * Immutable: all fields are final and set once in the constructor.
     */
    public static final class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String artist;
    public String genre;
    public String album;
    public int year;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so outside code gets a Playlist only from a store, an expander or the copy
     * constructor.
     */
    private Playlist()
    {
    }

    /**
     * The playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context)
    {
        // Reads the store's private playlist directly, which the enclosing class is allowed to do.
        final Playlist loaded = store.playlist;

        id = loaded.id;
        title = loaded.title;
        artist = loaded.artist;
        genre = loaded.genre;
        album = loaded.album;
        year = loaded.year;
        // Copies the list but shares the Track objects, which is enough because Track cannot
        // change.
        tracks.addAll(loaded.tracks);
    }

    /**
     * Reads and writes a playlist in the app's private file of a given name: the time of saving,
     * the playlist's fields, the track count and each track's file, title, description and type.
     * Setting state to CANCELLED stops a load between tracks, and a save before it starts.
     */
    public static class PlaylistStore
    {
        public enum StoreState
        {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by load and save at their
         * next check.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;

        public PlaylistStore()
        {
            // Starts with an empty playlist for load to fill.
            this(new Playlist());
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for an unreadable one.
         */
        public void load(Context context, String filename) throws IOException
        {
            // A store cancelled before the call does nothing and stays CANCELLED; no exception is
            // thrown, so the caller must check isCancelled.
            if (isCancelled())
            {
                return;
            }

            state = StoreState.RUNNING;

            // A missing file makes openFileInput throw before anything is read.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
            {
                // Fields are read in exactly the order save writes them; changing one side without
                // the other misreads every field after the change.
                timestamp = in.readLong();
                playlist.id = in.readUTF();
                playlist.title = in.readUTF();
                playlist.artist = in.readUTF();
                playlist.genre = in.readUTF();
                playlist.album = in.readUTF();
                playlist.year = in.readInt();

                // Cancellation is checked before each track, so a cancelled load keeps the tracks
                // read so far and stays CANCELLED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
                {
                    // Java evaluates arguments left to right, so the four reads fill file, title,
                    // description and type in the order save wrote them.
                    playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            }
            catch (IOException e)
            {
                // This also covers a short or damaged file, where readUTF or readInt hits the end
                // of the stream.
                state = StoreState.FAILED;
                throw e;
            }

            // A CANCELLED set during reading is kept, so callers can tell a partial load from a
            // complete one.
            if (!isCancelled())
            {
                state = StoreState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            if (isCancelled())
            {
                return;
            }

            state = StoreState.RUNNING;
            // Written as the first field so load can restore it; PlaylistManager compares it with
            // the current time to judge the playlist's age.
            timestamp = System.currentTimeMillis();

            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
            {
                out.writeLong(timestamp);
                // text turns null into the empty string because writeUTF needs a non-null string,
                // so after a reload these fields come back empty, not null.
                out.writeUTF(text(playlist.id));
                out.writeUTF(text(playlist.title));
                out.writeUTF(text(playlist.artist));
                out.writeUTF(text(playlist.genre));
                out.writeUTF(text(playlist.album));
                out.writeInt(playlist.year);
                // The count is written before the tracks so load knows how many follow.
                out.writeInt(playlist.tracks.size());

                for (Track track : playlist.tracks)
                {
                    out.writeUTF(text(track.file));
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.type));
                }
            }
            catch (IOException e)
            {
                state = StoreState.FAILED;
                throw e;
            }

            // Set unconditionally, so a cancel that arrives after the opening check is replaced by
            // DONE once the write finishes.
            state = StoreState.DONE;
        }
    }

    /**
     * Builds a playlist with the given id and title, the artist, genre, album and year set on the
     * expander, and one track per entry of the arrays given to addTracks.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState
        {
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        /**
         * Volatile because cancel may run on another thread while addTracks checks it between
         * tracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String artist;
        public String genre;
        public String album;
        public int year;

        /**
         * build returns this same object, not a copy.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title)
        {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Shares a lock with build, so a cancel lands either before build, which then returns
         * null, or after build has already returned the playlist.
         */
        public synchronized void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds a track for each file; a title, description or type missing from a shorter array
         * is left empty. Stops once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            synchronized (this)
            {
                // Only a PENDING expander moves to RUNNING; one already CANCELLED stays so and
                // adds nothing.
                if (state == ExpanderState.PENDING)
                {
                    state = ExpanderState.RUNNING;
                }
            }

            // The number of files sets the track count, and the cancel check before each track
            // keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                // With 3 files and 2 titles, entry(titles, 2) returns the empty string as the
                // third track's title.
                playlist.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }

            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public synchronized Playlist build()
        {
            // The cancel check and the copying of the fields run under the same lock as cancel, so
            // the two cannot interleave.
            if (isCancelled())
            {
                return null;
            }

            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.year = year;
            // Marks the expander finished; PlaylistManager.onDestroy leaves an EXPANDED expander
            // alone.
            state = ExpanderState.EXPANDED;

            return playlist;
        }

        private static String entry(String[] values, int index)
        {
            // An index past the end of a shorter array falls back to the empty string; values
            // itself must not be null.
            return index < values.length ? values[index] : "";
        }
    }

    /**
     * Used by the store's save so that null fields are written as empty strings.
     */
    private static String text(String value)
    {
        return value == null ? "" : value;
    }
}
