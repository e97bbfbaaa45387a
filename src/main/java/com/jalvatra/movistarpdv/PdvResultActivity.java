/*
 * Lists the points of sale given as JSON in the "pdvResultados" extra, using their "Resultado"
 * array, with no request on the first show. On each onResume, a stored "REFRESH" flag together
 * with a non-empty search in params reruns the search. It uses the stored user code and role, and
 * refreshHandler replaces the list with the new answer.
 */
package com.jalvatra.movistarpdv;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.movistarpdv.ui.RecyclerViewAdapterPdv;
import com.jalvatra.movistarpdv.utils.ServerClient;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The points of sale a search or a QR lookup found. params holds the search that produced them
 * ("" after a QR lookup), so the list can be searched again after an edit.
 */
public class PdvResultActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private UserPreferences prefs;
    /**
     * The search as JSON text. It is empty or absent when the list comes from a QR lookup, and
     * then it is never rerun.
     */
    private String params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdv_result);
        getSupportActionBar().hide();

        prefs = new UserPreferences(this);
        params = getIntent().getStringExtra("params");
        progressBar = findViewById(R.id.progressBar4);
        recyclerView = findViewById(R.id.rec_view_pdv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        try {
            // The first list comes entirely from the intent.
            showResultados(new JSONObject(getIntent().getStringExtra("pdvResultados")));
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EditPdvActivity stores REFRESH after an edit: the same search is run again.
        if (prefs.getKey("REFRESH") != null && params != null && !params.isEmpty()) {
            // Removed before the request, so a flag triggers one search even if the screen resumes
            // again while the search runs.
            prefs.removeKey("REFRESH");
            progressBar.setVisibility(View.VISIBLE);
            try {
                // The stored search text is parsed back into the object the search request takes.
                ServerClient.getPdv(new JSONObject(params), prefs.getKey("USER_CODE"), prefs.getKey("SELECTED_ROL"), refreshHandler);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    private void showResultados(JSONObject resultados) throws JSONException {
        // A new adapter replaces the old one, so the refreshed answer does not merge with the
        // earlier list.
        recyclerView.setAdapter(new RecyclerViewAdapterPdv(this, this, resultados.getJSONArray("Resultado")));
    }

    ServerClient.ResponseHandler refreshHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            try {
                showResultados(result);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }
    };

    public void goBack(View view) {
        finish();
    }
}
