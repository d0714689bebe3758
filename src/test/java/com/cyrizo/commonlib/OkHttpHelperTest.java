/*
 * Robolectric tests of the shared OkHttpHelper against a MockWebServer: query and header handling
 * for get, form and JSON bodies for post, one retry after an unsuccessful response, empty or null
 * results when nothing is listening, and the raw-byte and raw-response calls.
 */
package com.cyrizo.commonlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OkHttpHelperTest {
    @Rule
    public MockWebServer server = new MockWebServer();

    private final OkHttpHelper helper = OkHttpHelper.INSTANCE;

    private String url() {
        return server.url("/api").toString();
    }

    @Test
    public void getSendsQueryAndHeadersAndReturnsBody() throws Exception {
        server.enqueue(new MockResponse().setBody("one"));
        server.enqueue(new MockResponse().setBody("two"));
        server.enqueue(new MockResponse().setBody("three"));
        Map<String, String> query = new LinkedHashMap<>();
        // The space checks that values are encoded as %20, and LinkedHashMap fixes the parameter
        // order the expected paths rely on.
        query.put("q", "a b");
        query.put("n", "1");

        assertEquals("one", helper.get(url()));
        assertEquals("two", helper.get(url(), query));
        // The three-argument get takes the headers before the query map.
        assertEquals("three", helper.get(url(), Collections.singletonMap("X-Token", "t"), query));

        // MockWebServer hands requests back in arrival order, so each takeRequest matches one call
        // above.
        assertEquals("/api", server.takeRequest().getPath());
        assertEquals("/api?q=a%20b&n=1", server.takeRequest().getPath());
        RecordedRequest last = server.takeRequest();
        assertEquals("/api?q=a%20b&n=1", last.getPath());
        assertEquals("t", last.getHeader("X-Token"));
    }

    @Test
    public void retriesOnceAfterAnUnsuccessfulResponse() {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("ok"));
        // The 500 is retried once and the second response's body is returned, making two requests.
        assertEquals("ok", helper.get(url()));
        assertEquals(2, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        // Two 404s use up the single retry, so get returns "" and the count goes from 2 to 4.
        assertEquals("", helper.get(url()));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void postSendsFormsAndJson() throws Exception {
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("r" + i));
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "1");
        form.put("b", "x y");

        assertEquals("r0", helper.post(url()));
        assertEquals("r1", helper.post(url(), form));
        assertEquals("r2", helper.post(url(), "{\"k\":1}"));
        assertEquals("r3", helper.post(url(), "{\"k\":2}", Collections.singletonMap("X-Id", "7")));

        RecordedRequest empty = server.takeRequest();
        assertEquals("POST", empty.getMethod());
        // The post without a body still uses POST, with an empty body.
        assertEquals(0, empty.getBodySize());
        // Form fields keep map order and encode the space as %20.
        assertEquals("a=1&b=x%20y", server.takeRequest().getBody().readUtf8());
        RecordedRequest json = server.takeRequest();
        assertEquals("{\"k\":1}", json.getBody().readUtf8());
        // A string body is sent with a JSON content type.
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        RecordedRequest withHeader = server.takeRequest();
        assertEquals("{\"k\":2}", withHeader.getBody().readUtf8());
        assertEquals("7", withHeader.getHeader("X-Id"));
    }

    @Test
    public void failedRequestsGiveEmptyResultsButJsonWithHeadersGivesTheError() throws Exception {
        // Binding port 0 takes a free port and closing the socket leaves nothing listening there,
        // so connections are refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + port + "/";
        assertEquals("", helper.get(closed));
        assertEquals("", helper.post(closed, "{}"));
        // Unlike the two-argument post, the form with a headers argument returns the exception
        // text, even when the headers are null.
        assertTrue(helper.post(closed, "{}", null).contains("ConnectException"));
        assertNull(helper.getBytes(closed, null));
    }

    @Test
    public void getBytesAndPostByPesponse() throws Exception {
        server.enqueue(new MockResponse().setBody("bytes"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));

        assertArrayEquals("bytes".getBytes("UTF-8"), helper.getBytes(url(), Collections.singletonMap("A", "b")));
        // postByPesponse returns the response itself, so the caller closes it, here through
        // try-with-resources.
        try (Response response = helper.postByPesponse(url())) {
            assertEquals(201, response.code());
            assertEquals("created", response.body().string());
        }
        // The first request taken is the one from getBytes, carrying its header.
        assertEquals("b", server.takeRequest().getHeader("A"));
    }
}
