/*
 * Wraps a lazily created AnalyticsTracker singleton so callers can send analytics events and
 * screen views, and routes warnings and errors both to logcat and to analytics as events. Every
 * send path goes through getAnalyticsInstance, which builds the tracker on the first call that
 * supplies a Context; later calls may pass null and reuse it. The logging methods always pass a
 * null Context, so their events reach analytics only after some earlier call has created the
 * tracker. setContext stores the Context that getResources and logEvent use, and must run before
 * either. Failures while sending are swallowed.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {
    private static final boolean DEBUG = true;
    private static Context appContext;
    public static Resources getResources() {
        return appContext.getResources();
    }


    public static void setContext(Context context) {
        appContext = context;
    }



    private static AnalyticsTracker analyticsInstance;
    /**
     * Synchronized so that concurrent first calls build only one tracker. Returns null when no
     * instance exists yet and context is null, or when construction throws; the field then stays
     * null, so the next call with a Context tries again.
     */
    public synchronized static AnalyticsTracker getAnalyticsInstance(Context context) {
        try {
            if (analyticsInstance == null) {
                if (null != context) {
                    analyticsInstance = new AnalyticsTracker(context);
                }
            }
            return analyticsInstance;
        } catch (Exception ex) {
        }
        return null;
    }

    public static void sendEvent(Context context, String category, String action) {
        sendEvent(context, category, action, null, null);
    }


    public static void sendEvent(Context context, String category, String action, String label) {
        sendEvent(context, category, action, label, null);
    }


    /**
     * Label and value may be null; the three- and four-argument overloads pass null for the
     * missing ones. Nothing is sent while no tracker exists.
     */
    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        try {
            AnalyticsTracker analyticsTracker = getAnalyticsInstance(context);
            if (null != analyticsTracker) {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value);
                analyticsTracker.getTracker().send(builder.build());
            }
        } catch (Exception ex) {
        }
    }


    public static void sendScreenView(Context context, String screen) {
        AnalyticsTracker analyticsTracker = getAnalyticsInstance(context);
        if (analyticsTracker != null) {
            try {
                Tracker tracker = analyticsTracker.getTracker();
                // The "&cd" screen-name field is set on the tracker itself, so it stays on every
                // later hit, not just this screen view, until clearCustomDimension resets it.
                tracker.set("&cd", screen);
                tracker.send(new HitBuilders.AppViewBuilder().build());
            } catch (Exception ex) {
            }
        }
    }

    public static void clearCustomDimension(Context context) {
        AnalyticsTracker analyticsTracker = getAnalyticsInstance(context);
        if (analyticsTracker != null) {
            try {
                Tracker tracker = analyticsTracker.getTracker();
                tracker.set("&cd", null);
            } catch (Exception ex) {
            }
        }
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logDebug(String tag, String message, Throwable t) {
    }

    public static void logInfo(String tag, String message) {
    }

    /**
     * Adding the process id lets lines from different processes of the app be told apart in
     * logcat.
     */
    private static String getLogTag() {
        return "SAMPLEAPP " + android.os.Process.myPid();
    }


    public static void logVerbose(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
        Log.w(getLogTag(), tag + ": " + message);
        sendEvent(null, "WARNING", tag + ": " + message);
    }

    public static void logError(String tag, String message, Throwable t) {
        Log.e(getLogTag(), tag + ": " + message, t);
        // t must be non-null, since its message is read outside any try block.
        sendEvent(null, "ERROR", tag + ": " + message + ", " + t.getMessage());
    }

    /**
     * Unlike logWarning, this writes nothing to logcat and uses nothing from the throwable; only
     * the event is sent.
     */
    public static void logWarningWithThrowable(String tag, String message, Throwable throwable) {
        sendEvent(null, "WARNING", tag + ": " + message);
    }


    public static void logWarning(String tag, Throwable e) {
        Log.w(getLogTag(), tag + ": " + e);
        sendEvent(null, "WARNING", tag + ": " + e.getMessage());
    }


    public static void logError(String tag, String s) {
        Log.e(getLogTag(), tag + ": " + s);
        sendEvent(null, "ERROR", tag + ": " + s);
    }

    /**
     * Uses the Context stored by setContext; if setContext was never called and no tracker exists
     * yet, nothing is sent.
     */
    public static void logEvent(String category, String action) {
        sendEvent(appContext, category, action);
    }

}
