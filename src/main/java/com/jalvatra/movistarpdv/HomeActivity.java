/*
 * Main menu that opens five screens from image buttons. The logo and buttons play a zoom-in
 * animation when the screen is created and again on each resume. Each button handler plays a short
 * zoom animation on the pressed button and starts its screen 40 ms later through a Handler. On
 * creation it also clears the REFRESH preference.
 */
package com.jalvatra.movistarpdv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvatra.movistarpdv.utils.UserPreferences;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

public class HomeActivity extends AppCompatActivity {
    ImageView logoMenu;
    ImageButton btn_perfil;
    ImageButton btn_miRuta;
    ImageButton btn_buscarPdv;
    ImageButton btn_agregarPdv;
    ImageButton btn_MiRecorrido;

    private static final int PLACE_PICKER_REQUEST = 1;

    private UserPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        getSupportActionBar().hide();

        logoMenu = findViewById(R.id.logoMovistarMenu);
        btn_MiRecorrido = findViewById(R.id.btnMiRecorrido);
        btn_agregarPdv = findViewById(R.id.btnAgregarPDV);
        btn_buscarPdv = findViewById(R.id.btnBuscarPDV);
        btn_miRuta = findViewById(R.id.btnMiRuta);
        btn_perfil = findViewById(R.id.btnPeril);

        // One Animation instance is started on all the views, so they animate together.
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoomin);
        btn_perfil.startAnimation(myAnim);
        btn_miRuta.startAnimation(myAnim);
        btn_buscarPdv.startAnimation(myAnim);
        btn_agregarPdv.startAnimation(myAnim);
        btn_MiRecorrido.startAnimation(myAnim);
        btn_agregarPdv.startAnimation(myAnim);
        logoMenu.startAnimation(myAnim);


        prefs = new UserPreferences(this);
        // Only onCreate clears the key, so returning to an existing menu through onResume leaves
        // REFRESH as it was.
        prefs.removeKey("REFRESH");

    }

    /**
     * The Handler is created on the UI thread, so the delayed Runnable runs there too; the 40 ms
     * delay gives the press animation time to start before the next screen appears.
     */
    public void goToPerfil(View v){
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoom);
        btn_perfil.startAnimation(myAnim);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), PerfilActivity.class);
                // Starting an activity from the application context rather than from an Activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }, 40);
    }

    /**
     * Same press-then-open pattern as goToPerfil, leading to the screen for adding a new record.
     */
    public void goToAgregarPdv(View v){
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoom);
        btn_agregarPdv.startAnimation(myAnim);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), NewPdvActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }, 40);
    }

    /**
     * Same pattern as goToPerfil, animating btn_miRuta.
     */
    public void goToMiRuta(View v){
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoom);
        btn_miRuta.startAnimation(myAnim);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), MiRutaActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }, 40);
    }

    /**
     * Same pattern as goToPerfil, animating btn_MiRecorrido.
     */
    public void goToMiRecorrido(View v){
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoom);
        btn_MiRecorrido.startAnimation(myAnim);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), MiRecorridoActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }, 40);
    }

    /**
     * Same pattern as goToPerfil, leading to the search screen.
     */
    public void goToBuscarPdv(View v){

        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoom);
        btn_buscarPdv.startAnimation(myAnim);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), BuscarPdvActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }, 40);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                String toastMsg = String.format("Place: %s", place.getName());
                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            }
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.zoomin);
        btn_perfil.startAnimation(myAnim);
        btn_miRuta.startAnimation(myAnim);
        btn_buscarPdv.startAnimation(myAnim);
        btn_agregarPdv.startAnimation(myAnim);
        btn_MiRecorrido.startAnimation(myAnim);
        btn_agregarPdv.startAnimation(myAnim);
        logoMenu.startAnimation(myAnim);
    }
}
