package com.zaldaro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import unnamed.ServerConfig;
import unnamed.StoryService;

/**
 * Test support for the drawer screens: the stand-in server with its seed user, signed in through
 * StoryService, and a wait that runs the main looper until a condition holds.
 */
public final class DrawerFixture {

    public final Context context = RuntimeEnvironment.getApplication();
    public final File dataDir;
    public final StubServer server;
    private String token;

    /** Starts the server, links the given networks (JSON bodies) to the seed user and signs in. */
    public DrawerFixture(String... networks) throws Exception {
        dataDir = Files.createTempDirectory("drawer-server").toFile();
        server = StubServer.start(dataDir);
        server.seed();
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.baseUrl());
        SessionReset.reset(context);
        signIn();
        for (String network : networks)
            link(network);
    }

    /** Links a network on the server, then signs in again so the session holds it. */
    public void link(String network) throws Exception {
        post(ServerConfig.getApiUrl() + "/users/me/profile/social-networks", token, network);
        signIn();
    }

    private void signIn() {
        token = StoryService.getInstance(context).signIn(context, StubServer.SEED_USERNAME, StubServer.SEED_PASSWORD);
        assertNotNull("signed in", token);
    }

    /** A file the media host serves, and its URL. */
    public String serve(String name, File file) throws Exception {
        File served = new File(dataDir, "media/00bg/" + name);
        served.getParentFile().mkdirs();
        Files.copy(file.toPath(), served.toPath());
        return server.baseUrl() + StubServer.MEDIA_PATH + "/00bg/" + name;
    }

    private static void post(String url, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200)
            fail("linking " + json + ": HTTP " + connection.getResponseCode());
        connection.getInputStream().close();
    }

    /** A small JPEG file, as a photo the gallery or the camera hands back. */
    public static File writePhoto(File file) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The drawer's rows, as its list shows them. */
    public static List<View> rows(BaseDrawerActivity activity) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < activity.drawerAdapter.getCount(); i++)
            rows.add(activity.drawerAdapter.getView(i, null, activity.drawerList));
        return rows;
    }

    /** Taps the drawer's row at that position. */
    public static void click(BaseDrawerActivity activity, int position) {
        activity.drawerList.performItemClick(rows(activity).get(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until the condition holds (background tasks post their results). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public void stop() {
        server.stop();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
    }
}
