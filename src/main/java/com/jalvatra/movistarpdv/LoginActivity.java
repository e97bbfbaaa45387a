/*
 * Decides at start whether a login is needed. If the stored preferences hold a user and do not
 * require a new login, onCreate opens HomeActivity without setting a layout at all. Otherwise,
 * login sends the typed user, the password and the device name. loginHandler stores the answer,
 * the user name and the login time, then asks for the catalogs. dataHandler stores those before
 * opening the home screen. The two requests run in sequence, and each handler's hideProgress
 * removes the overlay that login added.
 */
package com.jalvatra.movistarpdv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvatra.movistarpdv.utils.ServerClient;
import com.jalvatra.movistarpdv.utils.UiUtils;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.json.JSONObject;

/**
 * Start of the app. A user who logged in today goes straight to the menu; anyone else logs in,
 * and the user and the catalogs are stored before the menu opens.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText usuarioField;
    private EditText passwordField;
    private RelativeLayout rootLayout;
    private RelativeLayout loading;
    private UserPreferences prefs;
    /**
     * Taken when login is pressed, so the name saved later is the one that was sent, even if the
     * field is edited while the request is out.
     */
    private String usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new UserPreferences(this);

        // This path returns before setContentView, so the view fields stay null and only goToHome
        // runs.
        if (!prefs.isEmpty() && !prefs.requiresLogin()) {
            goToHome();
            return;
        }

        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        rootLayout = findViewById(R.id.contentLogin);
        usuarioField = findViewById(R.id.etUsuario);
        passwordField = findViewById(R.id.etPassword);
        // Fills in the user name stored at the last login.
        usuarioField.setText(prefs.getUsername());
    }

    public void login(View view) {
        usuario = usuarioField.getText().toString();
        loading = UiUtils.showLoadingDataDialog(this, rootLayout, "Ingresando...");
        ServerClient.login(usuario, passwordField.getText().toString(), UserPreferences.getDeviceName(), loginHandler);
    }

    private void goToHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing keeps the login screen off the back stack.
        finish();
    }

    ServerClient.ResponseHandler loginHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            prefs.saveUser(result);
            prefs.saveUsername(usuario);
            prefs.saveLastLogin();
            // The catalogs are requested only after the user and the login time are saved.
            ServerClient.getData(dataHandler);
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };

    ServerClient.ResponseHandler dataHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            prefs.saveData(result);
            goToHome();
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };
}
