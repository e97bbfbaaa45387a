package com.jalvatra.movistarpdv.utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {
    private static final String BASE_URL = System.getProperty("movistarpdv.api", "https://api.example/");

    /**
     * This one client is shared by every call. Timeout and retry settings applied in post stay in
     * force for all later requests, get included, so each post sets its own retries.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, boolean retry) {
        client.setTimeout(60000);
        if (retry) {
            // Three retries, each with a 60000 ms timeout.
            client.setMaxRetriesAndTimeout(3, 60000);
        } else {
            // A save or update is sent once, whatever an earlier call set.
            client.setMaxRetriesAndTimeout(0, 60000);
        }

        Log.e("DEBUG - POST", "url: " + getAbsoluteUrl(url));
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * BASE_URL already ends with a slash, so relative paths are appended without a leading one.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }
 }
