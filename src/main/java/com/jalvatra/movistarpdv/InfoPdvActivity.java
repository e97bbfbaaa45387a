/*
 * Shows one point of sale, received as JSON text in the "PDV" extra, on a pager of read-only
 * pages. onCreate parses it and asks the server for its averages. When the answer arrives,
 * promediosHandler adds it to the same object, calls setData on every page of the INFO_PDV
 * adapter, and only then attaches the adapter to the pager. The rest of the class answers the
 * FragmentComunicator calls that pages make: an image dialog, plus a loading overlay and its
 * removal.
 */
package com.jalvatra.movistarpdv;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jalvatra.movistarpdv.utils.FragmentComunicator;
import com.jalvatra.movistarpdv.utils.SectionsPagerAdapter;
import com.jalvatra.movistarpdv.utils.ServerClient;
import com.jalvatra.movistarpdv.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of a point of sale on three read-only pages. The sales averages are asked for first, since
 * the second page reads them from the point of sale under "Promedios".
 */
public class InfoPdvActivity extends AppCompatActivity implements FragmentComunicator {

    private RelativeLayout rootLayout;
    /**
     * Only the latest overlay from showLoadingMessage is kept here, and that is the one
     * removeLoadingMessage takes off the layout.
     */
    private RelativeLayout loading;
    private ProgressBar progressBar;
    private ViewPager viewPager;
    /**
     * Parsed once in onCreate and handed by reference to every page, so the "Promedios" entry
     * added later is visible through it.
     */
    private JSONObject pdv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_pdv);
        getSupportActionBar().hide();

        rootLayout = findViewById(R.id.contentInfoPdv);
        viewPager = findViewById(R.id.infoPdvPager);
        progressBar = findViewById(R.id.progressBar2);
        // Stays visible until the averages request calls hideProgress.
        progressBar.setVisibility(View.VISIBLE);

        try {
            // A parse failure is only logged. No request goes out, so the spinner stays and the
            // pager is never given an adapter.
            pdv = new JSONObject(getIntent().getStringExtra("PDV"));
            ServerClient.getPromedios(pdv.getString("Id"), promediosHandler);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    ServerClient.ResponseHandler promediosHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            try {
                // Stored as the answer's JSON text, not as a nested object.
                pdv.put("Promedios", result.toString());
            } catch (JSONException je) {
                je.printStackTrace();
            }
            SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), SectionsPagerAdapter.INFO_PDV);
            // Every page gets the same object, the one that already holds "Promedios".
            for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
                sectionsPagerAdapter.getItem(i).setData(pdv);
            }
            // Attached last, after each page has had setData called.
            viewPager.setAdapter(sectionsPagerAdapter);
        }

        @Override
        public void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }
    };

    public void goBack(View view) {
        finish();
    }

    @Override
    public void showImage(Bitmap img) {
        // Shows the image as a dialog over rootLayout.
        UiUtils.showImageDialog(this, this, rootLayout, img);
    }

    @Override
    public void validateData(JSONObject data) {
        // The pages are read-only: there is nothing to check.
    }

    @Override
    public void showLoadingMessage(String msg) {
        loading = UiUtils.showLoadingDataDialog(this, rootLayout, msg);
    }

    @Override
    public void removeLoadingMessage() {
        rootLayout.removeView(loading);
    }
}
