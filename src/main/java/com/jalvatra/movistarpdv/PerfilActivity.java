/*
 * Shows the name, user, email and phone that the login stored, read once in onCreate. cerrarSesion
 * clears every stored preference and starts LoginActivity in a fresh task that replaces this one,
 * so back cannot reach screens of the closed session.
 */
package com.jalvatra.movistarpdv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvatra.movistarpdv.utils.UserPreferences;

/**
 * The profile of the user stored at login. Logging out clears it, so the next start asks for the
 * password again.
 */
public class PerfilActivity extends AppCompatActivity {

    private UserPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        getSupportActionBar().hide();

        prefs = new UserPreferences(this);
        ((TextView) findViewById(R.id.perfilNombre)).setText(prefs.getNombreCompleto());
        ((TextView) findViewById(R.id.perfilUsuario)).setText(prefs.getUsername());
        ((TextView) findViewById(R.id.perfilEmail)).setText(prefs.getEmail());
        ((TextView) findViewById(R.id.perfilTelefono)).setText(prefs.getTelefono());
    }

    public void goBack(View view) {
        finish();
    }

    public void cerrarSesion(View view) {
        // Cleared before LoginActivity starts. Its onCreate finds empty preferences and shows the
        // form instead of going to the menu.
        prefs.clear();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity of the current task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
