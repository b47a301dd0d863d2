/*
 * Maps a series' volumes, and each entry carries its list of authors.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;

/** The volumes of a book series. */
public class YLBookDetailJSON {
    public Feed feed = new Feed();

    public static class Feed extends YLCommonFeed<Entry> {
    }

    public static class Entry extends YLEntry {
        public List<Author> author = new ArrayList<>();

        /** The authors' names, joined by commas. */
        public String authorsWithComma(Context context) {
            // With authors "A" and "B" the result is "A, B"; an empty list gives an empty string.
            List<String> names = new ArrayList<>();
            for (Author a : author) {
                names.add(a.name);
            }
            return TextUtils.join(", ", names);
        }
    }

    public static class Author {
        /**
         * Defaults to an empty string, so an author without a name adds an empty item.
         */
        public String name = "";
    }
}
