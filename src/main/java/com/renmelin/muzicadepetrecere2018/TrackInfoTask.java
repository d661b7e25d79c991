package com.renmelin.muzicadepetrecere2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common supertype of the track-info fetches. Not generic, so a base-typed field can run
 * {@code execute(String)} as well as {@code execute(AssetFileDescriptor)}. Results arrive on the
 * main thread; after {@code cancel(true)} nothing is delivered.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /**
     * Receives the result of any of the three tasks.
     */
    public interface Listener {
        /**
         * @param info the stream status, {@link TrackInfo2#empty()} for file tasks, or null when
         *             a stream status could not be read.
         */
        void onTrackInfo(TrackInfo2 info);
    }

    /**
     * Base of the two tasks that read a file's tags: a {@link TrackInfoCallback} gets the tags
     * ("" where missing or on failure), a {@link Listener} gets {@link TrackInfo2#empty()}.
     */
    abstract static class TagTask extends TrackInfoTask {
        private final Listener listener;
        private final TrackInfoCallback callback;

        TagTask(Listener listener, TrackInfoCallback callback) {
            this.listener = listener;
            this.callback = callback;
        }

        /** Points the retriever at the task's input. */
        abstract void setDataSource(MediaMetadataRetriever retriever, Object input) throws IOException;

        @Override
        protected Object doInBackground(Object... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, params[0]);
                return readTags(retriever);
            } catch (RuntimeException | IOException e) {
                return new TrackInfo();
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (listener != null) {
                listener.onTrackInfo(TrackInfo2.empty());
            }
            if (callback != null) {
                callback.onTrackInfo((TrackInfo) result);
            }
        }
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
