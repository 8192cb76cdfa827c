package com.zaldaro.api.lib.upload;

import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.zaldaro.api.lib.domain.UploadTicket;

import org.junit.Assert;
import org.obdarix.util.rest.JsonCall;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import unnamed.ServerConfig;

/** Test support for the upload jobs: local media files and the upload host's own calls. */
public final class UploadFixture {

    private UploadFixture() {
    }

    /** A local audio file of the given size (an ID3 start, so the server keeps it as it is). */
    public static byte[] writeAudio(File file, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        System.arraycopy("ID3".getBytes("US-ASCII"), 0, data, 0, 3);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /** A ticket the upload host creates for an audio file of the given size, pointing at the local file. */
    public static UploadTicket createTicket(Context context, String accessToken, long size, File file) throws Exception {
        UploadTicket ticket = new JsonCall(context).get(ServerConfig.getSlideLegendUrl() + "/api/upload/create?access_token="
                + accessToken + "&type=Audio&extension=mp3&size=" + size, new TypeReference<UploadTicket>() {}).result;
        ticket.fileName = file.getPath();
        return ticket;
    }

    /** Sends bytes as the upload's first chunk; the answer as the server wrote it. */
    public static String sendFirstChunk(Context context, String ticketId, byte[] bytes, long total) throws Exception {
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM).addPart(
                Headers.of("Content-Disposition", "form-data; name=\"" + ticketId + "\"; filename=\"" + ticketId + "\""),
                RequestBody.create(com.squareup.okhttp.MediaType.parse("application/octet-stream"), bytes)).build();
        Object answer = new JsonCall(context).post(ServerConfig.getSlideLegendUrl() + "/upload?start=0&length=" + bytes.length
                + "&type=Audio&total=" + total, null, body, null).result;
        return new String((byte[]) answer, "UTF-8");
    }

    /** Runs posted work until the condition holds; uploads and transcoding get a minute (slow hosts). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("timed out waiting for " + what);
            Thread.sleep(20);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
