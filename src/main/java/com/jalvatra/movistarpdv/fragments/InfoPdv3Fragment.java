/*
 * Shows a point of sale's location as display-only fields: the address, plus province, canton,
 * district, region, subregion and sector, each as a disabled one-item spinner. onCreateView builds
 * the layout, disables every input, loads the sector list from UserPreferences and then calls
 * setUiData with the pdvData stored by setData. setUiData finds the sector entry whose "id" equals
 * the record's Sector. setUbicacion then fills the spinners from that entry, showing RutaPDV in
 * place of the sector name when the record has one.
 */
package com.jalvatra.movistarpdv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.movistarpdv.R;
import com.jalvatra.movistarpdv.utils.ImageCache;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoPdv3Fragment extends BaseFragment {

    private JSONObject pdvData;
    /**
     * Starts empty, so the loop in setUiData runs zero times if loading fails.
     */
    private JSONArray sectores = new JSONArray();

    private Context context;

    private View rootView;

    private Spinner spinnerProvincias;
    private Spinner spinnerCanton;
    private Spinner spinnerDistrito;
    private Spinner spinnerRegion;
    private Spinner spinnerSubRegion;
    private Spinner spinnerSector;

    private ArrayList provinciasSet;
    private ArrayList cantonesSet;
    private ArrayList distritosSet;
    private ArrayList regionesSet;
    private ArrayList subRegionesSet;
    private ArrayList sectoresSet;
    private ArrayList idSectoresSet;

    private UserPreferences userPreferences;

    private TextView etDireccion;

    /**
     * Set by setUiData and read by setUbicacion. Null means the sector's own name is shown.
     */
    private String rutaPDV;

    public InfoPdv3Fragment(){
        // Requerido para este Fragment
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity().getApplicationContext();
        userPreferences = new UserPreferences(context);
        userPreferences.removeDireccion();

        rootView = inflater.inflate(R.layout.empty_fragment, container, false);
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.ll_content);
        // The spinners and address field live in this sub-layout, so it must be inflated before
        // the lookups below.
        getLayoutInflater().inflate(R.layout.ubicacion_pdv_layout, ll);

        // Hides the code-scan button, since this screen takes no input.
        Button btnCodigos = (Button) ll.findViewById(R.id.btn_escan_code);
        btnCodigos.setVisibility(View.GONE);

        spinnerProvincias = (Spinner)rootView.findViewById(R.id.provinciaSpinner);
        spinnerProvincias.setEnabled(false);
        spinnerCanton = (Spinner)rootView.findViewById(R.id.cantonSpinner);
        spinnerCanton.setEnabled(false);
        spinnerDistrito = (Spinner)rootView.findViewById(R.id.distritoSpinner);
        spinnerDistrito.setEnabled(false);
        spinnerRegion = (Spinner)rootView.findViewById(R.id.regionSpinner);
        spinnerRegion.setEnabled(false);
        spinnerSubRegion = (Spinner)rootView.findViewById(R.id.subregionSpinner);
        spinnerSubRegion.setEnabled(false);
        spinnerSector = (Spinner)rootView.findViewById(R.id.sectorSpinner);
        spinnerSector.setEnabled(false);

        etDireccion = (TextView)rootView.findViewById(R.id.etDireccion);
        etDireccion.setEnabled(false);

        View provincia = rootView.findViewById(R.id.provinciaSpinnerSel);
        View canton = rootView.findViewById(R.id.cantonSpinnerSel);
        View distrito = rootView.findViewById(R.id.distritoSpinnerSel);
        View region = rootView.findViewById(R.id.regionSpinnerSel);
        View subRegion = rootView.findViewById(R.id.subregionSpinnerSel);
        View sector = rootView.findViewById(R.id.sectorSpinnerSel);

        provincia.setVisibility(View.GONE);
        canton.setVisibility(View.GONE);
        distrito.setVisibility(View.GONE);
        region.setVisibility(View.GONE);
        subRegion.setVisibility(View.GONE);
        sector.setVisibility(View.GONE);

        // If the sectors cannot be read, sectores stays empty and setUiData fills no spinner.
        try {
            sectores = userPreferences.getSectores();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // pdvData must already be set through setData. If it is null, data.toString() in setUiData
        // throws NullPointerException, which is not caught there.
        setUiData(pdvData);

        return rootView;
    }

    @Override
    public void setData(JSONObject pdvData) {
        this.pdvData = pdvData;
    }

    @Override
    public JSONObject validateData() {
        return null;
    }

    @Override
    public void refresh(JSONObject newData, ImageCache photoCache) {

    }

    public void setUiData(JSONObject data){
        try {
            Log.e("JSON", data.toString());
            // Direccion and Sector are required. If either is missing, a JSONException is printed
            // and the spinners get no adapters.
            etDireccion.setText(data.getString("Direccion"));

            int idSector = data.getInt("Sector");

            // Cleared first so a route from an earlier call cannot carry into this record.
            rutaPDV = null;
            if(data.has("RutaPDV")){
                rutaPDV = data.getString("RutaPDV");
            }


            // Linear search where the first match wins and return stops the scan. For example,
            // with Sector 12 and entries with ids 5 and 12, the second entry is used. If no id
            // matches, the spinners stay without adapters.
            for(int i=0; i<sectores.length(); i++){
                JSONObject sector = sectores.getJSONObject(i);
                if(sector.getInt("id") == idSector){
                    setUbicacion(sector);
                    return;
                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh one-item list for each spinner on every call, so repeated calls replace the
     * values instead of appending. A missing key throws to setUiData's handler, and the spinners
     * after it stay unset.
     */
    private void setUbicacion(JSONObject sector) throws JSONException {

        provinciasSet   = new ArrayList();
        sectoresSet     = new ArrayList();
        cantonesSet     = new ArrayList();
        distritosSet    = new ArrayList();
        regionesSet     = new ArrayList();
        subRegionesSet  = new ArrayList();

        String provincia = sector.getString("Provincia");
        provinciasSet.add(provincia);
        spinnerProvincias.setAdapter(new ArrayAdapter(context, R.layout.spinner_item, provinciasSet));

        String canton = sector.getString("Canton");
        cantonesSet.add(canton);
        spinnerCanton.setAdapter(new ArrayAdapter(context, R.layout.spinner_item, cantonesSet));

        String distrito = sector.getString("Distrito");
        distritosSet.add(distrito);
        spinnerDistrito.setAdapter(new ArrayAdapter(context, R.layout.spinner_item, distritosSet));

        String region = sector.getString("Region");
        regionesSet.add(region);
        spinnerRegion.setAdapter(new ArrayAdapter(context, R.layout.spinner_item, regionesSet));

        String subRegion = sector.getString("SubRegion");
        subRegionesSet.add(subRegion);
        spinnerSubRegion.setAdapter(new ArrayAdapter(context, R.layout.spinner_item, subRegionesSet));

        // If the record had RutaPDV, the sector spinner shows that value instead of the entry's
        // "Sector" name.
        String sectorNombre = "";
        if(rutaPDV != null){
            sectorNombre = rutaPDV;
            sectoresSet.add(sectorNombre);
        } else {
            sectorNombre = sector.getString("Sector");
            sectoresSet.add(sectorNombre);
        }

        spinnerSector.setAdapter(new ArrayAdapter(context, R.layout.spinner_item, sectoresSet));

    }

}
