/*
 * Shows the user's route of points of sale as a list and as map markers, with optional gestor and
 * supervisor filters. onCreate fills both filter spinners from lists stored in preferences and
 * requests the route from the server. When the route arrives, setUi builds the list adapter and
 * asks for the map. Picking a spinner entry updates gestorId or supervisorId and filters the list
 * adapter. It also calls filtrarMapa, which rebuilds jsonArray and asks for the map again, so
 * onMapReady redraws only the entries that pass. Id 0, the blank first entry of each spinner,
 * means no filter on that field.
 */
package com.jalvatra.movistarpdv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.movistarpdv.ui.RecyclerViewAdapterPdv;
import com.jalvatra.movistarpdv.utils.ServerClient;
import com.jalvatra.movistarpdv.utils.UserPreferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiRutaActivity extends AppCompatActivity implements OnMapReadyCallback
{
    private RecyclerView recyclerView;
    /**
     * Whole server response. Its "Resultado" array is the full route, read by setUi, filtrarMapa
     * and onMapReady.
     */
    private JSONObject pdvResultado;
    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private RelativeLayout loadingLayout;
    private Activity context;

    private Spinner spinnerGestor;
    private UserPreferences prefs;
    private JSONArray gestores = new JSONArray();
    private List<String> spinnerList_regiones;
    private List<String> spinnerList_subregiones;
    private List<String> spinnerList_supervisor;
    private List<String> spinnerList_sectores;
    private List<String> spinnerList_provincias;
    private List<String> spinnerList_cantones;
    private List<String> spinnerList_distritos;
    /**
     * 0 means no supervisor filter. It is set from idSupervisoresSet by spinner position, so
     * position 0 (the blank entry) clears it.
     */
    private int supervisorId =0;
    private List<String> spinnerList_gestor;
    /**
     * Ids in step with the supervisor spinner's positions, with 0 at position 0 for the blank
     * entry; idGestoresSet does the same for the gestor spinner.
     */
    private ArrayList<Integer> idSupervisoresSet;
    private ArrayList<Integer> idGestoresSet;
    private Spinner spinnerSupervisor;
    private JSONArray supervisores = new JSONArray();
    private RecyclerViewAdapterPdv recyclerViewPuntosVenta;
    /**
     * 0 means no gestor filter, set the same way as supervisorId.
     */
    private int gestorId = 0;
    /**
     * List the map draws. It stays null until filtrarMapa first runs, and until then onMapReady
     * falls back to the full "Resultado" array.
     */
    private JSONArray jsonArray;
    private JSONArray listaFull;

    private LatLng point;
    private GoogleMap map;
    private boolean loaded = false;


    //Lifecycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //despleiga layout
        setContentView(R.layout.activity_mi_ruta);

        //Setea titulo
        ImageView imageView = (ImageView) findViewById(R.id.toolbar_title);
        imageView.setImageResource(R.drawable.titulo_miruta);

        //setea ui components
        getSupportActionBar().hide();

        context = this;
        prefs = new UserPreferences(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar4);
        progressBar.setVisibility(View.VISIBLE);

        spinnerSupervisor = (Spinner) findViewById(R.id.supervisorSpinner);
        spinnerGestor = (Spinner) findViewById(R.id.gestorSpinner);

        // Roles above 6 get no filter controls; the spinners are still filled below but stay
        // hidden.
        if(Integer.parseInt(prefs.getKey("SELECTED_ROL")) > 6){
            findViewById(R.id.filter_view).setVisibility(View.GONE);
        }

        // A JSONException leaves the failing list, and any list not read after it, as the empty
        // arrays set at declaration, so those spinners show only the blank entry.
        try {
            gestores = prefs.getKeyJA("GESTORES");
            supervisores = prefs.getKeyJA("SUPERVISORES");
        }catch (JSONException je){
            je.printStackTrace();
        }

        setGestores();
        setSupervisores();

        spinnerSupervisor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Until the route arrives and setUi creates the adapter, a selection only records
                // the id. Once the adapter exists, the list and map are filtered by both current
                // ids together.
                supervisorId = idSupervisoresSet.get(position);
                try {
                    if(recyclerViewPuntosVenta != null) {
                        recyclerViewPuntosVenta.filter(gestorId, supervisorId);
                        filtrarMapa();
                    }
                } catch (JSONException je){
                    je.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerGestor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Same flow as the supervisor spinner; the other filter's current id is kept and
                // applied alongside this one.
                gestorId = idGestoresSet.get(position);
                try {
                    if(recyclerViewPuntosVenta != null) {
                        recyclerViewPuntosVenta.filter(gestorId, supervisorId);
                        filtrarMapa();
                    }
                } catch (JSONException je){
                    je.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The route is requested for the stored user id and selected role. processResult keeps the
        // response and builds the list, and hideProgress takes down the progress bar shown at
        // start.
        ServerClient.getMiRuta(prefs.getUserId(), prefs.getKey("SELECTED_ROL"), new ServerClient.ResponseHandler(this) {
            @Override
            public void processResult(JSONObject jsonObject) {

                pdvResultado = jsonObject;
                setUi();

            }

            @Override
            public void hideProgress() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Rebuilds jsonArray from listaFull for the two current ids, then requests the map, whose
     * onMapReady draws jsonArray.
     */
    private void filtrarMapa(){

        // listaFull is taken once, from the server's full list, so every later filter starts from
        // the full set and not from the last result.
        if(listaFull == null ){
            try {
                listaFull = getCopy(pdvResultado.getJSONArray("Resultado"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        try{
            // A fresh array each time, so results never pile up across filter changes.
            jsonArray = new JSONArray();

            Log.e("-DEBUG- filter"," Gestor = "+gestorId+" Supervisor = "+ supervisorId);

            // Both ids 0 shows everything, and both set requires a match on both fields. Otherwise
            // only the non-zero id is compared. For example, gestorId 0 with supervisorId 5 keeps
            // just the entries whose Supervisor is 5.
            if(gestorId == 0 && supervisorId == 0){
                jsonArray = getCopy(listaFull);
            } else{
                for (int i = 0; i < listaFull.length(); i++) {
                    JSONObject jsonObject = listaFull.getJSONObject(i);

                    if(supervisorId != 0 && gestorId != 0){
                        if(jsonObject.getInt("Supervisor") == supervisorId && jsonObject.getInt("Gestor") == gestorId) {
                            jsonArray.put(jsonObject);
                        }

                    } else if(gestorId == 0){
                        if(jsonObject.getInt("Supervisor") == supervisorId){
                            jsonArray.put(jsonObject);
                        }
                    }
                    else if (supervisorId == 0) {
                        if (jsonObject.getInt("Gestor") == gestorId) {
                            jsonArray.put(jsonObject);
                        }
                    }
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        // Markers are not drawn here; getMapAsync hands the map to onMapReady, which reads the
        // jsonArray just built.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_result);
        mapFragment.getMapAsync(this);
    }

    /**
     * Puts the same JSONObject instances into a new array. Filtering can then add and drop entries
     * without touching the source array, though the objects themselves are shared. A non-object
     * element throws JSONException.
     */
    private JSONArray getCopy(JSONArray origiginalArray) throws JSONException{
        JSONArray array = new JSONArray();
        for (int i = 0; i < origiginalArray.length(); i++) {
            array.put(origiginalArray.getJSONObject(i));
        }

        return array;
    }

    /**
     * Labels and ids both come from the gestores array, through getLista and getListaIds, and each
     * list is led by its no-filter entry.
     */
    private void setGestores() {

        idGestoresSet = getListaIds(gestores, "CodigoUsuario");
        spinnerList_gestor = getLista(gestores,"Nombre");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item,spinnerList_gestor);
        spinnerGestor.setAdapter(adapter);
    }

    private void setSupervisores() {

        idSupervisoresSet = getListaIds(supervisores, "CodigoUsuario");

        spinnerList_supervisor = getLista(supervisores,"Nombre");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.spinner_item,spinnerList_supervisor);
        spinnerSupervisor.setAdapter(adapter);
    }

    /**
     * Returns the values under key, with a " " entry first for "no filter" and one value for each
     * entry, so that each keeps its place beside its id; an entry that throws JSONException is
     * skipped.
     */
    private ArrayList<String> getLista(JSONArray array, String key){
        ArrayList<String> resultado = new ArrayList<>();
        resultado.add(" ");
        for(int i = 0; i < array.length(); i++) {
            try {

                JSONObject object = (JSONObject) array.get(i);
                String cedula = (String) object.get(key);

                resultado.add(cedula);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultado;
    }

    /**
     * Returns the int ids under key, led by 0 for the no-filter entry. An id already in the list
     * is not added again, and an entry that throws JSONException is skipped.
     */
    private ArrayList<Integer> getListaIds(JSONArray array, String key){

        ArrayList<Integer> resultado = new ArrayList<>();
        resultado.add(0);

        for(int i = 0; i < array.length(); i++) {
            try {

                JSONObject object = (JSONObject) array.get(i);
                int cedula = (Integer) object.get(key);

                if (!resultado.contains(cedula)) {
                    resultado.add(cedula);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultado;
    }

    /**
     * Collects the string under key for each entry whose int field parent equals parentValue. The
     * key is read before the parent check, so an entry lacking it is skipped even when parent
     * would not match.
     */
    private ArrayList<String> getElementoEnLista(JSONArray array, String key, String parent, int parentValue){

        ArrayList<String> resultado = new ArrayList<>();

        for(int i = 0; i < array.length(); i++) {
            try {

                JSONObject object = (JSONObject) array.get(i);
                String value = (String) object.get(key);

                if (object.getInt(parent) == parentValue) {
                    resultado.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultado;
    }


    /**
     * The map is requested before the adapter exists. onMapReady does not need the adapter,
     * because with jsonArray still null it draws the whole route. The adapter gets the same
     * "Resultado" array that listaFull is later copied from.
     */
    private void setUi(){

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_result);
        mapFragment.getMapAsync(this);

        try {
            JSONArray jsonArray = pdvResultado.getJSONArray("Resultado");
            recyclerView = (RecyclerView) findViewById(R.id.rec_view_pdv);
            recyclerViewPuntosVenta = new RecyclerViewAdapterPdv(this, jsonArray);
            recyclerView.setAdapter(recyclerViewPuntosVenta);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } catch(JSONException je){
            je.printStackTrace();
        }

    }

    /**
     * Runs for every getMapAsync request, from setUi and from each filtrarMapa. Each run clears
     * all markers and adds one per entry of jsonArray, so the map never shows stale filter
     * results.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {

            if(jsonArray == null) {
                jsonArray = (JSONArray) pdvResultado.get("Resultado");
            }

            googleMap.clear();
            // Only the first entry's position moves the camera, at zoom 12. An empty list leaves
            // the camera where it was.
            boolean centerMap = true;

            for(int i = 0; i < jsonArray.length(); i++){

                JSONObject pdv = (JSONObject) jsonArray.getJSONObject(i);
                double lat = pdv.getDouble("Lat");
                double lon = pdv.getDouble("Lon");
                String title = pdv.getString("Nombre");

                LatLng point = new LatLng(lat, lon);

                // Estado 0 gives a red marker; any other value gives green.
                if(pdv.getInt("Estado") == 0) {

                    googleMap.addMarker(
                            new MarkerOptions()
                                    .position(point)
                                    .title(title)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                    .alpha(0.8f)
                    );
                } else {
                    googleMap.addMarker(
                            new MarkerOptions()
                                    .position(point)
                                    .title(title)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                                    .alpha(0.8f)
                    );
                }

                if(centerMap) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 12.0f));
                    centerMap = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    // UI actions


    public void goBack(View view){
        finish();
    }


}
