/*
 * Reads a JSON array of media names from a stream into a String array. It returns null when the
 * stream is null or when parsing fails at any point.
 */
package com.zentetor.monarch.utils;

import android.util.JsonReader;

import com.zentetor.flirone.sdk.log.Logme;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class JsonDataParser {
    private static final String TAG = JsonDataParser.class.getSimpleName();

    public static String[] parseMediaListJson (InputStream inputStream) {
        String [] result = null;

        if (inputStream == null) {
            return result;
        }

        JsonReader jsonReader = null;
        try {
            List<String> list = new ArrayList<>();
            jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

            // Lenient mode accepts input that strict JSON rejects, such as unquoted strings.
            jsonReader.setLenient(true);
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                // A null entry ends collection: nextString throws, nextNull consumes the entry and
                // the loop stops, so ["a.jpg", null] yields {"a.jpg"}. If more entries follow it,
                // endArray throws and the whole result becomes null.
                try {
                    String mediaName = jsonReader.nextString();
                    list.add(mediaName);
                } catch (IllegalStateException e) {
                    Logme.w(TAG, "IllegalStateException: " + e.getMessage());
                    jsonReader.nextNull();
                    break;
                }
            }
            jsonReader.endArray();

            result = list.toArray(new String[0]);

        } catch (Exception e) {
            if (Logme.ALLOW_STACK_TRACE) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            }
            catch (IOException e){}
        }

        return result;
    }
}
