/*
 * A disk-backed least-recently-used cache of bitmaps keyed by URL. Each entry is a node in a
 * doubly linked list that runs from the most recently used (first) to the least recently used
 * (last). A HashMap from URL to node gives direct lookup, and the list and the map must always
 * hold the same entries. Bitmaps are stored as PNG files in the app's private files directory
 * under random names. The list of URLs and file names is kept as JSON in one index file: the
 * constructor reads it, and adds and clears rewrite it.
 */
package com.jalvatra.movistarpdv.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageCache {
    private class ImageNode {
        String url;
        String fileName;
        ImageNode next;
        ImageNode previous;

        public ImageNode(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }
    }

    /**
     * Adding a 51st entry evicts the least recently used one and deletes its file.
     */
    private final int MAX_CAPACITY = 50;
    /**
     * Generated file names range from 1.png to 9999999.png.
     */
    private final int MAX_ID = 9999999;
    private final String FILE_NAME = "imageCache";
    private final String INDEX_KEY = "CACHE_INDEX";
    private final String URL_KEY = "URL";
    private final String NAME_KEY = "FILE_NAME";

    private Context context;
    private ImageNode first;
    private ImageNode last;
    private Map<String, ImageNode> index;

    public ImageCache(Context context) {
        this.context = context;

        this.first = null;
        this.last = null;
        index = new HashMap<>();

        // If the index file is missing or cannot be read, the cache starts empty.
        loadCache();
    }

    /**
     * Deletes every stored bitmap file, then writes the now empty index to disk.
     */
    public void clear() {
        for (ImageNode node: index.values()) {
            deleteBitmap(node.fileName);
        }
        index.clear();
        first = null;
        last = null;
        saveCache();
    }

    public boolean hasImage(String url) {
        return this.index.containsKey(url);
    }

    public Bitmap getImage(String url) {
        if (this.index.containsKey(url)) {
            ImageNode node = index.get(url);

            // A hit moves to the front. The node is unlinked from its neighbours, with last fixed
            // if it was the tail, and then linked before the old first. node.previous is not null
            // here because only the first node has no predecessor. The new order reaches disk only
            // on the next add or clear.
            if (first != node) {
                node.previous.next = node.next;
                if (node.next != null) {
                    // Not the last
                    node.next.previous = node.previous;
                }
                else {
                    last = node.previous;
                }

                first.previous = node;
                node.next = first;
                node.previous = null;
                first = node;
            }

            // Returns null if the file cannot be read or decoded, even though the URL is indexed.
            return getSavedBitmap(node.fileName);
        }

        return null;
    }

    public void addImage(Bitmap bitmap, String url) {
        // A URL that is already cached is ignored, so its bitmap is not replaced.
        if (!index.containsKey(url)) {
            ImageNode node = new ImageNode(url, createName());
            saveBitmap(bitmap, node.fileName);

            addNode(node);
            saveCache();
        }
    }

    private void addNode(ImageNode node) {
        if (first != null) {
            node.next = first;
            first.previous = node;
        }
        first = node;
        if (last == null) {
            last = node;
        }
        index.put(node.url, node);

        // The tail is evicted here; with more than 50 entries the list has at least two nodes, so
        // last.previous is not null.
        if (index.size() > MAX_CAPACITY) {
            deleteBitmap(last.fileName);
            index.remove(last.url);
            last = last.previous;
            last.next = null;
        }
    }

    public void saveBitmap(Bitmap bitmap, String fileName) {
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteBitmap(String fileName) {
        context.deleteFile(fileName);
    }

    public Bitmap getSavedBitmap(String filename) {
        try (FileInputStream fi = context.openFileInput(filename)) {
            // available() is taken as the file size and the file is read in one call; on any
            // failure the stack trace is printed and null is returned.
            int size = fi.available();
            byte[] buffer = new byte[size];
            fi.read(buffer);
            return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private String createName() {
        Random rnd = new Random();
        return (rnd.nextInt(this.MAX_ID) + 1) + ".png";
    }

    /**
     * Serializes the list in order from first to last under CACHE_INDEX, with each entry an object
     * holding URL and FILE_NAME; any failure is ignored.
     */
    private void saveCache() {
        try {
            JSONArray cache = new JSONArray();
            ImageNode node = first;

            while (node != null) {
                JSONObject tmpObj = new JSONObject();
                tmpObj.put(URL_KEY, node.url);
                tmpObj.put(NAME_KEY, node.fileName);
                cache.put(tmpObj);
                node = node.next;
            }

            JSONObject data = new JSONObject();
            data.put(INDEX_KEY, cache);

            try (FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
                fos.write(data.toString().getBytes());
            }
        } catch (Exception ex) {
            // No se pudo generar el archivo
        }
    }

    private void loadCache() {
        try (FileInputStream fis = context.openFileInput(FILE_NAME)) {
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            String data = new String(buffer, "UTF-8");
            JSONObject jsonObject = new JSONObject(data);
            JSONArray cache = jsonObject.getJSONArray(INDEX_KEY);

            // The index is saved first to last and addNode puts each node first, so it is read
            // from the last one back to keep that order.
            for (int i = cache.length() - 1; i >= 0; i--) {
                JSONObject jobj = cache.getJSONObject(i);
                String tmpUrl = jobj.getString(URL_KEY);
                String fileName = jobj.getString(NAME_KEY);

                addNode(new ImageNode(tmpUrl, fileName));
            }

        } catch (Exception ex) {
        }
    }

}
