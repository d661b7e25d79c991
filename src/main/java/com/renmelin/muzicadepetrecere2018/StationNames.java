package com.renmelin.muzicadepetrecere2018;

import android.content.Context;

/**
 * Station names for the "listening to" text. This app holds one station, id 0.
 */
public class StationNames {

    /**
     * @return the id of this app's station: 0.
     */
    public static int getDefaultId(Context ctx) {
        return 0;
    }

    /**
     * @return the application label for id 0, "" for any other id.
     */
    public static String getName(Context ctx, int id) {
        if (id != 0) {
            return "";
        }
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
