/*
 * Runs JsonCall against an OkHttp MockWebServer that answers the one response each test queues,
 * then checks the request the server recorded and what JsonCall returned. A string array goes as a
 * form body built from key and value pairs, and any other body goes as JSON. A null result type
 * gives the raw response bytes. An answer that can't be mapped to the asked type becomes a
 * RestException.
 */
package org.obdarix.util.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;


import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.domain.MetaResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdarix.util.rest.exceptions.RestException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What JsonCall sends (form or JSON body, the caller's headers) and how it reads the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonCallTest {

    private MockWebServer server;
    private JsonCall call;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, on its own port, so queued answers never mix between tests.
        server = new MockWebServer();
        server.start();
        call = new JsonCall(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down frees the server's port.
        server.shutdown();
    }

    @Test
    public void stringArrayGoesAsFormWithHeadersAndAnswerIsMapped() throws Exception {
        // The answer has fields that MetaResponse doesn't declare ("extra" and "unknown"), and
        // mapping it still succeeds.
        server.enqueue(new MockResponse().setBody("{\"meta\":{\"code\":\"103.4\",\"error_message\":\"no\",\"extra\":1},\"unknown\":true}"));

        // The array is read as key and value pairs; the password pair has a null value and is left
        // out, and the space in "a b" is encoded as %20.
        MetaResponse response = call.post(server.url("/Account/Authorize").toString(), new TypeReference<MetaResponse>() {},
                new String[] {"username", "a b", "password", null, "client_id", "id"},
                new Headers.Builder().add("Authorization", "Bearer tok").build()).result;

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        assertEquals("username=a%20b&client_id=id", request.getBody().readUtf8());
        // The code stays a string, as sent.
        assertEquals("103.4", response.meta.code);
        assertEquals("no", response.meta.errorMessage);
    }

    @Test
    public void objectGoesAsJsonAndNoTypeGivesTheRawBody() throws Exception {
        server.enqueue(new MockResponse().setBody("plain"));
        Meta meta = new Meta();
        meta.code = "200";

        // A null type makes result the raw response bytes, and a Meta array is sent as a JSON
        // array.
        Object body = call.post(server.url("/stories/native/").toString(), null, new Meta[] {meta}).result;

        RecordedRequest request = server.takeRequest();
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        // Only code appears in the body, so the Meta fields left null are not serialized.
        assertEquals("[{\"code\":\"200\"}]", request.getBody().readUtf8());
        // Without a headers argument, no Authorization header is sent.
        assertNull(request.getHeader("Authorization"));
        assertArrayEquals("plain".getBytes("UTF-8"), (byte[]) body);
    }

    @Test
    public void unmappableAnswerIsAnApiError() throws Exception {
        // The answer's meta is a string where an object is expected, so it can't be mapped.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"meta\":\"broken\"}"));
        try {
            call.get(server.url("/users/me/settings").toString(), new TypeReference<MetaResponse>() {});
            fail();
        } catch (RestException e) {
            // The failure is reported with the api_error code.
            assertEquals("[CODE: api_error]", e.getMessage());
        }
    }
}
