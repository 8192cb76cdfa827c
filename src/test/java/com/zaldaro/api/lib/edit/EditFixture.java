package com.zaldaro.api.lib.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.slideview.SlideView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.BundleUtils;
import unnamed.ServerConfig;
import unnamed.SlideUtils;

/**
 * The editor's side of the slide tools: a video made with ffmpeg, a slide as the editor attaches
 * it, the intent it starts a tool with; the media host is the stand-in server.
 */
class EditFixture extends ExternalResource {

    final TemporaryFolder dir = new TemporaryFolder();
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        dir.create();
        server = StubServer.start(dir.newFolder("server"));
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.baseUrl());
    }

    @Override
    protected void after() {
        // A slide view loads its picture on a thread of its own, which posts back to the main
        // looper: it ends, and its posts run, before the files and the server go.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(SlideView.class.getName())) {
                    try {
                        thread.getKey().join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    break;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
        server.stop();
        dir.delete();
    }

    String make(String name, String... source) throws Exception {
        File file = new File(dir.getRoot(), name);
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y"));
        cmd.addAll(List.of(source));
        cmd.add(file.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file.getPath();
    }

    /** 4 s of 160x120 video with a tone. */
    String makeVideo() throws Exception {
        return make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi",
                "-i", "sine=frequency=440", "-t", "4", "-shortest");
    }

    /** A video slide as the editor attaches one: a temp ticket, the source path in codec. */
    Slide videoSlide(String path, long index) {
        Slide slide = new Slide();
        slide.index = index;
        VideoTranscodingParameters params = new VideoTranscodingParameters();
        params.codec = path;
        slide.video = SlideUtils.createTicket(slide, "mp4", MediaType.Video,
                ServerConfig.createTempFileName(RuntimeEnvironment.getApplication(), ".mp4"), null);
        slide.video.transcodingData = BundleUtils.toByteArray(params);
        return slide;
    }

    static Intent editorIntent(Class<?> screen, Slide slide) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (slide != null)
            intent.putExtra("com.zaldaro.SLIDE", BundleUtils.toByteArray(slide));
        return intent;
    }

    /** Runs the main looper until done holds (background work posts back to it). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
