/*
 * Checks how the music player rewrites track links for an album whose tracks are also on the
 * device. A content provider registered under the media store authority answers with one row (id
 * 42, title Track 2), and only for the artist and album title as selection arguments.
 * setDetailEntries runs twice on the same entries. The first run is without storage permission,
 * and the links stay as given. The second runs with permission and a changed album, and the
 * matching track's first link then points at the device's media URI.
 */
package li.yapp.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;
import java.util.List;

import li.yapp.sdk.model.gson.fragmented.YLMusicJSON;
import li.yapp.sdk.util.YLGsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLMusicPlayerTest {
    /** The device's music library: one track, "Track 2" of Sample Artist's "First album", id 42. */
    public static class Library extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row fills the caller's projection in order, so it fits only a two-column
            // projection that has the id first.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other artist and album pair gets an empty cursor, so no track matches.
            if (Arrays.asList(args).equals(Arrays.asList("Sample Artist", "First album"))) {
                cursor.addRow(new Object[]{"42", "Track 2"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static YLMusicJSON.Entry entry(String json) {
        return YLGsonUtil.gson().fromJson(json, YLMusicJSON.Entry.class);
    }

    @Test
    public void aTrackTheDeviceHoldsPlaysFromTheDeviceAndTheOthersFromTheirLink() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Library.class, MediaStore.AUTHORITY);
        YLMusicJSON.Entry album = entry("{\"title\":\"First album\",\"author\":[{\"name\":\"Sample Artist\"}]}");
        // Each track gets an audio link first and a shop page link with rel "via" second; only the
        // first is expected to change.
        String audio = "\"link\":[{\"_href\":\"http://127.0.0.1/t.m4a\",\"_type\":\"audio/mp4\"},{\"_href\":\"https://shop\",\"_type\":\"text/html\",\"_rel\":\"via\"}]";
        List<YLMusicJSON.Entry> tracks = Arrays.asList(
                entry("{\"id\":\"1\",\"title\":\"Track 1\"," + audio + "}"),
                entry("{\"id\":\"2\",\"title\":\"Track 2\"," + audio + "}"));
        YLMusicPlayer player = new YLMusicPlayer(app);

        player.setDetailEntries(album, tracks);
        // Without READ_EXTERNAL_STORAGE the library is not read, so even Track 2 keeps its web
        // link.
        assertEquals("http://127.0.0.1/t.m4a", tracks.get(1).link.get(0)._href); // not allowed to read the library

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Changing the summary makes the player look the album up again rather than reuse its
        // earlier result.
        album.summary = "changed"; // a changed album is looked up again
        player.setDetailEntries(album, tracks);
        assertEquals("http://127.0.0.1/t.m4a", tracks.get(0).link.get(0)._href);
        // Track 2 matches the provider's row, so its link becomes the external content URI plus
        // "/42"; Track 1 has no row and keeps its link.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/42", tracks.get(1).link.get(0)._href);
        // Only the audio link is replaced; the "via" link stays, two links in all.
        assertEquals(2, tracks.get(1).link.size());
    }
}
