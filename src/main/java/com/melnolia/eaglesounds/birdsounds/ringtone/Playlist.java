package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of bird sounds. It is read from, and written to, the app's private files by a
 * {@link Loader}, and completed with its tracks by an {@link Expander}.
 */
public class Playlist {
    /**
     * The playlist file starts with this, so that another file is told apart from a playlist.
     */
    private static final String FILE_HEADER = "Playlist 1";

    public final String id;
    public final String name;
    public final String description;
    public final long creationDate;
    public final long modificationDate;
    public final int version;
    public final List<Track> tracks;

    private Playlist(String id, String name, String description, long creationDate,
                     long modificationDate, int version, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.creationDate = creationDate;
        this.modificationDate = modificationDate;
        this.version = version;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Creates the playlist that the loader has read.
     *
     * @param loader  a loader whose load has finished
     * @param context {@link Context}
     */
    Playlist(Loader loader, Context context) {
        this(loader.playlist.id, loader.playlist.name, loader.playlist.description,
                loader.playlist.creationDate, loader.playlist.modificationDate,
                loader.playlist.version, loader.playlist.tracks);
    }

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist from a file in the app's private files, or writes one there. The file holds
     * the header, the time it was saved, the playlist's fields and its tracks, in the encoding of
     * {@link DataOutputStream}.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                    when the file can't be read
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(fileName)))) {
                String header;
                try {
                    header = in.readUTF();
                } catch (IOException e) {
                    header = null;
                }
                if (!FILE_HEADER.equals(header)) {
                    state = State.FAILED;
                    return;
                }
                long savedAt = in.readLong();
                String id = in.readUTF();
                String name = in.readUTF();
                String description = in.readUTF();
                long creationDate = in.readLong();
                long modificationDate = in.readLong();
                int version = in.readInt();
                int count = in.readInt();
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                timestamp = savedAt;
                playlist = new Playlist(id, name, description, creationDate, modificationDate,
                        version, tracks);
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                out.writeUTF(FILE_HEADER);
                out.writeLong(System.currentTimeMillis());
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                out.writeUTF(playlist.description);
                out.writeLong(playlist.creationDate);
                out.writeLong(playlist.modificationDate);
                out.writeInt(playlist.version);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            }
            state = State.FINISHED;
        }
    }

    /**
     * Completes a playlist with its tracks, one for each index of the given arrays.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String description = "";
        public long creationDate;
        public long modificationDate;
        public int version;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Stops at the first index reached after a cancel.
         *
         * @return this expander, whose {@link #build()} gives the complete playlist
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions,
                               String[] trackTypes) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(id, name, description, creationDate, modificationDate, version,
                    tracks);
        }
    }
}
