package com.pelratra.studio.gifmaker.process;

import android.content.Context;

/**
 * The one media cache of the app, shared by every screen, with the router its results go to.
 */
public class MediaCache {
    private static MediaCache instance;
    private final Context context;
    private ResultRouter resultRouter;

    private MediaCache(Context context) {
        this.context = context;
    }

    /**
     * The cache keeps the application context, so no Activity is held after it is gone.
     */
    public static synchronized MediaCache getInstance(Context context) {
        if (instance == null) {
            instance = new MediaCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param resultRouter the router to hand results to, or null for none
     */
    public void setResultRouter(ResultRouter resultRouter) {
        this.resultRouter = resultRouter;
    }
}
