/*
 * Lets the user choose a location by panning a map: the camera's centre when it stops moving
 * becomes the selected point. The starting point is the saved location from preferences when there
 * is one, otherwise the device location, and a fixed point when that is missing or has latitude 0.
 * The map, location and camera callbacks all share the point field, and guardar saves it as
 * {"lat","lon"} in place of the previous saved location before closing. The loaded flag orders
 * these steps so that camera movement only counts once the map has finished loading.
 */
package com.jalvatra.movistarpdv;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvatra.movistarpdv.utils.MyLocation;
import com.jalvatra.movistarpdv.utils.UiUtils;
import com.jalvatra.movistarpdv.utils.UserPreferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class FormularioDireccionActivity extends AppCompatActivity {
    Activity context;
    GoogleMap map;
    LatLng point;
    EditText direccionField;
    RelativeLayout rootLayout;
    RelativeLayout loadingLayout;

    /**
     * Until the map finishes loading, camera-idle events are ignored, so the map's starting camera
     * cannot overwrite the saved or located start point.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulario_direccion);

        ImageView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setImageResource(R.drawable.logo_movistar_top);

        getSupportActionBar().hide();
        context = this;



        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        // Any touch on the window hides the soft keyboard; returning false lets the touch carry on
        // to the map and fields. With no focused view the call throws, and that is caught.
        rootLayout.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        });

        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        // The map is null until this callback runs, which is why other code checks map before
        // using it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.getUiSettings().setZoomGesturesEnabled(true);
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if(loaded){
                            // The target is the centre of the visible map, so each pan that comes
                            // to rest replaces point with the new centre.
                            point = map.getCameraPosition().target;
                            Log.e("DEBUG - LOCATION Lat", point.latitude + " Lon: " + point.longitude);
                        }
                    }
                });
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        loaded = true;
                        // Covers a start point that was known before the map loaded; a location
                        // that arrives later is handled by the runOnUiThread block below.
                        if(point != null)
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
                    }
                });
            }
        });


        UserPreferences prefs = new UserPreferences(context);
        JSONObject direccion = prefs.getSavedDireccion();

        if(direccion != null){
            try {
                // If the saved object lacks "lat" or "lon", point stays null and guardar will show
                // the error alert until the user pans the map after it loads.
                point = new LatLng(direccion.getDouble("lat"), direccion.getDouble("lon"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
                @Override
                public void gotLocation(Location location){
                    // A latitude of exactly 0 is treated like a missing fix.
                    if(location == null || location.getLatitude() == 0){
                        point = new LatLng(9.922015190124512, -84.04309844970703);
                    }else {
                        point = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    // The location callback may arrive off the UI thread, and map calls must run
                    // on it. Before the map is ready, onMapLoaded moves the camera to the point.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (map != null)
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));

                        }
                    });
                }
            };
            MyLocation myLocation = new MyLocation(this);
            myLocation.getLocation(this, locationResult);
        }
    }

    public void goBack(View v){
        finish();
    }

    /**
     * Saves the current point and closes. If point is still null (no saved location, no fix yet
     * and no pan since loading), reading it throws NullPointerException, an alert is shown and the
     * screen stays open.
     */
    public void guardar(View v){
        UserPreferences prefs = new UserPreferences(context);

        JSONObject dir;

        dir = new JSONObject();

        // Set once the location has been read; the screen closes only then
        boolean located = false;

        try {
            Log.e("DEBUG - LOCATION SEL", point.latitude + " Lon: " + point.longitude);
            dir.put("lat", point.latitude);
            dir.put("lon", point.longitude);
            // Set only after both puts succeed; put throws JSONException for a NaN or infinite
            // coordinate, which leaves the flag false and the old saved location untouched.
            located = true;
            prefs.removeDireccion();
            prefs.saveDireccion(dir);

            Toast.makeText(context, "Localización seleccionada", Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException ne){
            UiUtils.showErrorAlert(this, "ERROR", "No se ha podido obtener la ubicación, por favor espere que el mapa cargue y mueva el mapa a la ubicación deseada.");
        }

        if (located) {
            finish();
        }
    }
}
