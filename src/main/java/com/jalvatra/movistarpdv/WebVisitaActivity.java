/*
 * Opens the visit form in a WebView. The form's address comes from the "url" extra, with the point
 * of sale's "Id" (from the "PDV" extra) and the stored user id added as query parameters. The
 * spinner hides when the page finishes loading.
 */
package com.jalvatra.movistarpdv;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visit form of a point of sale, a web page given the point's id and the user.
 */
public class WebVisitaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_visita);
        getSupportActionBar().hide();

        final ProgressBar progressBar = findViewById(R.id.progressBar2);
        WebView webView = findViewById(R.id.webVisita);
        // The page's scripts are allowed to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished is the only place the spinner is hidden.
                progressBar.setVisibility(View.GONE);
            }
        });

        try {
            JSONObject pdv = new JSONObject(getIntent().getStringExtra("PDV"));
            // For a url ending in visita?x=1, Id 42 and user 7, the page loaded ends in
            // visita?x=1&pdvid=42&usuario=7. appendQueryParameter keeps the existing query and
            // encodes the values.
            String url = Uri.parse(getIntent().getStringExtra("url")).buildUpon()
                    .appendQueryParameter("pdvid", pdv.getString("Id"))
                    .appendQueryParameter("usuario", new UserPreferences(this).getUserId())
                    .build().toString();
            webView.loadUrl(url);
        } catch (JSONException je) {
            // A bad "PDV" extra is only logged, and no page is loaded.
            je.printStackTrace();
        }
    }

    public void goBack(View view) {
        finish();
    }
}
