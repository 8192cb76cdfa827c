/*
 * Runs the upload service for real: the bindRealServices property is set before each test and
 * cleared after it. The test publishes two audio tickets and records state changes through a
 * listener as ticketId:progress strings. The first ticket claims 2000 bytes while its file holds
 * 1000, so its chunk is refused and its progress reported as -1. The jobs screen is then opened
 * with close-on-complete and checked for both rows. Appending the missing bytes lets both uploads
 * finish, and the screen is then expected to close with RESULT_OK and the uploaded files to match
 * the local ones byte for byte.
 */
package com.zaldaro.api.lib.upload.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldaro.DrawerFixture;
import com.zaldaro.R;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.upload.IUploadListener;
import com.zaldaro.api.lib.upload.IUploadService;
import com.zaldaro.api.lib.upload.UploadFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.StoryService;
import unnamed.UploadServiceConnection;

/** The jobs screen over the real upload service, with a job whose chunk the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class JobsViewTest {

    private DrawerFixture fixture;

    @Before
    public void setUp() throws Exception {
        // The property is set before the fixture or any bind, and tearDown clears it so it does
        // not reach other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        fixture = new DrawerFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void refusedChunkIsRetriedWhileTheQueueShowsAndTheScreenClosesWhenDone() throws Exception {
        String token = StoryService.getInstance(fixture.context).getAccessToken();
        // Idling the main looper after bind(null) lets the connection complete before getService
        // is read.
        UploadServiceConnection connection = new UploadServiceConnection(fixture.context).bind(null);
        shadowOf(Looper.getMainLooper()).idle();
        IUploadService service = connection.getService();
        // Listener callbacks can come from another thread than the one polling, so the list is
        // copy-on-write and can be read while it is written.
        final List<String> states = new CopyOnWriteArrayList<String>();
        service.registerListener(new IUploadListener.Stub() {
            @Override
            public void onProgress(UploadTicket ticket, int progress) {
            }

            @Override
            public void onStateChanged(UploadTicket ticket) {
                // Each entry reads ticketId:progress, so refused.ticketId plus ":-1" marks the
                // refused chunk.
                states.add(ticket.ticketId + ":" + ticket.progress);
            }
        });

        // the server expects 2000 bytes of the first file, of which only 1000 are here yet
        File first = new File(fixture.dataDir, "local/first.mp3");
        byte[] firstData = UploadFixture.writeAudio(first, 1000);
        // The declared size of 2000 is twice the 1000 bytes written, so the host expects more than
        // the file holds.
        final UploadTicket refused = UploadFixture.createTicket(fixture.context, token, 2000, first);
        File second = new File(fixture.dataDir, "local/second.mp3");
        byte[] secondData = UploadFixture.writeAudio(second, 3000);
        final UploadTicket queued = UploadFixture.createTicket(fixture.context, token, secondData.length, second);
        // These values feed the row title: the assertion below expects "Audio Trip 2", with the
        // leading space of " 2" giving the gap.
        queued.checksum = "Trip";
        queued.contentType = " 2";
        service.publish(token, refused);
        service.publish(token, queued);
        UploadFixture.await("the refused chunk", () -> states.contains(refused.ticketId + ":-1"));
        // After the refusal, no upload file exists for the first ticket.
        assertFalse(new File(fixture.dataDir, "uploads/" + refused.ticketId).exists());

        // the jobs screen lists both; the second waits behind the first, which retries
        final JobsView view = Robolectric.buildActivity(JobsView.class,
                new Intent(fixture.context, JobsView.class).putExtra(JobsView.CLOSE_ON_COMPLETE_EXTRA, true)).setup().get();
        ListView list = view.listView;
        assertEquals(2, list.getCount());
        // The test does not fix the adapter's order, so the queued ticket's row is found by
        // identity.
        int position = queued == list.getAdapter().getItem(0) ? 0 : 1;
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("Audio Trip 2", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(view.getString(R.string.uploading), ((TextView) row.findViewById(R.id.state)).getText().toString());
        // While it waits, the queued job shows the uploading label at progress 0, and the header
        // shows the working text.
        assertEquals(0, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
        assertEquals(view.getString(R.string.system_working), ((TextView) view.findViewById(R.id.header)).getText().toString());

        // the rest of the file arrives; the reopened ticket takes it, then the queued one goes
        try (FileOutputStream out = new FileOutputStream(first, true)) {
            out.write(firstData);
        }
        UploadFixture.await("the screen closing", () -> {
            // Each poll also moves the main looper clock 500 ms ahead, so delayed retries and the
            // closing of the screen get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return view.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertEquals(view.getString(R.string.queue_empty), ((TextView) view.findViewById(R.id.header)).getText().toString());
        byte[] whole = Files.readAllBytes(first.toPath());
        // The whole 2000-byte file, its data twice over, must equal the uploaded copy.
        assertArrayEquals(whole, Files.readAllBytes(new File(fixture.dataDir, "uploads/" + refused.ticketId).toPath()));
        assertArrayEquals(secondData, Files.readAllBytes(new File(fixture.dataDir, "uploads/" + queued.ticketId).toPath()));
    }
}
