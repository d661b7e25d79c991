package com.renmelin.muzicadepetrecere2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. {@code execute(AssetFileDescriptor)}; the descriptor is closed
 * once the retriever has it.
 */
public class AssetInfoTask extends TrackInfoTask.TagTask {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    public AssetInfoTask(TrackInfoCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object input) throws IOException {
        AssetFileDescriptor afd = (AssetFileDescriptor) input;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
