package com.zaldaro.api.lib.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zaldaro.DrawerFixture;
import com.zaldaro.api.lib.domain.UploadTicket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import unnamed.JobStore;
import unnamed.StoryService;
import unnamed.UploadJob;

/** Upload jobs kept across a restart of the service, each resumed where the server stopped. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private final DrawerFixture fixture;

    public UploadServiceTest() throws Exception {
        fixture = new DrawerFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void storedJobResumesFromTheServersStoredSize() throws Exception {
        String token = StoryService.getInstance(fixture.context).getAccessToken();
        File file = new File(fixture.dataDir, "local/song.mp3");
        byte[] data = UploadFixture.writeAudio(file, 300000);
        UploadTicket ticket = UploadFixture.createTicket(fixture.context, token, data.length, file);
        // an earlier run got the first chunk through (zeros here, to tell it from a resent one)
        assertEquals("{\"status\":0}", UploadFixture.sendFirstChunk(fixture.context, ticket.ticketId, new byte[131072], data.length));
        ticket.filePath = token;
        JobStore.save(fixture.context, new UploadJob(fixture.context, ticket, UploadJob.DEFAULT_RESTARTS, null));
        // and a job not started yet, stored with the same last progress
        File other = new File(fixture.dataDir, "local/other.mp3");
        byte[] otherData = UploadFixture.writeAudio(other, 1000);
        UploadTicket otherTicket = UploadFixture.createTicket(fixture.context, token, otherData.length, other);
        otherTicket.filePath = token;
        JobStore.save(fixture.context, new UploadJob(fixture.context, otherTicket, UploadJob.DEFAULT_RESTARTS, null));

        // the service starts again and loads its stored jobs
        Robolectric.buildService(UploadService.class).create();
        final File uploaded = new File(fixture.dataDir, "uploads/" + ticket.ticketId);
        final File otherUploaded = new File(fixture.dataDir, "uploads/" + otherTicket.ticketId);
        UploadFixture.await("the uploads", () -> uploaded.length() == data.length && otherUploaded.length() == otherData.length
                && JobStore.load(fixture.context).isEmpty());
        byte[] held = Files.readAllBytes(uploaded.toPath());
        assertArrayEquals(new byte[131072], Arrays.copyOf(held, 131072));
        assertArrayEquals(Arrays.copyOfRange(data, 131072, data.length), Arrays.copyOfRange(held, 131072, data.length));
    }
}
