/*
 * Installs an uncaught-exception handler on the calling thread and shows crash reports. install
 * wraps the thread's existing handler in a Catcher. When an error reaches it, Catcher formats the
 * stack trace, logs the error, starts this activity in a new task with the trace as an extra, and
 * then passes the error to the wrapped handler. The activity itself only shows that text in a
 * scroll view.
 */
package org.obdarix.util.catcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

import unnamed.AnalyticsHelper;

/**
 * Catches what a thread throws and does not catch: the error is logged, this activity shows its
 * report, and the thread's previous handler runs as before.
 */
public class CrashCatcherActivity extends Activity {

    public static final String EXTRA_REPORT = "org.obdarix.util.catcher.REPORT";

    /** Installs the catcher on the calling thread; a thread that has it already keeps one. */
    public static void install(Context context) {
        // Only the calling thread is affected; other threads keep their own handlers.
        final Thread thread = Thread.currentThread();
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // An existing Catcher means install already ran, so it returns rather than wrapping twice;
        // a null context installs nothing.
        if (previous instanceof Catcher || context == null) {
            return;
        }
        // The application context is kept, so the handler does not hold on to the calling
        // activity.
        thread.setUncaughtExceptionHandler(new Catcher(context.getApplicationContext(), previous));
    }

    private static final class Catcher implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler previous;

        Catcher(Context context, Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            StringWriter report = new StringWriter();
            // The full stack trace, including causes, becomes the report text.
            error.printStackTrace(new PrintWriter(report));
            AnalyticsHelper.logError("CRASH", thread.getName(), error);
            try {
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
                // context, not from an activity.
                context.startActivity(new Intent(context, CrashCatcherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_REPORT, report.toString()));
            } catch (RuntimeException e) {
                AnalyticsHelper.logError("CRASH", "unable to show the report", e);
            }
            // With no previous handler, the error stops here after logging and showing.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView report = new TextView(this);
        // Without the extra the text is null, and the TextView shows nothing.
        report.setText(getIntent().getStringExtra(EXTRA_REPORT));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(report);
        setContentView(scroll);
    }
}
