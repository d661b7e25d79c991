package com.renmelin.muzicadepetrecere2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. {@code execute(String url)}.
 */
public class StreamMetadataTask extends TrackInfoTask {
    private final TrackInfoTask.Listener listener;
    private final TrackInfoCallback callback;

    public StreamMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public StreamMetadataTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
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
