package com.zaldaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubserver.StubServer;
import unnamed.ServerConfig;

/**
 * The README's start command (mvn -B test -Dtest=StartApp; not part of the test run, its name
 * matches no test pattern): starts the app through ZaldaroApplication and the manifest's launcher
 * activity as Android would, follows the screens it opens by itself, prints each one and writes a
 * PNG of it to target/start/ (or -Dstart.dir). The stand-in server (stubserver.StubServer, stubs/server) is started and seeded
 * first, and the app is pointed at it (zaldaro.server).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final long WAIT_MS = 5000;

    @Test
    public void start() throws Exception {
        StubServer server = startServer();
        try {
            File dir = new File(System.getProperty("start.dir", "target/start"));
            dir.mkdirs();
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int screen = 1; intent != null && screen <= 5; screen++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                File png = new File(dir, "start-" + screen + "-" + type.getSimpleName() + ".png");
                screenshot(activity, png);
                System.out.println("Shown: " + type.getName() + " -> " + png);
                intent = waitForNext(activity);
            }
        } finally {
            server.stop();
        }
    }

    /** The next screen the activity opens by itself within WAIT_MS, or null. */
    private static Intent waitForNext(Activity activity) {
        for (long waited = 0; waited < WAIT_MS; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts and seeds the stand-in server; the app then talks to it. */
    private static StubServer startServer() throws Exception {
        StubServer server = StubServer.start(new File("target/stub-server"));
        server.seed();
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.baseUrl());
        System.out.println("Stand-in server at " + server.baseUrl() + " (seed user " + StubServer.SEED_USERNAME
                + " / " + StubServer.SEED_PASSWORD + ")");
        return server;
    }
}
