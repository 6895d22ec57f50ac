/*
 * Stand-in for the analytics service the game reports to: it writes every event and exception to
 * the Android log under the tag "Analytics" and sends nothing.
 */
package app.services;

import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";
    private final String id;

    public Analytics(String id) {
        this.id = id;
    }

    public void logEvent(String event) {
        Log.i(TAG, id + ": " + event);
    }

    public void logEvent(String category, String event) {
        logEvent(category + ": " + event);
    }

    public void logException(Throwable t) {
        logException(t, "");
    }

    public void logException(Throwable t, String where) {
        Log.e(TAG, id + ": " + where, t);
    }

    public void reportException(Throwable t) {
        logException(t);
    }

    public void reportException(Throwable t, String where) {
        logException(t, where);
    }

    public void logError(Throwable t) {
        logException(t);
    }
}
