/*
 * Lists the routes of the logged-in user for the role stored under "SELECTED_ROL". onCreate shows
 * the spinner and requests the routes using the stored user id. The answer's "Resultado" array
 * becomes the list's adapter, and hideProgress hides the spinner.
 */
package com.jalvatra.movistarpdv;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.movistarpdv.ui.RecyclerViewAdapterRecorrido;
import com.jalvatra.movistarpdv.utils.ServerClient;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's trip of the day: start, visits and end, with hour and distance.
 */
public class MiRecorridoActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_recorrido);
        getSupportActionBar().hide();

        recyclerView = findViewById(R.id.rec_view_recorrido);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = findViewById(R.id.progressBar4);
        progressBar.setVisibility(View.VISIBLE);

        UserPreferences prefs = new UserPreferences(this);
        // User id and role are read from preferences at this moment, not passed in by the caller.
        ServerClient.getRutas(prefs.getUserId(), prefs.getKey("SELECTED_ROL"), new ServerClient.ResponseHandler(this) {
            @Override
            public void processResult(JSONObject result) {
                try {
                    // If the answer has no "Resultado" array, the error is only logged and the
                    // list stays without an adapter.
                    recyclerView.setAdapter(new RecyclerViewAdapterRecorrido(MiRecorridoActivity.this,
                            MiRecorridoActivity.this, result.getJSONArray("Resultado")));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            @Override
            public void hideProgress() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void goBack(View view) {
        finish();
    }
}
