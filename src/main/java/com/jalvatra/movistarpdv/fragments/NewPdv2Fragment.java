/*
 * Collects the second section of a point-of-sale form: visit days and sales operators toggled
 * through image buttons, a location chosen through cascading spinners, an exact address and map
 * coordinates. Every spinner list is filtered from one array of sector records read from
 * UserPreferences, narrowing province, then canton, then district, with region, subregion and
 * sector following from them. Coordinates pass through UserPreferences: setUiData stores them, and
 * onResume reads them into lat and lon and then deletes them. setData must run before onCreateView
 * for a record to be shown. onStart wires the spinner listeners, and validateData later turns the
 * collected state into either an error message or a JSON payload.
 */
package com.jalvatra.movistarpdv.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalvatra.movistarpdv.FormularioDireccionActivity;
import com.jalvatra.movistarpdv.R;
import com.jalvatra.movistarpdv.utils.ImageCache;
import com.jalvatra.movistarpdv.utils.UiUtils;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the form state in plain fields. Day and operator flags hold 0 or 1, sectorId 0 means no
 * sector, and a null lat or lon means no coordinates yet.
 */
public class NewPdv2Fragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private Context context;

    private UserPreferences userPreferences;

	// Indicadores de días seleccionados y operadores de venta
	private String rutaId = "";
	/**
	 * The six day flags are only ever 0 or 1, so validateData can test "none chosen" by comparing
	 * each one with 0.
	 */
	private int diaLunes = 0;
	private int diaMartes = 0;
	private int diaMiercoles = 0;
	private int diaJueves = 0;
	private int diaViernes = 0;
	private int diaSabado = 0;
	private int operadorVenta = 0;
    /**
     * Holds the id of the record behind the shown sector entry. 0 means none, which validateData
     * accepts only when rutaId is not empty.
     */
    private int sectorId = 0;
    private int operador_movistar = 0;
    private int operador_claro = 0;
    private int operador_kolbi = 0;
    private int operador_otros = 0;
    private String direccion;

    // UI Vars
    private ImageView btnLunes, btnMartes, btnMiercoles, btnJueves, btnViernes, btnSabado;
    private ImageView btnOperMovistar, btnOperClaro, btnOperKolbi, btnOperOtros;
    private EditText direccionPdv;
    /**
     * Every record is read by key: Provincia, Canton, Distrito, Region, SubRegion, Sector and an
     * integer id. The get* filters below all scan this array.
     */
    private JSONArray sectores = new JSONArray();
    /**
     * Stays false from view creation until a spinner is touched, so selections made by code, in
     * setUiData or by a new adapter, do not start the cascade in the listeners.
     */
    private boolean started;

    /**
     * Each of these lists is the same object given to its spinner's adapter, so a spinner position
     * indexes its list directly.
     */
    private ArrayList provinciasSet;
    private ArrayList cantonesSet;
    private ArrayList distritosSet;
    private ArrayList regionesSet;
    private ArrayList subRegionesSet;
    private ArrayList sectoresSet;
    /**
     * Parallel to sectoresSet: index i in both lists comes from the same record, which is how a
     * shown sector name maps back to its id.
     */
    private ArrayList idSectoresSet;

    // Selected ubicacion
    private String provincia, canton,distrito, region, subregion, sector;

    private Spinner spinnerProvincias;
    private Spinner spinnerCanton;
    private Spinner spinnerDistrito;
    private Spinner spinnerRegion;
    private Spinner spinnerSubRegion;
    private Spinner spinnerSector;

    private LinearLayout operadoresLL;

    /**
     * Existing point-of-sale record given through setData. When it is null, setUiData leaves the
     * form empty.
     */
    private JSONObject pdvData;

    // Vars para lat Long
    private String lat;
    /**
     * Stays null until coordinates come from the record or from preferences in onResume.
     * validateData rejects the form while either one is null.
     */
    private String lon;

	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        started = false;
        // The application context outlives the activity. It serves both the preferences and every
        // ArrayAdapter built below.
        context = getActivity().getApplicationContext();
        userPreferences = new UserPreferences(context);
		// Clears any coordinates left in preferences, so the onResume that follows does not load a
		// location that belongs to an earlier form.
		userPreferences.removeDireccion();

    	rootView = inflater.inflate(R.layout.fragment_pdv_info2, container, false);

    	LinearLayout ubicacionLL = (LinearLayout) rootView.findViewById(R.id.ubicacionLinearLayout);
    	// Passing ubicacionLL as the root attaches the inflated location layout inside it, and the
    	// lookups below depend on that.
    	getLayoutInflater().inflate(R.layout.ubicacion_pdv_layout, ubicacionLL);

        operadoresLL = (LinearLayout) rootView.findViewById(R.id.operadoresLinearLayout);
        getLayoutInflater().inflate(R.layout.operadores_venta_layout, operadoresLL);

    	Button btnescan = (Button) ubicacionLL.findViewById(R.id.btn_escan_code);
    	// INVISIBLE hides the scan button but keeps its space in the layout. GONE would also
    	// remove the space.
    	btnescan.setVisibility(View.INVISIBLE);

        direccionPdv = (EditText) rootView.findViewById(R.id.etDireccion);
        btnLunes = (ImageView) rootView.findViewById(R.id.btn_indic_lunes);
        btnLunes.setOnClickListener(this);
        btnMartes = (ImageView) rootView.findViewById(R.id.btn_indic_martes);
        btnMartes.setOnClickListener(this);
        btnMiercoles = (ImageView) rootView.findViewById(R.id.btn_indic_miercles);
        btnMiercoles.setOnClickListener(this);
        btnJueves = (ImageView) rootView.findViewById(R.id.btn_indic_jueves);
        btnJueves.setOnClickListener(this);
        btnViernes = (ImageView) rootView.findViewById(R.id.btn_indic_viernes);
        btnViernes.setOnClickListener(this);
        btnSabado = (ImageView ) rootView.findViewById(R.id.btn_indic_sabado);
        btnSabado.setOnClickListener(this);

        btnOperMovistar = (ImageView ) rootView.findViewById(R.id.btn_oper_movistar);
        btnOperMovistar.setOnClickListener(this);
        btnOperClaro = (ImageView ) rootView.findViewById(R.id.btn_oper_claro);
        btnOperClaro.setOnClickListener(this);
        btnOperKolbi = (ImageView ) rootView.findViewById(R.id.btn_oper_kolbi);
        btnOperKolbi.setOnClickListener(this);
        btnOperOtros = (ImageView ) rootView.findViewById(R.id.btn_oper_otros);
        btnOperOtros.setOnClickListener(this);

        ImageView btnGetLatLon = (ImageView) rootView.findViewById(R.id.btn_get_geolocalizacion);
        btnGetLatLon.setOnClickListener(this);

        spinnerProvincias = (Spinner)  rootView.findViewById(R.id.provinciaSpinner);
        spinnerCanton = (Spinner)  rootView.findViewById(R.id.cantonSpinner);
        spinnerDistrito = (Spinner)  rootView.findViewById(R.id.distritoSpinner);
        spinnerRegion = (Spinner)  rootView.findViewById(R.id.regionSpinner);
        spinnerSubRegion = (Spinner)  rootView.findViewById(R.id.subregionSpinner);
        spinnerSector = (Spinner) rootView.findViewById(R.id.sectorSpinner);

        // If reading fails, sectores stays empty, and setProvincias below offers only the blank.
        try {
            sectores = userPreferences.getSectores();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must run after sectores is loaded and before setUiData, because setUiData looks up the
        // record's province in this spinner's adapter.
        setProvincias();

        try {
            // Any missing key in pdvData throws here. The rest of the prefill is then skipped, and
            // whatever was set before the failing key stays.
            setUiData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;

    }

    @Override
    public void onStart() {

        super.onStart();

        // Only react to spinner selections after the user has touched one
        View.OnTouchListener spinnerOnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                // Once set, started stays true for the life of this view. From then on, selections
                // made by code also trigger the listeners.
                started = true;
                return false;
            }
        };

        spinnerProvincias.setOnTouchListener(spinnerOnTouch);
        spinnerCanton.setOnTouchListener(spinnerOnTouch);
        spinnerDistrito.setOnTouchListener(spinnerOnTouch);
        spinnerRegion.setOnTouchListener(spinnerOnTouch);
        spinnerSector.setOnTouchListener(spinnerOnTouch);
        spinnerSubRegion.setOnTouchListener(spinnerOnTouch);

        spinnerProvincias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long id) {
                if (started) {

                    // pos indexes provinciasSet directly because that same list backs the adapter.
                    // Position 0 is always the blank " " entry.
                    provincia = (String) provinciasSet.get(pos);
                    if (provincia.equals(" ")) {
                        // Clearing the adapters empties every lower level so no stale choice stays
                        // visible under the blank province, and no sector stays chosen.
                        sectorId = 0;
                        spinnerCanton.setAdapter(null);
                        spinnerDistrito.setAdapter(null);
                        spinnerRegion.setAdapter(null);
                        spinnerSubRegion.setAdapter(null);
                        spinnerSector.setAdapter(null);
                    } else {
                        setCantones(provincia);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinnerCanton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long id) {
                if (started) {
                    // Only the district list is rebuilt here. The region, subregion and sector
                    // spinners keep their lists until a district is chosen.
                    canton = (String) cantonesSet.get(pos);
                    setDistritos(provincia, canton);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinnerDistrito.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long id) {
                if (started) {
                    distrito = (String) distritosSet.get(pos);
                    // The filters read the provincia, canton and distrito fields, not parameters,
                    // so distrito must be assigned before this call.
                    setRegion();

                    // The first region is taken without asking the user. It must be stored before
                    // setSubRegion, whose filter compares it.
                    region = (String)regionesSet.get(0);
                    setSubRegion();

                    subregion = (String) subRegionesSet.get(0);
                    setSector();

                    sector = (String) sectoresSet.get(0);
                    // Index 0 of both parallel lists comes from the same record. For example,
                    // names ["Norte","Sur"] with ids [7,9] give sectorId 7 for the shown "Norte".
                    sectorId = (Integer) idSectoresSet.get(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Fills the form from pdvData: flags first, then coordinates, address and the location
     * cascade. The cascade is rebuilt by direct calls because started is still false, so the
     * spinner listeners ignore these selections.
     */
    private void setUiData() throws JSONException {

        if (pdvData != null) {
            boolean lunes = pdvData.getBoolean("Dia_Lunes");
            boolean martes = pdvData.getBoolean("Dia_Martes");
            boolean miercoles = pdvData.getBoolean("Dia_Miercoles");
            boolean jueves = pdvData.getBoolean("Dia_Jueves");
            boolean viernes = pdvData.getBoolean("Dia_Viernes");
            boolean sabado = pdvData.getBoolean("Dia_Sabado");

            // Same toggle rule as the days below. Each true operator is switched on once, from 0:
            // the flags start at 0 again when the view is made anew.
            diaLunes = diaMartes = diaMiercoles = diaJueves = diaViernes = diaSabado = 0;
            operador_movistar = operador_claro = operador_kolbi = operador_otros = 0;
            if (pdvData.getBoolean("Oper_Movistar")) {
                setOperadorVenta(1);
            }
            if (pdvData.getBoolean("Oper_Claro")) {
                setOperadorVenta(2);
            }
            if (pdvData.getBoolean("Oper_Kolbi")) {
                setOperadorVenta(3);
            }
            if (pdvData.getBoolean("Oper_Otros")) {
                setOperadorVenta(4);
            }

            // Because setDiaVisita toggles, these calls turn a day on only while its flag is still
            // 0, as set above. A false day passes 0 and is left untouched.
            setDiaVisita(lunes ? (1*1) : 0);
            setDiaVisita(martes ? (2*1) : 0);
            setDiaVisita(miercoles ? (3*1) : 0);
            setDiaVisita(jueves ? (4*1) : 0);
            setDiaVisita(viernes ? (5*1) : 0);
            setDiaVisita(sabado ? (6*1) : 0);

            // A non-null lat means coordinates already arrived through onResume. Those are kept
            // instead of the record's values.
            if (lat == null)
                lat = pdvData.getString("Lat");
            if (lon == null)
                lon = pdvData.getString("Lon");

            JSONObject direccion = new JSONObject();
            try {
                direccion.put("lat",lat);
                direccion.put("lon",lon);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Stored so the following onResume picks these coordinates up.
            userPreferences.saveDireccion(direccion);

            // pdvData's "Direccion" string fills the address field, and validateData reads it back
            // from the field when the form is checked.
            direccionPdv.setText(pdvData.getString("Direccion"));

            // Returns null when no record has this id: the location is then left for the user to
            // choose.
            JSONObject selectedSector = getSelectedSector(pdvData.getInt("Sector"));
            if (selectedSector == null)
                return;
            Log.i("Datos ruta ", selectedSector.toString());

            // Seteamos la parte inferior de la pagina
            // Provincia
            provincia = selectedSector.getString("Provincia");
            // Falls back to 0, the blank entry, when the province is not in the list.
            int posicionProvincia = obtenerPosicionItem(spinnerProvincias, provincia);

            // started is false at this point, so this selection does not reach the listener and
            // does not rebuild the canton list. The next line does that.
            spinnerProvincias.setSelection(posicionProvincia);

            // Canton
            setCantones(provincia);
            canton = selectedSector.getString("Canton");
            Log.i("Canton: ", canton);
            int posicionCanton = obtenerPosicionItem(spinnerCanton, canton);

            Log.i("Canton id: ", " " +posicionCanton);
            spinnerCanton.setSelection(posicionCanton);

            // Distrito
            setDistritos(provincia, canton);
            distrito = selectedSector.getString("Distrito");
            int posicionDistrito = obtenerPosicionItem(spinnerDistrito, distrito);
            spinnerDistrito.setSelection(posicionDistrito);
            Log.i("Distrito id: ", " " + posicionDistrito);

            // Region
            setRegion();
            // As in the district listener, the first entry of each lower level is taken rather
            // than the record's own region, subregion or sector.
            region = (String) regionesSet.get(0);
             Log.d("Region: ", " " + region);

            // SubRegion
           setSubRegion();
            subregion = (String) subRegionesSet.get(0);
           Log.d("SubRegion: ", " " + subregion);

            // Sector
            setSector();
            sector = (String) sectoresSet.get(0);
            sectorId =  (Integer) idSectoresSet.get(0);
           Log.d("Sector: ", " " + sectorId);

            // Lets check ruta
            if (pdvData.has("Ruta")) {
                sectoresSet = new ArrayList();
                sectoresSet.add(pdvData.getString("RutaPDV"));
                rutaId = pdvData.getString("Ruta");

                ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, sectoresSet);
                spinnerSector.setAdapter(adapter);
            }
        }
    }

    /**
     * Linear scan that returns the first record whose "id" equals the argument. A JSONException
     * ends the scan, because the catch is outside the loop, and the method returns null as if
     * nothing matched.
     */
    private JSONObject getSelectedSector(int sectorId) {
        try {
            for (int i = 0; i < sectores.length(); i++) {
                JSONObject sector = sectores.getJSONObject(i);

                if (sector.getInt("id") == sectorId)
                    return sector;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares each item's toString exactly, case included. For example, items [" ","A","B"] with
     * dato "B" give 2, and with "C" give 0, which is also the position of the first item.
     */
    public static int obtenerPosicionItem(Spinner spinner, String dato) {
        //Recorre el spinner en busca del elemento.
        for (int i = 0; i < spinner.getCount(); i++) {
            //Si el elemento en la posicion actual es igual a la cadena buscada, se regresa esa posicion.
            if (spinner.getItemAtPosition(i).toString().equals(dato)) {
                return i;
            }
        }
        //Si no se encontro el dato, se regresa la posicion inicial.
        return 0;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, so the address field does not
        // raise it on entry.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Replaces provinciasSet and the adapter together, so spinner positions stay aligned with the
     * list.
     */
    private void setProvincias() {
        provinciasSet = getProvincias();

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, provinciasSet);
        spinnerProvincias.setAdapter(adapter);

    }

    /**
     * Returns the blank " " first, then each province in order of first appearance. For example,
     * provinces A, B, A in the records give [" ","A","B"]. With no records it gives [" "].
     */
    private ArrayList<String> getProvincias() {
        JSONArray ar = this.sectores;
        ArrayList<String> provincias = new ArrayList<String>();
        String df;
        provincias.add(" ");
        for(int x=0;x<ar.length();x++){
            try {
                 // The try sits inside the loop, so a record lacking Provincia is logged and
                 // skipped while the scan goes on.
                 df = (String) ((JSONObject)ar.get(x)).get("Provincia");
                if(!provincias.contains(df)){
                    provincias.add(df);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return provincias;
    }

    /**
     * The canton spinner shares cantonesSet with its adapter, which the canton listener depends on
     * when it indexes the list by position.
     */
    private void setCantones(final String prov) {
        cantonesSet = getCantones(prov);

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, cantonesSet);
        spinnerCanton.setAdapter(adapter);
    }

    /**
     * Returns each canton of the given province once, in order of first appearance, with no blank
     * entry. An unknown province gives an empty list.
     */
    private ArrayList<String> getCantones(String prov) {

        JSONArray ar = this.sectores;
        ArrayList<String> cantones = new ArrayList<String>();
        for(int x=0;x<ar.length();x++){
            try {
                JSONObject obj = (JSONObject) ar.get(x);
                String df = (String) obj.get("Provincia");
                String can = (String) obj.get("Canton");
                
                if(df.equals(prov) && !cantones.contains(can)){
                    cantones.add(can);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cantones;
    }

    private void setDistritos(String prov, String cant) {
        distritosSet = getDistritos(prov, cant);

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, distritosSet);
        spinnerDistrito.setAdapter(adapter);
    }

    /**
     * Returns each district once for the given province and canton pair. A district with the same
     * name in another canton is not included.
     */
    private ArrayList<String> getDistritos(String prov, String cant) {

        JSONArray ar = this.sectores;
        ArrayList<String> distritos = new ArrayList<String>();
        for(int x=0;x<ar.length();x++){
            try {
                JSONObject obj = (JSONObject) ar.get(x);
                String df = (String) obj.get("Provincia");
                String can = (String) obj.get("Canton");
                String dist = (String) obj.get("Distrito");
                if(df.equals(prov) && can.equals(cant) && !distritos.contains(dist)){
                    distritos.add(dist);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return distritos;
    }

    private void setRegion() {
        regionesSet = getRegiones();

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, regionesSet);
        spinnerRegion.setAdapter(adapter);
    }

    /**
     * Filters on the provincia, canton and distrito fields, so those fields must be set before
     * setRegion is called.
     */
    private ArrayList<String> getRegiones() {

        JSONArray ar = this.sectores;
        ArrayList<String> regiones = new ArrayList<String>();
        for(int x=0;x<ar.length();x++){
            try {
                JSONObject obj = (JSONObject) ar.get(x);
                String df = (String) obj.get("Provincia");
                String can = (String) obj.get("Canton");
                String dist = (String) obj.get("Distrito");
                String reg = (String) obj.get("Region");
                if(df.equals(provincia) && can.equals(canton)
                        && dist.equals(distrito) && !regiones.contains(reg)){
                    regiones.add(reg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return regiones;
    }

    private void setSubRegion() {
        subRegionesSet = getSubRegiones();

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, subRegionesSet);
        spinnerSubRegion.setAdapter(adapter);
    }

    /**
     * Filters on the same three fields plus region, so region must be set before setSubRegion.
     */
    private ArrayList<String> getSubRegiones() {

        JSONArray ar = this.sectores;

        ArrayList<String> subRegiones = new ArrayList<String>();
        for(int x=0;x<ar.length();x++){
            try {
                JSONObject obj = (JSONObject) ar.get(x);
                String df = (String) obj.get("Provincia");
                String can = (String) obj.get("Canton");
                String dist = (String) obj.get("Distrito");
                String reg = (String) obj.get("Region");
                String subreg = (String) obj.get("SubRegion");
                if(df.equals(provincia) && can.equals(canton)
                        && dist.equals(distrito) && reg.equals(region)
                        && !subRegiones.contains(subreg)){
                    subRegiones.add(subreg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return subRegiones;
    }

    private void setSector() {
        sectoresSet = getSectores();
        idSectoresSet = getIdSectores();

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, sectoresSet);
        spinnerSector.setAdapter(adapter);
    }

    /**
     * No duplicate check here, unlike the other levels. One entry per matching record keeps this
     * list aligned, index for index, with getIdSectores.
     */
    private ArrayList<String> getSectores(){

        JSONArray ar = this.sectores;
        ArrayList<String> sectores = new ArrayList<>();

        for(int x=0; x<ar.length(); x++){
            try {
                JSONObject obj = (JSONObject) ar.get(x);
                String df = (String) obj.get("Provincia");
                String can = (String) obj.get("Canton");
                String dist = (String) obj.get("Distrito");
                String reg = (String) obj.get("Region");
                String subreg = (String) obj.get("SubRegion");
                String  sect= (String) obj.get("Sector");
                if(df.equals(provincia) && can.equals(canton)
                        && dist.equals(distrito) && reg.equals(region)
                        && subreg.equals(subregion)){
                    sectores.add(sect);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sectores;
    }

    /**
     * Applies the same filter, in the same order, as getSectores, so position i here gives the id
     * of the sector name at position i there.
     */
    private ArrayList<Integer> getIdSectores(){

        JSONArray ar = this.sectores;
        ArrayList<Integer> sectores = new ArrayList<>();

        for(int x=0; x<ar.length(); x++){
            try {
                JSONObject obj = (JSONObject) ar.get(x);
                String df = (String) obj.get("Provincia");
                String can = (String) obj.get("Canton");
                String dist = (String) obj.get("Distrito");
                String reg = (String) obj.get("Region");
                String subreg = (String) obj.get("SubRegion");
                int  sect= (Integer) obj.get("id");
                if(df.equals(provincia) && can.equals(canton)
                        && dist.equals(distrito) && reg.equals(region)
                        && subreg.equals(subregion)){
                    sectores.add(sect);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sectores;
    }

    @Override
	public void refresh(JSONObject data, ImageCache imgCache) {
		
	}

	@Override
	public void onClick(View v) {
		// Day and operator buttons pass their view id. setDiaVisita and setOperadorVenta accept
		// those ids as well as the codes 1 to 6 and 1 to 4 that setUiData passes.
		switch (v.getId()) {
	        case R.id.btn_indic_lunes:
	        case R.id.btn_indic_martes:
	        case R.id.btn_indic_miercles:
	        case R.id.btn_indic_jueves:
	        case R.id.btn_indic_viernes:
	        case R.id.btn_indic_sabado:
	        	setDiaVisita(v.getId());
	        break;
	        case R.id.btn_oper_movistar:
	        case R.id.btn_oper_claro:
	        case R.id.btn_oper_kolbi:
	        case R.id.btn_oper_otros:
	        	setOperadorVenta(v.getId());
	        break;
            case R.id.btn_get_geolocalizacion:
                // The geolocation case is the last in the switch, so it needs no break.
                getLatAndLong();
        }	
	}

    /**
     * Opens the address form only when the GPS or network provider is enabled. An exception while
     * checking a provider leaves that flag false.
     */
    private void getLatAndLong() {

        LocationManager manager = (LocationManager )context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }


        if (gps_enabled || network_enabled) {
            Intent i = new Intent(getActivity(), FormularioDireccionActivity.class);
            // The flag lets the start succeed from a context that is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        } else {
            // The listener passed here runs this check again, so each press either opens the
            // address form or shows this alert anew.
            UiUtils.showAceptanceAlert(getActivity(),
                    "Sin servicio de ubicación.",
                    "Activa el servicio de GPS y presiona continuar para volver a intentar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getLatAndLong();
                        }
                    }, null);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reads the same preferences that the field userPreferences reads, through a fresh object.
        UserPreferences preferences = new UserPreferences(context);
        JSONObject direccion = preferences.getSavedDireccion();
        if (direccion != null) {
            try {
                Log.e("DEBUG - LOCATION JS", preferences.getSavedDireccion().toString());
                lat = direccion.getString("lat");
                lon = direccion.getString("lon");

                Log.e("DEBUG - LOCATION Lat", lat + " Lon: " + lon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Deleting the stored location means each saved pair is read once. A later resume then
            // keeps the current lat and lon.
            preferences.removeDireccion();
        }
    }

    /**
     * Toggles one operator between 0 and 1 and swaps its image to match. Codes 1 to 4 and the four
     * button ids lead to the same branches, and any other value does nothing.
     */
    private void setOperadorVenta(int opVenta) {
		
		switch (opVenta) {
			case 1:
				// Movistar
                if (operador_movistar == 0) {
                    operador_movistar = 1;
                    btnOperMovistar.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_movistar = 0;
                    btnOperMovistar.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
			break;
			case 2:
				// Claro
                if (operador_claro == 0) {
                    operador_claro = 1;
                    btnOperClaro.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_claro = 0;
                    btnOperClaro.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
			break;
			case 3:
				// Kolbi
                if (operador_kolbi == 0) {
                    operador_kolbi = 1;
                    btnOperKolbi.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_kolbi = 0;
                    btnOperKolbi.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
			break;
			case 4:
                // Otros
                if (operador_otros == 0) {
                    operador_otros = 1;
                    btnOperOtros.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_otros = 0;
                    btnOperOtros.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
			break;
            case R.id.btn_oper_movistar:
                // Movistar
                if (operador_movistar == 0) {
                    operador_movistar = 1;
                    btnOperMovistar.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_movistar = 0;
                    btnOperMovistar.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
                break;
            case R.id.btn_oper_claro:
                // Claro
                if (operador_claro == 0) {
                    operador_claro = 1;
                    btnOperClaro.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_claro = 0;
                    btnOperClaro.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
                break;
            case R.id.btn_oper_kolbi:
                // Kolbi
                if (operador_kolbi == 0) {
                    operador_kolbi = 1;
                    btnOperKolbi.setImageResource(R.drawable.btn_oprdractivado);
                } else {
                    operador_kolbi = 0;
                    btnOperKolbi.setImageResource(R.drawable.btn_oprdrnoactivado);
                }
                break;
            case R.id.btn_oper_otros:
                // Otros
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
	
	/**
	 * Toggles one day between 0 and 1 with the matching on or off image. It accepts day codes 1 to
	 * 6 or the six button ids, and ignores any other value. For example, with diaMartes at 1,
	 * passing 2 sets it to 0 and shows the off image.
	 */
	private void setDiaVisita(int diaVisita) {
		
		switch (diaVisita) {
			case 1:
				// Lunes
				if (diaLunes == 0) {
					diaLunes = 1;
					btnLunes.setImageResource(R.drawable.indic_luneson);
				} else {
					diaLunes = 0;
					btnLunes.setImageResource(R.drawable.indic_lunesoff);
				}			
			break;
			case 2:
				// Martes
				if (diaMartes == 0) {
					diaMartes = 1;
					btnMartes.setImageResource(R.drawable.indic_marteson);
				} else {
					diaMartes = 0;
					btnMartes.setImageResource(R.drawable.indic_martesoff);
				}		
			break;
			case 3:
				// Miercoles
				if (diaMiercoles == 0) {
					diaMiercoles = 1;
					btnMiercoles.setImageResource(R.drawable.indic_miercoleson);
				} else {
					diaMiercoles = 0;
					btnMiercoles.setImageResource(R.drawable.indic_miercolesoff);
				}		
			break;
			case 4:
				// Jueves
				if (diaJueves == 0) {
					diaJueves = 1;
					btnJueves.setImageResource(R.drawable.indic_jueveson);
				} else {
					diaJueves = 0;
					btnJueves.setImageResource(R.drawable.indic_juevesoff);
				}		
			break;
			case 5:
				// Viernes
				if (diaViernes == 0) {
					diaViernes = 1;
					btnViernes.setImageResource(R.drawable.indic_vierneson);
				} else {
					diaViernes = 0;
					btnViernes.setImageResource(R.drawable.indic_viernesoff);
				}		
			break;
			case 6:
				// Sabado
				if (diaSabado == 0) {
					diaSabado = 1;
					btnSabado.setImageResource(R.drawable.indic_sabadoon);
				} else {
					diaSabado = 0;
					btnSabado.setImageResource(R.drawable.indic_sabadooff);
				}	
			break;
            case R.id.btn_indic_lunes:
                // Lunes
                if (diaLunes == 0) {
                    diaLunes = 1;
                    btnLunes.setImageResource(R.drawable.indic_luneson);
                } else {
                    diaLunes = 0;
                    btnLunes.setImageResource(R.drawable.indic_lunesoff);
                }
                break;
            case R.id.btn_indic_martes:
                // Martes
                if (diaMartes == 0) {
                    diaMartes = 1;
                    btnMartes.setImageResource(R.drawable.indic_marteson);
                } else {
                    diaMartes = 0;
                    btnMartes.setImageResource(R.drawable.indic_martesoff);
                }
                break;
            case R.id.btn_indic_miercles:
                // Miercoles
                if (diaMiercoles == 0) {
                    diaMiercoles = 1;
                    btnMiercoles.setImageResource(R.drawable.indic_miercoleson);
                } else {
                    diaMiercoles = 0;
                    btnMiercoles.setImageResource(R.drawable.indic_miercolesoff);
                }
                break;
            case R.id.btn_indic_jueves:
                // Jueves
                if (diaJueves == 0) {
                    diaJueves = 1;
                    btnJueves.setImageResource(R.drawable.indic_jueveson);
                } else {
                    diaJueves = 0;
                    btnJueves.setImageResource(R.drawable.indic_juevesoff);
                }
                break;
            case R.id.btn_indic_viernes:
                // Viernes
                if (diaViernes == 0) {
                    diaViernes = 1;
                    btnViernes.setImageResource(R.drawable.indic_vierneson);
                } else {
                    diaViernes = 0;
                    btnViernes.setImageResource(R.drawable.indic_viernesoff);
                }
                break;
            case R.id.btn_indic_sabado:
                // Sabado
                if (diaSabado == 0) {
                    diaSabado = 1;
                    btnSabado.setImageResource(R.drawable.indic_sabadoon);
                } else {
                    diaSabado = 0;
                    btnSabado.setImageResource(R.drawable.indic_sabadooff);
                }
                break;
		}

	}

    /**
     * Checks every rule before returning, so all errors are reported together. For example, an
     * empty address and no days give a message with both lines. On error the result holds only
     * "Error", and otherwise it holds only the form fields.
     */
    @Override
    public JSONObject validateData() {

        JSONObject dataToSend = new JSONObject();

        // The address is read from the field at validation time, so edits made since setUiData are
        // included.
        direccion = direccionPdv.getText().toString();

        boolean error = false;
        String msg = "";

        if (direccion == null || direccion.equals("")) {
            msg += "Debes indicar la dirección exacta del punto de venta.\n";
            error = true;
        }

        if (diaLunes == 0 && diaMartes == 0 && diaMiercoles == 0 && diaJueves == 0
                && diaViernes == 0 && diaSabado == 0) {
            msg += "Debes escoger al menos un día de visita.\n";
            error = true;
        }

        if (operador_movistar == 0 && operador_claro == 0 && operador_kolbi == 0 && operador_otros == 0) {
            msg += "Debes escoger al menos un operador de venta.\n";
            error = true;
        }

        if (lat == null || lon == null) {
            msg += "Debes seleccionar una ubicación en el mapa.\n";
            error = true;
        }

        // A route counts in place of a sector, so a form with a route passes even with sectorId at
        // 0.
        if (sectorId == 0 && rutaId.equals("")) {
            msg += "Debes seleccionar un sector.\n";
            error = true;
        }

        if (error) {
            try {
                // The prefix names this section, so the combined message can show where each error
                // came from.
                dataToSend.put("Error", "SECCIÓN 2:\n" + msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return  dataToSend;
        }

        try {
            // Each day and operator is sent as the integer 0 or 1, not as a boolean.
            dataToSend.put("diaLunes",  diaLunes);
            dataToSend.put("diaMartes",  diaMartes);
            dataToSend.put("diaMiercoles",  diaMiercoles);
            dataToSend.put("diaJueves",  diaJueves);
            dataToSend.put("diaViernes",  diaViernes);
            dataToSend.put("diaSabado",  diaSabado);

            dataToSend.put("operador_movistar", operador_movistar);
            dataToSend.put("operador_claro", operador_claro);
            dataToSend.put("operador_kolbi", operador_kolbi);
            dataToSend.put("operador_otros", operador_otros);

            dataToSend.put("provincia", provincia);
            dataToSend.put("canton",canton);
            dataToSend.put("distrito", distrito);
            dataToSend.put("region", region);
            dataToSend.put("subRegion", subregion);

            // This can be 0 when only a route was chosen, and ruta is then the value that
            // identifies the place.
            dataToSend.put("sector",  sectorId);
            dataToSend.put("ruta", rutaId);

            dataToSend.put("direccion",  direccion);
            dataToSend.put("lat", lat);
            // The longitude goes out under the key "lng", although it is read from preferences
            // under "lon".
            dataToSend.put("lng", lon);


            // Expects getUserId to return a decimal integer string. parseInt sits outside the
            // JSONException case this catch handles.
            dataToSend.put("idusuario", Integer.parseInt(userPreferences.getUserId()));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataToSend;
    }

    @Override
    public void setData(JSONObject object) {
        this.pdvData = object;
    }
}
