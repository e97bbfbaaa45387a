/*
 * Callbacks through which code hands its implementer an image or JSON data, and shows or clears a
 * loading message.
 */
package com.jalvatra.movistarpdv.utils;

import android.graphics.Bitmap;

import org.json.JSONObject;

public interface FragmentComunicator {
    void showImage(Bitmap img);
    void validateData(JSONObject data);
    void showLoadingMessage(String msg);
    void removeLoadingMessage();
}
