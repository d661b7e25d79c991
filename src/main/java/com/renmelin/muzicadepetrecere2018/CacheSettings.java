package com.renmelin.muzicadepetrecere2018;

import android.os.Environment;

/**
 * Conditions for the audio cache.
 */
public class CacheSettings {

    /**
     * Caching is possible: the external storage holding the cache directory is mounted.
     */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued items may be queued again. There is no setting for it, so it is always allowed.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
