/*
 * Lets other objects follow this activity's lifecycle. Listeners registered through
 * addLifecycleCallback are kept in a list and told about each create, start, stop and destroy,
 * once the overrides below have let the framework finish that step. LifecycleAdapter gives no-op
 * versions of the interface so a listener can pick only the events it needs.
 */
package com.zaldaro.crop.eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class MonitoredActivity extends Activity {

    /**
     * Listeners in registration order; addLifecycleCallback keeps each one in the list at most
     * once, judged by equals.
     */
    private final ArrayList<LifecycleCallback> callbacks = new ArrayList<LifecycleCallback>();

    public static interface LifecycleCallback {
        public void onActivityCreated(MonitoredActivity activity);

        public void onActivityDestroyed(MonitoredActivity activity);

        public void onPause(MonitoredActivity activity);

        public void onResume(MonitoredActivity activity);

        public void onActivityStarted(MonitoredActivity activity);

        public void onActivityStopped(MonitoredActivity activity);
    }

    /**
     * Empty implementations of every LifecycleCallback method, so a subclass overrides only the
     * events it cares about.
     */
    public static class LifecycleAdapter implements LifecycleCallback {

        @Override
        public void onActivityCreated(MonitoredActivity activity) {
        }

        @Override
        public void onActivityDestroyed(MonitoredActivity activity) {
        }

        @Override
        public void onPause(MonitoredActivity activity) {
        }

        @Override
        public void onResume(MonitoredActivity activity) {
        }

        @Override
        public void onActivityStarted(MonitoredActivity activity) {
        }

        @Override
        public void onActivityStopped(MonitoredActivity activity) {
        }
    }

    public void addLifecycleCallback(LifecycleCallback callback) {
        // Registering a listener that is already present does nothing, so it is not notified twice
        // for one event.
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeLifecycleCallback(LifecycleCallback callback) {
        // Removing a listener that was never added leaves the list unchanged.
        callbacks.remove(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework step runs first, so listeners see an activity that has finished being
        // created.
        super.onCreate(savedInstanceState);
        // Listeners are notified while the list is being iterated, so they must not add or remove
        // callbacks from inside a notification, or the ArrayList iterator throws
        // ConcurrentModificationException.
        for (LifecycleCallback callback : callbacks)
            callback.onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LifecycleCallback callback : callbacks)
            callback.onActivityDestroyed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleCallback callback : callbacks)
            callback.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleCallback callback : callbacks)
            callback.onActivityStopped(this);
    }
}
