/*
 * Feed model whose entries carry Base64 text in content. getBitmapContent decodes that text to
 * bytes through decodeBase64Content and then turns the bytes into a Bitmap.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLCommonFeed;

public class YLAppJSON {
    public Feed feed;

    public static class Feed extends YLCommonFeed<Entry> {
    }

    public static class Entry extends YLCommonEntry {
        public String content;

        public Entry() {
            content = "";
        }

        /**
         * Null or empty content gives null; malformed Base64 makes Base64.decode throw
         * IllegalArgumentException.
         */
        public byte[] decodeBase64Content() {
            if (content == null || content.isEmpty()) {
                return null;
            }
            return Base64.decode(content, Base64.DEFAULT);
        }

        /**
         * Returns null when there is no content, and BitmapFactory also returns null when the
         * bytes are not a decodable image.
         */
        public Bitmap getBitmapContent() {
            byte[] imageBinary = decodeBase64Content();
            if (imageBinary != null) {
                return BitmapFactory.decodeByteArray(imageBinary, 0, imageBinary.length);
            } else {
                return null;
            }
        }
    }

    public YLAppJSON () {
        feed = new Feed();
    }
}
