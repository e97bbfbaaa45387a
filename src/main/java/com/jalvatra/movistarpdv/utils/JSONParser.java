/*
 * Two JSON helpers. getJSONFromUrl fetches a URL and reads its whole body into a JSONObject,
 * returning null on failure. escapedJSON builds a deep copy of a JSONObject in which every string
 * value is run through Html.fromHtml.
 */
package com.jalvatra.movistarpdv.utils;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * GETs the url and returns its body as a JSON object, or null on any failure.
     */
    public JSONObject getJSONFromUrl(String url) {
        try {
            // The call blocks, so it cannot run on Android's main thread, where network access
            // throws NetworkOnMainThreadException.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // For HTTP error statuses, getInputStream throws; the exception is caught below and
            // the method returns null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Reads 8 KB chunks until the stream ends, so a body of any length is read whole.
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The bytes are decoded as UTF-8 whatever charset the server declares.
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                // Disconnects whether the body parsed or not.
                connection.disconnect();
            }
        } catch (Exception ex) {
            // Network errors and bodies that are not a JSON object both end here, so callers must
            // handle null.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a copy with the same keys and structure, with the HTML entities in every string
     * value decoded, nested objects and arrays included.
     */
    public static JSONObject escapedJSON(JSONObject json) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys keep their names; only the values are rebuilt.
            result.put(key, unescape(json.get(key)));
        }
        return result;
    }

    private static Object unescape(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return escapedJSON((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // Array order is kept, and nested objects and arrays recurse.
                result.put(unescape(array.get(i)));
            }
            return result;
        }
        if (value instanceof String) {
            // The value is parsed as HTML, so tags are removed as well as entities decoded:
            // "Caf&eacute; &amp; pan" becomes "Café & pan".
            return Html.fromHtml((String) value).toString();
        }
        // Numbers, booleans and JSONObject.NULL pass through unchanged.
        return value;
    }
}
