/*
 * Checks a Gson date adapter built for a timestamp pattern that ends in a zone offset. The helper
 * wraps the text in quotes, so Gson reads it as a JSON string and hands it to the adapter as a
 * Date.
 */
package com.google.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class YLDateTypeAdapterTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new YLDateTypeAdapter("yyyy-MM-dd'T'HH:mm:ssZZZ")).create();

    private Date parse(String text) {
        return gson.fromJson("\"" + text + "\"", Date.class);
    }

    @Test
    public void zoneOffsetsWithAndWithoutColonAndZReadAlike() {
        // 10:00 at +09:00 is 01:00 UTC, the same instant as the Z form and the asserted
        // millisecond count.
        Date withoutColon = parse("2018-06-01T10:00:00+0900");
        assertEquals(withoutColon, parse("2018-06-01T10:00:00+09:00"));
        assertEquals(withoutColon, parse("2018-06-01T01:00:00Z"));
        assertEquals(1527814800000L, withoutColon.getTime());
    }

    @Test
    public void textThatDoesNotParseGivesNull() {
        assertNull(parse("next tuesday"));
    }
}
