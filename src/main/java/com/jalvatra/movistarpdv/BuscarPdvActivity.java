/*
 * Builds a point-of-sale search screen: spinner choices, star ratings and on/off toggles are
 * gathered into a JSON filter, sent through ServerClient.getPdv, and any result is passed as a
 * JSON string to PdvResultActivity. The lookup arrays come from UserPreferences in retrieveData.
 * They feed paired lists, a display list and an id list that share indexes, with a blank or 0
 * entry at index 0. The location spinners cascade: each province, canton and district choice
 * refills or clears the spinners below it from the sector entries, filtering on the fields already
 * chosen. A second path starts QrScannerActivity, and when this screen resumes with a stored
 * barcode, onResume searches by that code instead.
 */
package com.jalvatra.movistarpdv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvatra.movistarpdv.utils.ServerClient;
import com.jalvatra.movistarpdv.utils.UiUtils;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscarPdvActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Starting as empty arrays means the list builders, which loop up to length(), yield just
     * their placeholder entry when nothing was loaded.
     */
    private JSONArray segmentos = new JSONArray();
    private JSONArray canales = new JSONArray();
    private JSONArray distribuidores = new JSONArray();
    private JSONArray sectores = new JSONArray();
    private JSONArray supervisores = new JSONArray();
    private JSONArray gestores = new JSONArray();

    private RelativeLayout rootLayout;
    private RelativeLayout loading;

    private LinearLayout ubicacionLL;

    /**
     * Display lists for the spinners; for segments, channels, distributors, supervisors and
     * gestores, the selection listeners read a position here together with the same position of
     * the matching id list.
     */
    private List<String> spinnerList_regiones;
    private List<String> spinnerList_canales;
    private List<String> spinnerList_distribuidores;
    private List<String> spinnerList_provincias;
    private List<String> spinnerList_cantones;
    private List<String> spinnerList_distritos;
    private List<String> spinnerList_subregiones;
    private List<String> spinnerList_sectores;
    private List<String> spinnerList_segmentos;
    private List<String> spinnerList_operadores;

    private List<String> spinnerList_supervisor;
    private List<String> spinnerList_gestor;

    private ImageView starUno;
    private ImageView starDos;
    private ImageView starTres;
    private ImageView starCuatro;
    private ImageView starCinco;
    private ImageView btnOperMovistar;
    private ImageView btnOperClaro;
    private ImageView btnOperKolbi;
    private ImageView btnOperOtros;
    private ImageView btnRecarga;
    private ImageView btnPrepago;
    private ImageView btnPostpago;
    private ImageView btnB2H;
    private LinearLayout productosLL;
    private LinearLayout operadoresLL;

    private Spinner spinnerSegmentos;
    private String segmento;
    private int segmentoId;
    private Spinner spinnerCanales;
    private String canal;
    private int canalId;
    private Spinner spinnerDistribuidores;
    private String distribuidor;
    private int distribuidorId;
    private Spinner spinnerProvincias;
    private String provincia;

    private Spinner spinnerSupervisor;
    private Spinner spinnerGestor;



    private Spinner spinnerCanton;
    private String canton;
    private Spinner spinnerDistrito;
    private String distrito;
    private Spinner spinnerRegion;
    private String region;
    private Spinner spinnerSubRegion;
    private String subregion;
    private Spinner spinnerSector;
    private String sector;
    private ProgressBar progressBar;
    private LinearLayout opcionesLl;

    /**
     * Filter values sent by buscarPdv: categoria is 0 until a star is tapped and then 1 to 5, and
     * each operator and product flag is 0 or 1 and flips on every tap.
     */
    private int categoria = 0;
    private int operadorVenta = 0;
    /**
     * Reset to 0 whenever the province or canton changes or a blank district is picked; otherwise
     * set from the first sector matching the chosen district.
     */
    private int sectorId = 0;
    private int prodVenta_recarga = 0;
    private int prodVenta_prepago = 0;
    private int prodVenta_postpago = 0;
    private int prodVenta_b2h = 0;
    private int operador_movistar = 0;
    private int operador_claro = 0;
    private int operador_kolbi = 0;
    private int operador_otros = 0;

    /**
     * Taken from the id lists by spinner position, so picking the blank entry at position 0 gives
     * 0.
     */
    private int supervisorId = 0;
    private int gestorId = 0;

    private ImageButton btn_buscar;

    private UserPreferences prefs;
    private String qrCode;
    private String results;
    private Activity context;
    /**
     * Filter of the last search; getPdvHandler reads it when a result arrives, so it must be
     * assigned before getPdv is called.
     */
    private JSONObject joBusqueda;


    /**
     * Id lists built with 0 at index 0, except idSectoresSet, which setSector fills without a
     * placeholder, in step with spinnerList_sectores.
     */
    private ArrayList<Integer> idOperadoresSet;
    private ArrayList<Integer> idSupervisoresSet;
    private ArrayList<Integer> idGestoresSet;
    private ArrayList<Integer> idSegmentosSet;
    private ArrayList<Integer> idCanalesSet;
    private ArrayList<Integer> idDistribuidoresSet;
    private ArrayList<Integer> idSectoresSet;

    /**
     * Order matters: prefs must exist before setUi, which reads the role and the lookup arrays
     * from it, and rootLayout must be found before any loading overlay is added to it later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = new UserPreferences(context);
        // Clearing the stored barcode here matters because onResume runs right after onCreate and
        // starts a code search whenever getBarcodeResult is non-empty.
        prefs.removeBarcode();
        prefs.removeKey("REFRESH");

        setContentView(R.layout.activity_buscar_pdv);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.VISIBLE);

        // Touches are blocked while views and spinners are being filled; the matching clearFlags
        // call ends this method.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        getSupportActionBar().hide();
        rootLayout = (RelativeLayout) findViewById(R.id.contentFindPdv);
        btn_buscar = (ImageButton) findViewById(R.id.btn_buscar_pdv);




        setUi();

        // Reached only after setUi returns, so the form is fully built before touches are accepted
        // again.
        progressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    /**
     * Inflates the four sublayouts into their containers, adjusts visibility, then looks up the
     * toggle views and the spinners. A view that lives in an inflated sublayout is only findable
     * after its inflate call, so the lookups must stay below the inflation.
     */
    private void getUIFields(){
        ubicacionLL = findViewById(R.id.buscarPdvUbicacionesLl);
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a parent attaches the layout's views as children of ubicacionLL.
        inflater.inflate(R.layout.ubicacion_pdv_layout, ubicacionLL);
        /* Asignar ubicacion layout */

        productosLL = (LinearLayout) findViewById(R.id.buscarPdproductosLl);
        inflater.inflate(R.layout.productos_venta_layout, productosLL);
        /* Asignar productos layout */

        operadoresLL = (LinearLayout) findViewById(R.id.buscarPdvOperadoresLl);
        inflater.inflate(R.layout.operadores_venta_layout, operadoresLL);
        /* Asignar operadores layout */

        opcionesLl = (LinearLayout) findViewById(R.id.opcionesLl);
        inflater.inflate(R.layout.opciones_layout, opcionesLl);
        /* Asignar opciones layout */

        findViewById(R.id.direccionLayout).setVisibility(View.GONE);
        findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView4).setVisibility(View.VISIBLE);

        // SELECTED_ROL must hold an integer string or parseInt throws NumberFormatException. For
        // roles below 6 the supervisor and gestor pickers are shown; for other roles their
        // visibility is left as the layout sets it. Example: role 5 shows them, role 6 leaves them
        // unchanged.
        if (Integer.parseInt(prefs.getKey("SELECTED_ROL")) < 6) {
            findViewById(R.id.supervisor_spinner_box).setVisibility(View.VISIBLE);
            findViewById(R.id.supervisor_label).setVisibility(View.VISIBLE);
            findViewById(R.id.gestor_spinner_box).setVisibility(View.VISIBLE);
            findViewById(R.id.gestor_label).setVisibility(View.VISIBLE);
        }


        starUno = findViewById(R.id.btn_starUno);
        starDos = findViewById(R.id.btn_starDos);
        starTres = findViewById(R.id.btn_starTres);
        starCuatro = findViewById(R.id.btn_starCuatro);
        starCinco = findViewById(R.id.btn_starCinco);
        btnOperMovistar = findViewById(R.id.btn_oper_movistar);
        btnOperClaro = findViewById(R.id.btn_oper_claro);
        btnOperKolbi = findViewById(R.id.btn_oper_kolbi);
        btnOperOtros = findViewById(R.id.btn_oper_otros);
        btnRecarga = findViewById(R.id.opc_recarga);
        btnPrepago = findViewById(R.id.opc_prepago);
        btnPostpago = findViewById(R.id.opc_postpago);
        btnB2H = findViewById(R.id.opc_b2h);

        // All thirteen toggle views share this activity as listener, and onClick routes them by
        // view id.
        starUno.setOnClickListener(this);
        starDos.setOnClickListener(this);
        starTres.setOnClickListener(this);
        starCuatro.setOnClickListener(this);
        starCinco.setOnClickListener(this);
        btnOperMovistar.setOnClickListener(this);
        btnOperClaro.setOnClickListener(this);
        btnOperKolbi.setOnClickListener(this);
        btnOperOtros.setOnClickListener(this);
        btnRecarga.setOnClickListener(this);
        btnPrepago.setOnClickListener(this);
        btnPostpago.setOnClickListener(this);
        btnB2H.setOnClickListener(this);

        /**************** ASIGNAR LOS SPINNERS *********************/

        spinnerSegmentos = findViewById(R.id.segmentoBusquedaSpinner);
        spinnerCanales = findViewById(R.id.canalBusquedaSpinner);
        spinnerDistribuidores = findViewById(R.id.dtsBusquedaSpinner);
        spinnerProvincias = findViewById(R.id.provinciaSpinner);
        spinnerCanton = findViewById(R.id.cantonSpinner);
        spinnerDistrito = findViewById(R.id.distritoSpinner);
        spinnerRegion = findViewById(R.id.regionSpinner);
        spinnerSubRegion = findViewById(R.id.subregionSpinner);
        spinnerSector = findViewById(R.id.sectorSpinner);

        spinnerSupervisor = findViewById(R.id.supervisorSpinner);
        spinnerGestor = findViewById(R.id.gestorSpinner);

    }

    /**
     * Each read that fails only prints a stack trace. If one read throws, the arrays read after it
     * keep their previous value, which is empty on the first run.
     */
    private void retrieveData() {
        try {
            segmentos = prefs.getSegmentos();
            canales = prefs.getCanales();
            distribuidores = prefs.getDistribuidores();
            sectores = prefs.getSectores();
            gestores = prefs.getKeyJA("GESTORES");
            supervisores = prefs.getKeyJA("SUPERVISORES");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids come from CodigoUsuario and names from Nombre, each list headed by a placeholder, so
     * spinner position 0 gives gestorId 0.
     */
    private void setGestores() {
        idGestoresSet = getListaIds(gestores, "CodigoUsuario");
        spinnerList_gestor = getLista(gestores,"Nombre");
        ArrayAdapter gestorAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_gestor);
        spinnerGestor.setAdapter(gestorAdapter);
    }

    /**
     * Same construction as setGestores, for supervisors: position 0 is the blank name and maps to
     * supervisorId 0.
     */
    private void setSupervisores() {
        idSupervisoresSet = getListaIds(supervisores, "CodigoUsuario");
        spinnerList_supervisor = getLista(supervisores,"Nombre");
        ArrayAdapter supervisorAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_supervisor);
        spinnerSupervisor.setAdapter(supervisorAdapter);
    }

    /**
     * Collects the key value of each entry whose key_id equals idSearch, with no placeholder and
     * keeping duplicates; getInt also accepts a numeric string for the id. An entry missing either
     * key is skipped after its stack trace is printed. Example: entries (A, 3), (B, 4), (C, 3)
     * with idSearch 3 give [A, C].
     */
    private ArrayList<String> getElementoEnLista(JSONArray jarray, String key, String key_id, int idSearch) {
        ArrayList<String> array = new ArrayList<>();
        String elemento;
        int idElemento;
        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                elemento = (String) jo.get(key);
                idElemento = jo.getInt(key_id);
                if(idElemento == idSearch){
                    array.add(elemento);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }


    /**
     * Registers every selection listener first and only then builds the first-level adapters
     * through the set* calls at the end. Canton, district, region, subregion and sector get
     * adapters only through the cascade started by a province choice.
     */
    private void setSpinnerActions() {
        spinnerSegmentos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the blank entry, so picking it sets segmentoId to the 0
                // placeholder; position 2 reads index 2 of both lists.
                segmento = spinnerList_segmentos.get(position);
                segmentoId = idSegmentosSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerCanales.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Name and id are read at the same position, as for segments.
                canal = spinnerList_canales.get(position);
                canalId = idCanalesSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerDistribuidores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same pairing for distributors: the blank at position 0 gives distribuidorId 0.
                distribuidor = spinnerList_distribuidores.get(position);
                distribuidorId = idDistribuidoresSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerProvincias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any province change drops the sector id, so a sector from the old province is
                // not sent with the new one. A real province refills cantons, while the blank one
                // resets canton to the blank value and empties every spinner below.
                provincia = spinnerList_provincias.get(position);
                sectorId = 0;
                if (!provincia.equals(" ")) {
                    setCantones(provincia);
                } else {
                    canton = " ";
                    // Passing null removes the adapter, leaving the spinner with nothing to show.
                    spinnerCanton.setAdapter(null);
                    spinnerDistrito.setAdapter(null);
                    spinnerRegion.setAdapter(null);
                    spinnerSubRegion.setAdapter(null);
                    spinnerSector.setAdapter(null);


                }
            }



            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerCanton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new canton also drops sectorId; a real canton lists the districts of the
                // current provincia, and the blank one clears district and the spinners below it.
                canton = spinnerList_cantones.get(position);
                sectorId = 0;
                if (!canton.equals(" ")) {
                    setDistritos(provincia, canton);
                } else {
                    sectorId = 0;
                    spinnerDistrito.setAdapter(null);
                    spinnerRegion.setAdapter(null);
                    spinnerSubRegion.setAdapter(null);
                    spinnerSector.setAdapter(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerDistrito.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A real district fills region, subregion and sector in that order, each time
                // taking index 0 as the choice. getSubRegiones filters on region, and getSectores
                // and getIdSectores filter on region and subregion, so swapping these steps would
                // filter on stale values. sectorId comes from index 0 of idSectoresSet, the same
                // entry as the first sector shown.
                distrito = spinnerList_distritos.get(position);

                if (!distrito.equals(" ")) {
                    setRegion();
                    region = spinnerList_regiones.get(0);
                    setSubRegion();
                    subregion = spinnerList_subregiones.get(0);
                    setSector();
                    sector = spinnerList_sectores.get(0);
                    sectorId = idSectoresSet.get(0);
                } else {
                    // A blank district sends no sector: sectorId goes back to 0 and the three
                    // derived spinners are emptied.
                    sectorId = 0;
                    spinnerRegion.setAdapter(null);
                    spinnerSubRegion.setAdapter(null);
                    spinnerSector.setAdapter(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Supervisor and gestor choices record only the id at the picked position; no name is
        // kept.
        spinnerSupervisor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                supervisorId = idSupervisoresSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerGestor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gestorId = idGestoresSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // These calls create the list fields that the listeners above read, and they need the
        // arrays that retrieveData has already loaded.
        setSegmentos();
        setCanales();
        setDistribuidores();
        setProvincias();

        setGestores();
        setSupervisores();
    }

    /**
     * Order is required: getUIFields must find the spinners before listeners are set on them, and
     * retrieveData must fill the arrays before setSpinnerActions builds the lists from them.
     */
    private void setUi(){
        getUIFields();
        retrieveData();
        setSpinnerActions();
    }

    /**
     * Closes the screen; the public View-argument signature is the one a layout click attribute
     * calls.
     */
    public void goBack(View view) {
        finish();
    }

    /**
     * Builds the filter from the current field values and starts the search; the result arrives in
     * getPdvHandler, which also removes the overlay. Ids and flags not chosen are sent as 0, while
     * a provincia or canton that is still null is left out, since org.json removes a key when it
     * is put with a null value.
     */
    public void buscarPdv(View view) {

        joBusqueda = new JSONObject();
        try{
            joBusqueda.put("provincia",provincia);
            joBusqueda.put("canton",canton);
            joBusqueda.put("sectorId",sectorId);
            // Operator flags go as one key per operator, so any mix of them can be sent at once.
            joBusqueda.put("operador_movistar", operador_movistar);
            joBusqueda.put("operador_claro", operador_claro);
            joBusqueda.put("operador_kolbi", operador_kolbi);
            joBusqueda.put("operador_otros", operador_otros);
            joBusqueda.put("canalId",canalId);
            joBusqueda.put("segmentoId",segmentoId);
            joBusqueda.put("distribuidorId",distribuidorId);
            // categoria is 0 here if no star was tapped.
            joBusqueda.put("categoria",categoria);
            joBusqueda.put("prodVenta_b2h",prodVenta_b2h);
            joBusqueda.put("prodVenta_postpago",prodVenta_postpago);
            joBusqueda.put("prodVenta_prepago",prodVenta_prepago);
            joBusqueda.put("prodVenta_recarga",prodVenta_recarga);

            joBusqueda.put("supervisorPDV", supervisorId);
            joBusqueda.put("gestorPDV", gestorId);


            Log.i("Datos busqueda ", joBusqueda.toString());
            // The overlay is kept in loading so hideProgress can remove that same view from
            // rootLayout.
            loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Buscando...");
            // USER_CODE and SELECTED_ROL are read from prefs on each search.
            ServerClient.getPdv(joBusqueda , prefs.getKey("USER_CODE"), prefs.getKey("SELECTED_ROL"), getPdvHandler);

        }catch (JSONException je){
            je.printStackTrace();
        }

    }

    /**
     * Handler for filter searches: processResult passes the result, and the filter that produced
     * it, to PdvResultActivity, while hideProgress removes the overlay and clears the no-touch
     * flag.
     */
    ServerClient.ResponseHandler getPdvHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject jsonObject) {
            Intent findPdvIntent = new Intent(getApplicationContext(), PdvResultActivity.class);
            findPdvIntent.putExtra("pdvResultados", jsonObject.toString());
            // joBusqueda still holds the filter sent in buscarPdv, so the next screen receives the
            // search parameters with the results.
            findPdvIntent.putExtra("params", joBusqueda.toString());
            findPdvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(findPdvIntent);
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    };

    /**
     * Saves results under the same pdvResultados key that the result intent uses.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("pdvResultados", results);
    }

    /**
     * Puts up the overlay before leaving for QrScannerActivity; onResume removes it when this
     * screen comes back, with or without a code.
     */
    public void showScanner(View view) {
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Buscando...");
        Intent scannerIntent = new Intent(this, QrScannerActivity.class);
        scannerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(scannerIntent);
    }

    /**
     * Runs on every return to the screen, including right after onCreate. A non-empty stored
     * barcode triggers a search by code, and that result goes to PdvResultActivity with empty
     * params, since no filter was built.
     */
    @Override
    public void onResume(){
        super.onResume();
        UserPreferences preferences = new UserPreferences(context);
        preferences.removeKey("REFRESH");
        qrCode = preferences.getBarcodeResult();

        if(!qrCode.isEmpty()){
            Log.i("BARCODE RESULT",qrCode);
            // The previous filter is dropped, because a code search has no filter object.
            joBusqueda = new JSONObject();
            // This overload passes the scanned string in place of the filter object.
            ServerClient.getPdv(qrCode, preferences.getKey("USER_CODE"),preferences.getKey("SELECTED_ROL"), new ServerClient.ResponseHandler(this) {
                @Override
                public void processResult(JSONObject jsonObject) {
                    Intent findPdvIntent = new Intent(getApplicationContext(), PdvResultActivity.class);
                    findPdvIntent.putExtra("pdvResultados", jsonObject.toString());
                    findPdvIntent.putExtra("params", "");
                    findPdvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(findPdvIntent);
                }

                @Override
                public void hideProgress() {
                    rootLayout.removeView(loading);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
            // The overlay from showScanner is removed in both branches; hideProgress removes it
            // again when the response is handled.
            rootLayout.removeView(loading);
        }else{
            rootLayout.removeView(loading);
        }

    }

    /**
     * Routes the thirteen toggle ids by group: stars to setCategoria, operators to
     * setOperadorVenta by id, products to setProductosVenta. Any other id does nothing.
     */
    @Override
    public void onClick(View v) {
        // handle single click events
        switch (v.getId()) {
            case R.id.btn_starUno:
            case R.id.btn_starDos:
            case R.id.btn_starTres:
            case R.id.btn_starCuatro:
            case R.id.btn_starCinco:
                setCategoria(v);
            break;
            case R.id.btn_oper_movistar:
            case R.id.btn_oper_claro:
            case R.id.btn_oper_kolbi:
            case R.id.btn_oper_otros:
                setOperadorVenta(v.getId());
            break;
            case R.id.opc_recarga:
            case R.id.opc_prepago:
             case R.id.opc_postpago:
            case R.id.opc_b2h:
                setProductosVenta(v);
            break;
        }
    }

    /**
     * Sets categoria to the star's rank and fills that many stars from the left, emptying the
     * rest. Example: tapping the third star gives categoria 3, with stars one to three activated
     * and four and five not. Tapping the same star again keeps the same value.
     */
    public void setCategoria(View view){
        switch (view.getId()) {
            case R.id.btn_starUno:
                categoria = 1;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_noactivada);
                starTres.setImageResource(R.drawable.estralla_noactivada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
            break;
            case R.id.btn_starDos:
                categoria = 2;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_noactivada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
            break;
            case R.id.btn_starTres:
                categoria = 3;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_activada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case R.id.btn_starCuatro:
                categoria = 4;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_activada);
                starCuatro.setImageResource(R.drawable.estralla_activada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
            break;
            case R.id.btn_starCinco:
                categoria = 5;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_activada);
                starCuatro.setImageResource(R.drawable.estralla_activada);
                starCinco.setImageResource(R.drawable.estralla_activada);
            break;
        }
    }

    // Accepts the operator view ids as well as the numeric codes 1-4
    private void setOperadorVenta(int idOperadorVenta) {
        // Each case flips its flag between 0 and 1 and swaps the button image to match, so two
        // taps on one operator return it to 0 and the off image.
        switch (idOperadorVenta) {
            case 1:
            case R.id.btn_oper_movistar:
                if (operador_movistar == 0) {
                    operador_movistar = 1;
                    btnOperMovistar.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_movistar = 0;
                    btnOperMovistar.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
             break;
            case 2:
            case R.id.btn_oper_claro:
                if (operador_claro == 0) {
                    operador_claro = 1;
                    btnOperClaro.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_claro = 0;
                    btnOperClaro.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
                break;
            case 3:
            case R.id.btn_oper_kolbi:
                if (operador_kolbi == 0) {
                    operador_kolbi = 1;
                    btnOperKolbi.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_kolbi = 0;
                    btnOperKolbi.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
                break;
            case 4:
            case R.id.btn_oper_otros:
                if (operador_otros == 0) {
                    operador_otros = 1;
                    btnOperOtros.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_otros = 0;
                    btnOperOtros.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
            break;
        }
    }

    private void setProductosVenta(View view) {
        // Same toggle pattern as the operator buttons, each product with its own on and off
        // images; the flags are sent as the prodVenta keys in buscarPdv.
        switch (view.getId()) {
            case R.id.opc_recarga:
                if (prodVenta_recarga == 0) {
                    prodVenta_recarga = 1;
                    btnRecarga.setImageResource(R.drawable.indic_recargaon);
                } else {
                    prodVenta_recarga = 0;
                    btnRecarga.setImageResource(R.drawable.indic_recargaoff);
                }
                break;
            case R.id.opc_prepago:
                if (prodVenta_prepago == 0) {
                    prodVenta_prepago = 1;
                    btnPrepago.setImageResource(R.drawable.indic_prepagoon);
                } else {
                    prodVenta_prepago = 0;
                    btnPrepago.setImageResource(R.drawable.indic_prepagooff);
                }
                break;
            case R.id.opc_postpago:
                if (prodVenta_postpago == 0) {
                    prodVenta_postpago = 1;
                    btnPostpago.setImageResource(R.drawable.indic_postpagoon);
                } else {
                    prodVenta_postpago = 0;
                    btnPostpago.setImageResource(R.drawable.indic_postpagooff);
                }
                break;
            case R.id.opc_b2h:
                if (prodVenta_b2h == 0) {
                    prodVenta_b2h = 1;
                    btnB2H.setImageResource(R.drawable.indic_b2hon);
                } else {
                    prodVenta_b2h = 0;
                    btnB2H.setImageResource(R.drawable.indic_b2hoff);
                }
             break;
        }
    }

    /**
     * Builds names from segmento and ids from id, both headed by a placeholder, and binds the
     * names to the spinner; the segment listener reads both lists at the same position.
     */
    private void setSegmentos() {
        spinnerList_segmentos = getLista(segmentos, "segmento");
        idSegmentosSet = getListaIds(segmentos, "id");
        ArrayAdapter segmentoAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_segmentos);
        spinnerSegmentos.setAdapter(segmentoAdapter);
    }

    /**
     * Same construction as setSegmentos, with the canal key for names.
     */
    private void setCanales() {
        idCanalesSet = getListaIds(canales, "id");
        spinnerList_canales = getLista(canales, "canal");
        ArrayAdapter canalAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_canales);
        spinnerCanales.setAdapter(canalAdapter);
    }

    /**
     * Same construction as setSegmentos, with the distribuidor key for names.
     */
    private void setDistribuidores() {
        idDistribuidoresSet = getListaIds(distribuidores, "id");
        spinnerList_distribuidores = getLista(distribuidores, "distribuidor");
        ArrayAdapter distribuidorAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_distribuidores);
        spinnerDistribuidores.setAdapter(distribuidorAdapter);
    }

    /**
     * Returns the key values with " " at index 0, one for each entry, so that each keeps its place
     * beside its id from getListaIds. For example, entries with segmento A, B, A give [" ", "A",
     * "B", "A"]. Entries without the key are skipped. A value that is not a String throws
     * ClassCastException, which the catch below does not handle.
     */
    private ArrayList<String> getLista(JSONArray jarray, String key) {
        ArrayList<String> array = new ArrayList<>();
        array.add(" ");
        String elemento;
        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                elemento = (String) jo.get(key);
                array.add(elemento);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Returns 0 followed by each distinct key value in first-seen order; a value already present,
     * including 0 itself, is not added again. Example: ids 5, 7, 5 give [0, 5, 7]. The (int) cast
     * accepts only an Integer value, and any other type throws ClassCastException, which is not
     * caught here; a missing key prints a trace and skips the entry.
     */
    private ArrayList<Integer> getListaIds(JSONArray jarray, String key) {
        ArrayList<Integer> array = new ArrayList<>();
        int elemento;
        array.add(0);
        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                elemento = (int) jo.get(key);
                if (!array.contains(elemento)) {
                    array.add(elemento);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Takes the Provincia of every sector entry with the blank first, and LinkedHashSet keeps each
     * name once in first-seen order. Example: Provincia values X, Y, X give [" ", "X", "Y"]. There
     * is no id list, so a province is chosen by name only.
     */
    private void setProvincias() {
        spinnerList_provincias = new ArrayList<>(new LinkedHashSet<>(getLista(sectores, "Provincia")));
        ArrayAdapter provinciaAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_provincias);
        spinnerProvincias.setAdapter(provinciaAdapter);
    }

    /**
     * Replaces the canton adapter with the cantons of provinciaSearch; the canton listener then
     * reads spinnerList_cantones by position.
     */
    private void setCantones(String provinciaSearch) {
        spinnerList_cantones = getCantones(provinciaSearch);
        ArrayAdapter cantonAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_cantones);
        spinnerCanton.setAdapter(cantonAdapter);
    }

    /**
     * Scans all sector entries and keeps the Canton of those whose Provincia equals
     * provinciaSearch, once each, in first-seen order after the blank. Example: entries (X, C1),
     * (Y, C2), (X, C1), (X, C3) searched with X give [" ", "C1", "C3"]. An entry lacking either
     * key is skipped, and a non-String value throws ClassCastException, which is not caught.
     */
    private ArrayList<String> getCantones(String provinciaSearch) {
        JSONArray jarray = this.sectores;
        ArrayList<String> array = new ArrayList<>();
        array.add(" ");
        String element;
        String provinceElement;

        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                provinceElement = (String) jo.get("Provincia");
                element = (String) jo.get("Canton");
                if (provinceElement.equals(provinciaSearch) && !array.contains(element)) {
                    array.add(element);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Replaces the district adapter with the districts of the given province and canton.
     */
    private void setDistritos(String provinciaSearch, String cantonSearch) {
        spinnerList_distritos = getDistritos(provinciaSearch, cantonSearch);
        ArrayAdapter distritoAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_distritos);
        spinnerDistrito.setAdapter(distritoAdapter);
    }

    /**
     * Like getCantones with one more level: an entry counts only if both Provincia and Canton
     * match, and each district appears once after the blank.
     */
    private ArrayList<String> getDistritos(String provinciaSearch, String cantonSearch) {
        JSONArray jarray = this.sectores;
        ArrayList<String> array = new ArrayList<>();
        array.add(" ");
        String element;
        String cantonElement;
        String provinciaElement;

        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                provinciaElement = (String) jo.get("Provincia");
                cantonElement = (String) jo.get("Canton");
                element = (String) jo.get("Distrito");
                if (provinciaElement.equals(provinciaSearch) && cantonElement.equals(cantonSearch) && !array.contains(element)) {
                    array.add(element);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Binds the regions of the current district; it is called from the district listener once
     * provincia, canton and distrito hold the chosen values.
     */
    private void setRegion() {
        spinnerList_regiones = getRegiones();
        ArrayAdapter regionAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_regiones);
        spinnerRegion.setAdapter(regionAdapter);
    }

    /**
     * Filters on the fields provincia, canton and distrito rather than on parameters. It adds the
     * Region of each matching entry with no blank and no de-duplication, so a district with three
     * sector entries in one region yields that region three times. The district listener takes
     * index 0 as the chosen region.
     */
    private ArrayList<String> getRegiones() {
        JSONArray jarray = this.sectores;
        ArrayList<String> array = new ArrayList<>();
        String element;
        String provinciaElement;
        String cantonElement;
        String distritoElement;

        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                provinciaElement = (String) jo.get("Provincia");
                cantonElement = (String) jo.get("Canton");
                distritoElement = (String) jo.get("Distrito");
                element = (String) jo.get("Region");
                if (provinciaElement.equals(provincia) && cantonElement.equals(canton) && distritoElement.equals(distrito)) {
                    array.add(element);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Binds the subregions of the current district and region; region must already hold the chosen
     * value.
     */
    private void setSubRegion() {
        spinnerList_subregiones = getSubRegiones();
        ArrayAdapter subRegionAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_subregiones);
        spinnerSubRegion.setAdapter(subRegionAdapter);
    }

    /**
     * Same scan as getRegiones with region added to the match, returning the SubRegion of each
     * matching entry, duplicates kept.
     */
    private ArrayList<String> getSubRegiones() {
        JSONArray jarray = this.sectores;
        ArrayList<String> array = new ArrayList<>();
        String element;
        String provinciaElement;
        String cantonElement;
        String distritoElement;
        String regionElement;

        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                provinciaElement = (String) jo.get("Provincia");
                cantonElement = (String) jo.get("Canton");
                distritoElement = (String) jo.get("Distrito");
                regionElement = (String) jo.get("Region");
                element = (String) jo.get("SubRegion");
                if (provinciaElement.equals(provincia) && cantonElement.equals(canton) && distritoElement.equals(distrito)
                        && regionElement.equals(region)) {
                    array.add(element);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Builds the sector ids and names from the same five-field match, so index i of idSectoresSet
     * and of spinnerList_sectores refer to the same entry as long as each matching entry has both
     * Sector and id.
     */
    private void setSector() {
        idSectoresSet = getIdSectores();
        spinnerList_sectores = getSectores();
        ArrayAdapter sectorAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList_sectores);
        spinnerSector.setAdapter(sectorAdapter);
    }

    /**
     * Matches all five chosen location fields and returns the Sector of each matching entry in
     * array order, with no blank at index 0.
     */
    private ArrayList<String> getSectores() {
        JSONArray jarray = this.sectores;
        ArrayList<String> array = new ArrayList<>();
        String element;
        String provinciaElement;
        String cantonElement;
        String distritoElement;
        String regionElement;
        String subRgionElement;

        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                provinciaElement = (String) jo.get("Provincia");
                cantonElement = (String) jo.get("Canton");
                distritoElement = (String) jo.get("Distrito");
                regionElement = (String) jo.get("Region");
                subRgionElement = (String) jo.get("SubRegion");
                element = (String) jo.get("Sector");
                if (provinciaElement.equals(provincia) && cantonElement.equals(canton) && distritoElement.equals(distrito)
                        && regionElement.equals(region) && subRgionElement.equals(subregion)) {
                    array.add(element);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Same match and order as getSectores, returning id instead; the (int) cast needs an Integer
     * value and throws ClassCastException otherwise. Example: if the second and fifth entries
     * match, the result holds their two ids in that order, and sectorId takes the first.
     */
    private ArrayList<Integer> getIdSectores() {
        JSONArray jarray = this.sectores;
        ArrayList<Integer> array = new ArrayList<>();
        int element;
        String provinciaElement;
        String cantonElement;
        String distritoElement;
        String regionElement;
        String subRgionElement;

        for (int i = 0; i < jarray.length(); i++) {
            try {
                JSONObject jo = (JSONObject) jarray.get(i);
                provinciaElement = (String) jo.get("Provincia");
                cantonElement = (String) jo.get("Canton");
                distritoElement = (String) jo.get("Distrito");
                regionElement = (String) jo.get("Region");
                subRgionElement = (String) jo.get("SubRegion");
                element = (int) jo.get("id");
                if (provinciaElement.equals(provincia) && cantonElement.equals(canton) && distritoElement.equals(distrito)
                        && regionElement.equals(region) && subRgionElement.equals(subregion)) {
                    array.add(element);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }
}
