/*
 * Robolectric tests of DownloadUtils against a MockWebServer, writing into a per-test temporary
 * folder: a download with progress, a body without Content-Length, a failed re-download, early
 * exits, retries and text fetching.
 */
package com.cyrizo.commonlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
    @Rule
    public MockWebServer server = new MockWebServer();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String url() {
        return server.url("/file").toString();
    }

    @Test
    public void downloadWritesTheBodyAndReportsProgress() throws Exception {
        byte[] body = new byte[50000];
        for (int i = 0; i < body.length; i++) {
            // Casting i to byte makes the values cycle through all 256 byte values, so misplaced
            // or dropped chunks change the comparison.
            body[i] = (byte) i;
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // Neither a nor b exists yet, so download has to create the parent directories.
        File target = new File(temp.getRoot(), "a/b/data.bin");
        List<Float> progress = new ArrayList<>();

        String[] result = DownloadUtils.download(url(), target.getPath(), progress::add);

        assertEquals(target.getPath(), result[0]);
        // Only the format of result[2] is checked: it must parse as a long.
        Long.parseLong(result[2]);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // Progress must end exactly at 100 and rise strictly, so no value may repeat.
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        // Nothing but the target may remain beside it, such as a partial or temporary file.
        assertArrayEquals(new String[]{"data.bin"}, target.getParentFile().list());
    }

    @Test
    public void downloadWithoutContentLengthReportsNoNegativeProgress() throws Exception {
        // A chunked body of 20000 bytes in 1000-byte chunks carries no Content-Length, so the
        // total is unknown while reading.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(new byte[20000]), 1000));
        File target = new File(temp.getRoot(), "chunked.bin");
        List<Float> progress = new ArrayList<>();

        assertEquals(target.getPath(), DownloadUtils.download(url(), target.getPath(), progress::add)[0]);
        assertEquals(20000, target.length());
        // Without a total, any progress reported must still stay within 0 to 100.
        for (float p : progress) {
            assertTrue(p >= 0 && p <= 100);
        }
    }

    @Test
    public void failedRedownloadKeepsTheExistingFile() throws Exception {
        File existing = temp.newFile("page_Test.js");
        Files.write(existing.toPath(), "good".getBytes("UTF-8"));
        // Two disconnects are queued so a retry, if one is made, also fails.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));

        // The failure gives an empty path while the earlier content and the folder listing stay
        // unchanged.
        assertEquals("", DownloadUtils.download(url(), existing.getPath(), null)[0]);
        assertEquals("good", new String(Files.readAllBytes(existing.toPath()), "UTF-8"));
        assertArrayEquals(new String[]{"page_Test.js"}, temp.getRoot().list());
    }

    @Test
    public void downloadStopsEarlyForExistingFilesErrorsAndEmptyInput() throws Exception {
        File existing = temp.newFile("old.txt");
        // An existing target returns its own path and a fixed message without any request reaching
        // the server.
        String[] result = DownloadUtils.download(url(), existing.getPath(), null);
        assertEquals(existing.getPath(), result[0]);
        assertEquals("DU.文件已存在", result[1]);
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(404));
        result = DownloadUtils.download(url(), new File(temp.getRoot(), "new.txt").getPath(), null);
        assertEquals("", result[0]);
        assertTrue(result[1].contains("404"));

        // An empty URL or an empty path gives an empty result.
        assertEquals("", DownloadUtils.download("", existing.getPath(), null)[0]);
        assertEquals("", DownloadUtils.download(url(), "", null)[0]);
    }

    @Test
    public void downloadWithRetryRetriesUpToRetryCount() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("third"));
        File target = new File(temp.getRoot(), "retry.txt");

        // With a retry count of 2, the 500 and 503 are retried and the third response is written:
        // three requests in all.
        assertEquals(target.getPath(), DownloadUtils.downloadWithRetry(url(), target.getPath(), 2)[0]);
        assertEquals(3, server.getRequestCount());
        assertEquals("third", new String(Files.readAllBytes(target.toPath()), "UTF-8"));

        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("unused"));
        // A retry count of 0 allows one attempt, so the 500 ends it and the queued body stays
        // unused: the total rises from 3 to 4.
        assertEquals("", DownloadUtils.downloadWithRetry(url(), new File(temp.getRoot(), "once.txt").getPath(), 0)[0]);
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void fetchTextJoinsLinesOnlyFor200() {
        server.enqueue(new MockResponse().setBody("a\nb\r\nc"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));

        // Lines are joined with no separator, so "a\nb\r\nc" becomes "abc"; the 500 and the empty
        // URL both give "".
        assertEquals("abc", DownloadUtils.fetchText(url()));
        assertEquals("", DownloadUtils.fetchText(url()));
        assertEquals("", DownloadUtils.fetchText(""));
    }
}
