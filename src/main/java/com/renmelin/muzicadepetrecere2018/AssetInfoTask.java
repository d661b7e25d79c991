package com.renmelin.muzicadepetrecere2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. {@code execute(AssetFileDescriptor)}; the descriptor is closed
 * afterwards.
 */
public class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoTask.Listener listener;
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public AssetInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing more to free
            }
            try {
                afd.close();
            } catch (IOException ignored) {
                // already closed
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
