/*
 * Tests the file downloader against a local HTTP server that serves a 10,000-byte body at
 * /scene.zip and a 404 for any other path. Each download waits on a latch that the downloader's
 * end callback releases. Meanwhile the listener records status codes and progress percentages. The
 * tests then compare the written file, the statuses and the file error flag.
 */
package com.talnelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final File folder = RuntimeEnvironment.getApplication().getFilesDir();
    private final byte[] body = new byte[10000];
    private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
    private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // The cast wraps, so the bytes run 0 to 127, then -128 to -1, and repeat.
            body[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/scene.zip");
            // A length of -1 tells HttpServer there is no body, so a 404 sends headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private FileDownloader download(String path, File target) throws InterruptedException {
        // Only statuses are cleared between downloads; progress keeps growing across calls within
        // one test.
        statuses.clear();
        CountDownLatch ended = new CountDownLatch(1);
        // Nothing is called after the constructor before waiting, so constructing the downloader
        // starts the transfer.
        FileDownloader downloader = new FileDownloader(base + path, target.getAbsolutePath(), new FileDownloaderListener() {
            @Override
            public void onDownloadStatusChange(int status, FileDownloader d) {
                statuses.add(status);
            }

            @Override
            public void onProgressUpdate(int percent, FileDownloader d) {
                progress.add(percent);
            }
        }, ended::countDown);
        // Fails instead of hanging if the end callback has not run within 10 s.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        return downloader;
    }

    @Test
    public void fetchesTheUrlIntoTheNamedFileReportingProgressAndTheEnd() throws Exception {
        File target = new File(folder, "scene.zip");
        FileDownloader downloader = download("/scene.zip", target);

        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // A good download reports status 1 and then 3, and 3 stays as the final status.
        assertEquals(List.of(1, 3), statuses);
        assertEquals(3, downloader.getStatus());
        assertTrue(progress.size() > 1);
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void aMissingUrlOrAnUnwritableFileEndsInError() throws Exception {
        FileDownloader notFound = download("/gone.zip", new File(folder, "gone.zip"));
        assertEquals(List.of(2), statuses);
        // A 404 ends in status 2 without the file error flag. A target whose folder is missing
        // also ends in 2 but sets the flag.
        assertFalse(notFound.isFileError());

        FileDownloader unwritable = download("/scene.zip", new File(folder, "no/such/folder/scene.zip"));
        assertEquals(List.of(2), statuses);
        assertTrue(unwritable.isFileError());
    }
}
