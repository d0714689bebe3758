/*
 * Plain JUnit tests of OkHttpSafeHelper: get and post return a code-and-body pair, requestUrl
 * returns text line by line, and a trailing timeout argument bounds slow calls.
 */
package com.cyrizo.commonlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class OkHttpSafeHelperTest {
    @Rule
    public MockWebServer server = new MockWebServer();

    private final OkHttpSafeHelper helper = OkHttpSafeHelper.INSTANCE;

    private String url() {
        return server.url("/safe").toString();
    }

    @Test
    public void getAndPostReturnCodeAndBodyOnlyFor200() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));

        assertArrayEquals(new String[]{"200", "got"}, helper.get(url()));
        assertArrayEquals(new String[]{"200", "posted"}, helper.post(url(), "{\"a\":1}"));
        // A 404 still reports its code as text but the body slot is null, though the server sent a
        // body.
        assertArrayEquals(new String[]{"404", null}, helper.get(url(), Collections.singletonMap("H", "v"), 5));

        server.takeRequest();
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("{\"a\":1}", post.getBody().readUtf8());
        assertEquals("v", server.takeRequest().getHeader("H"));
    }

    @Test
    public void slowServerGivesNullsAfterTheTimeout() {
        // Each response holds its headers back 3 s while the calls below pass a timeout of 1.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));

        long start = System.currentTimeMillis();
        // A timed-out call gives both slots null; requestUrl gives "" instead.
        assertArrayEquals(new String[2], helper.get(url(), null, 1));
        assertArrayEquals(new String[2], helper.post(url(), null, "{}", 1));
        assertEquals("", helper.requestUrl(url(), null, 1));
        long elapsed = System.currentTimeMillis() - start;
        // The bounds expect each of the three calls to give up after about one second rather than
        // wait for the 3 s reply.
        assertTrue("elapsed " + elapsed, elapsed >= 3000 && elapsed < 5000);
    }

    @Test
    public void requestUrlEndsEveryLineAndIgnoresOtherCodes() throws Exception {
        server.enqueue(new MockResponse().setBody("a\r\nb"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));

        // "a\r\nb" comes back as "a\nb\n": every line, the last included, ends in \n.
        assertEquals("a\nb\n", helper.requestUrl(url()));
        // A 500 gives an empty string even though the server sent a body.
        assertEquals("", helper.requestUrl(url(), Collections.singletonMap("H", "v"), 5));
        server.takeRequest();
        assertEquals("v", server.takeRequest().getHeader("H"));
    }
}
