/*
 * Configures the Google Analytics SDK and one tracker, and keeps the app-level opt-out in sync
 * with a boolean shared preference. All state lives in static fields, so each construction
 * replaces the previous tracker and listener; AnalyticsHelper creates only one instance. The
 * getters return whatever the most recent construction stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
    private static final String PREFERENCE_KEY = "trackingPreference";
    private static final String DEFAULT_TRACKING_ID = "UA-00000000-0";
    private static final int DISPATCH_PERIOD_SECONDS = 30;
    private static final boolean DRY_RUN = false;


    private static Tracker tracker;
    private static GoogleAnalytics analytics;
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public AnalyticsTracker(final Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The tracking ID comes from the manifest meta-data entry; with no meta-data or no such
        // entry, DEFAULT_TRACKING_ID is used.
        String trackerID = applicationInfo.metaData != null
                ? applicationInfo.metaData.getString("org.obdarix.util.log.analytics.tracker.id")
                : null;
        if (trackerID == null) {
            trackerID = DEFAULT_TRACKING_ID;
        }
        tracker = analytics.newTracker(trackerID);
        // Queued hits are dispatched every 30 seconds.
        analytics.setLocalDispatchPeriod(DISPATCH_PERIOD_SECONDS);
        analytics.setDryRun(DRY_RUN);
        analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);

        // Opt-out follows the tracking preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context);
        // The preference defaults to false, so tracking stays on until the user sets it to true.
        analytics.setAppOptOut(prefs.getBoolean(PREFERENCE_KEY, false));
        // Held for as long as the process lives, so it keeps the application context, not the
        // caller's activity.
        final Context appContext = context.getApplicationContext();
        // Kept in a static field because SharedPreferences holds registered listeners only weakly;
        // a local variable could be collected, and opt-out changes would then stop applying.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                // Reacts only to the tracking key; other preference changes are ignored.
                if (PREFERENCE_KEY.equals(key)) {
                    GoogleAnalytics.getInstance(
                            appContext).setAppOptOut(
                            sharedPreferences.getBoolean(key, false));
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }


    public Tracker getTracker() {
        return tracker;
    }

    public GoogleAnalytics getAnalytics() {
        return analytics;
    }
}
