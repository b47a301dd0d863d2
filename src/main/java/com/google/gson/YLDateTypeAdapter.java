package com.google.gson;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes dates with one SimpleDateFormat pattern. Zone offsets written as "+09:00" or
 * "Z" are read like "+0900", so the feeds parse the same on every runtime; text that does not
 * parse gives null.
 */
public class YLDateTypeAdapter extends TypeAdapter<Date> {
    private final SimpleDateFormat format;

    public YLDateTypeAdapter(String pattern) {
        format = new SimpleDateFormat(pattern, Locale.US);
    }

    @Override
    public synchronized void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(format.format(value));
        }
    }

    @Override
    public synchronized Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString().trim()
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
