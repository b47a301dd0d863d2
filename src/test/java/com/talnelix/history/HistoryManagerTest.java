/*
 * Tests a HistoryManager singleton under Robolectric. The tests record visits and favourites by
 * URL with a time, then list them under a parent, newest first. They also toggle and delete
 * entries, and fill in metadata and an icon from a local HTTP server. Each test object takes the
 * instance through HistoryManager.get, and an @After step clears the static field so the next test
 * does not find it there. Refresh and download calls are awaited through a change listener and a
 * latch. Listings are compared as plain URL lists through the urls helper.
 */
package com.talnelix.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnelix.history.HistoryManager.HistoryType;
import com.talnelix.history.HistoryManager.Metadata;
import com.talnelix.history.HistoryManager.Row;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    /**
     * Fetched when JUnit builds the test object, which it does once per test, so each test calls
     * get after the previous test's reset.
     */
    private final HistoryManager history = HistoryManager.get(RuntimeEnvironment.getApplication());

    @After
    public void forgetTheInstance() throws Exception {
        // The private static field is reached by reflection; the null target in set works because
        // the field is static, and setting it to null drops the stored manager.
        Field instance = HistoryManager.class.getDeclaredField("mHistoryManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Keeps only each row's metadataUrl, in the order getMetadata returns the rows for the type
     * under the parent; the tests pass "" for the top level.
     */
    private List<String> urls(HistoryType type, String parent) {
        List<String> urls = new ArrayList<String>();
        for (Row row : history.getMetadata(type, parent)) {
            urls.add(row.entry.metadataUrl);
        }
        return urls;
    }

    /**
     * The latch listener is registered before the work runs, so a notification sent during the
     * call is not missed; the test fails if none comes within 10 seconds.
     */
    private void awaitChange(Runnable work) throws InterruptedException {
        CountDownLatch changed = new CountDownLatch(1);
        HistoryManager.ChangeListener listener = changed::countDown;
        history.registerChangeListener(listener);
        work.run();
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        history.unregisterChangeListener(listener);
    }

    @Test
    public void storesListsMarksFavouritesAndDeletes() {
        // Visits at 1000 ms and 2000 ms; the listing below puts the 2000 ms one first.
        history.touchEntry("http://zaps/1", "zap1", HistoryType.HISTORY, new Date(1000));
        history.touchEntry("http://zaps/2", "zap2", HistoryType.HISTORY, new Date(2000));
        assertEquals(List.of("http://zaps/2", "http://zaps/1"), urls(HistoryType.HISTORY, ""));
        Row newest = history.getMetadata(HistoryType.HISTORY, "").get(0);
        assertEquals("zap2", newest.entry.zapUrl);
        // An entry with no fetched info gets the placeholder title "Unknown zap" and stays dirty
        // until refreshMetadata fills it, as the refresh test shows.
        assertEquals("Unknown zap", newest.metadata.hierarchyTitle);
        assertTrue(newest.metadata.dirty);

        // toggleEntry returns true when it adds the favourite and false when it removes it, so the
        // call at 4000 ms leaves the favourites empty.
        assertTrue(history.toggleEntry("http://zaps/1", "zap1", HistoryType.FAVORITES, new Date(3000)));
        assertEquals(List.of("http://zaps/1"), urls(HistoryType.FAVORITES, ""));
        assertFalse(history.toggleEntry("http://zaps/1", "zap1", HistoryType.FAVORITES, new Date(4000)));
        assertEquals(List.of(), urls(HistoryType.FAVORITES, ""));

        // Deleting one history entry leaves the other one listed.
        history.deleteEntry("http://zaps/2", HistoryType.HISTORY);
        assertEquals(List.of("http://zaps/1"), urls(HistoryType.HISTORY, ""));
    }

    @Test
    public void refreshesMetadataAndIconFromTheServer() throws Exception {
        // The bytes served as icon.jpg; the file saved later must equal them byte for byte.
        byte[] icon = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // Port 0 lets the system pick a free port; getAddress reads it back so the URLs point at
        // this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String zap = base + "/zaps/1";
        String group = base + "/groups/toys";
        // The info names the group as Parent, so after the refresh the zap lists under that group
        // and the group lists at the top level.
        byte[] info = ("{\"HierarchyTitle\":\"Robot\",\"StandaloneTitle\":\"Robot zap\",\"Keywords\":\"toy\",\"Parent\":\""
                + group + "\"}").getBytes("UTF-8");
        server.createContext("/zaps/1/info.json", exchange -> {
            exchange.sendResponseHeaders(200, info.length);
            exchange.getResponseBody().write(info);
            exchange.close();
        });
        server.createContext("/zaps/1/icon.jpg", exchange -> {
            exchange.sendResponseHeaders(200, icon.length);
            exchange.getResponseBody().write(icon);
            exchange.close();
        });
        server.start();
        try {
            // The entry must exist before getEntry can hand it to refreshMetadata. Each
            // awaitChange waits for one notification, first the metadata and then the icon, before
            // the server stops.
            history.touchEntry(zap, "zap1", HistoryType.HISTORY, new Date(1000));
            awaitChange(() -> history.refreshMetadata(history.getEntry(zap, HistoryType.HISTORY)));
            awaitChange(() -> history.downloadImage(zap));
        } finally {
            server.stop(0);
        }

        Metadata md = history.getMetadata(zap);
        assertEquals("Robot", md.hierarchyTitle);
        assertEquals("Robot zap", md.standaloneTitle);
        assertEquals("toy", md.keywords);
        assertFalse(md.dirty);
        // The group has no info of its own, so it gets the placeholder "Unknown Group" while still
        // listing at the top level.
        assertEquals(List.of(zap), urls(HistoryType.HISTORY, group));
        assertEquals(List.of(group), urls(HistoryType.HISTORY, ""));
        assertEquals("Unknown Group", history.getMetadata(group).hierarchyTitle);

        // Icons are written as files under .ermetadata in the app's files folder; one download
        // gives exactly one file.
        File[] icons = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".ermetadata").listFiles();
        assertEquals(1, icons.length);
        assertArrayEquals(icon, Files.readAllBytes(icons[0].toPath()));
    }

    @Test
    public void aNewFavouriteBringsItsGroupsAlongButRemovalLeavesThem() {
        // Metadata is an inner class, so each object is built through the manager instance. Three
        // levels are inserted: top, then toys under top, then the zap under toys.
        Metadata top = history.new Metadata();
        top.url = "http://groups/top";
        history.insertMetadata(top);
        Metadata group = history.new Metadata();
        group.url = "http://groups/toys";
        group.parent = top.url;
        history.insertMetadata(group);
        Metadata zap = history.new Metadata();
        zap.url = "http://zaps/1";
        zap.parent = group.url;
        history.insertMetadata(zap);

        // Marking the zap as a favourite also puts each ancestor group into favourites, each under
        // its own parent, and adds nothing to history.
        history.toggleEntry(zap.url, "zap1", HistoryType.FAVORITES, new Date(1000));
        assertEquals(List.of(top.url), urls(HistoryType.FAVORITES, ""));
        assertEquals(List.of(group.url), urls(HistoryType.FAVORITES, top.url));
        assertEquals(List.of(zap.url), urls(HistoryType.FAVORITES, group.url));
        assertEquals(List.of(), urls(HistoryType.HISTORY, ""));

        // Toggling again removes only the zap; the group stays listed under top.
        history.toggleEntry(zap.url, "zap1", HistoryType.FAVORITES, new Date(2000));
        assertEquals(List.of(), urls(HistoryType.FAVORITES, group.url));
        assertEquals(List.of(group.url), urls(HistoryType.FAVORITES, top.url));
    }

    @Test
    public void revisitingAnItemLeavesItsPlaceAmongFavourites() {
        // Zap1 is visited at 1000, made a favourite at 2000 and visited again at 4000, and zap2 is
        // made a favourite at 3000. Favourites still list zap2 before zap1, so the later visit did
        // not move zap1's favourite time.
        history.touchEntry("http://zaps/1", "zap1", HistoryType.HISTORY, new Date(1000));
        history.toggleEntry("http://zaps/1", "zap1", HistoryType.FAVORITES, new Date(2000));
        history.toggleEntry("http://zaps/2", "zap2", HistoryType.FAVORITES, new Date(3000));
        history.touchEntry("http://zaps/1", "zap1", HistoryType.HISTORY, new Date(4000));
        assertEquals(List.of("http://zaps/2", "http://zaps/1"), urls(HistoryType.FAVORITES, ""));
        assertEquals(List.of("http://zaps/1"), urls(HistoryType.HISTORY, ""));
    }
}
