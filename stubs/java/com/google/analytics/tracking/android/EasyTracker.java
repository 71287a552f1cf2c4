/*
 * Stand-in for the analytics library's EasyTracker, which no registry serves. It sends nothing:
 * it keeps the hits it is given in memory and logs them. Only the members the app calls.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    /** Hits in the order they came, such as "start:HomeActivity". */
    public final List<String> hits = new ArrayList<String>();

    private Context context;

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    /**
     * In the analytics library getTracker returns a Tracker, which carries sendException; this
     * stub returns this same EasyTracker instead.
     */
    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    /**
     * Only the context is stored here; the analytics library's setContext also reads the tracker
     * settings from the app's resources.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void activityStart(Activity activity) {
        hit("start:" + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        hit("stop:" + activity.getClass().getSimpleName());
    }

    public void sendException(String description, boolean fatal) {
        hit("exception:" + description + (fatal ? ":fatal" : ""));
    }

    private synchronized void hit(String hit) {
        hits.add(hit);
        Log.d("EasyTracker", hit);
    }
}
