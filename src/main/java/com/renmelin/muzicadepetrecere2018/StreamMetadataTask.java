/*
 * Reads a remote file's tags: TagTask's doInBackground passes the url string here, and the tags go
 * to whichever of the listener or callback was given.
 */
package com.renmelin.muzicadepetrecere2018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. {@code execute(String url)}.
 */
public class StreamMetadataTask extends TrackInfoTask.TagTask {

    public StreamMetadataTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    public StreamMetadataTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object input) {
        retriever.setDataSource((String) input, new HashMap<String, String>());
    }
}
