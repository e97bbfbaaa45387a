/*
 * Shows a point of sale's stored details as a display-only screen: its visit days, the operators
 * it sells, and each operator's sales averages. The data must come in through setData before the
 * view is built. onCreateView then inflates the layout and its two sub-layouts, finds the day and
 * operator images, and hands pdvData to setUiData. setUiData reads the boolean flags and the
 * nested "Promedios" objects, lights images through setOperadorVenta and setDiaVisita, and writes
 * the average texts. The day flags are shared by setUiData and setDiaVisita, which toggles them.
 * refresh and onClick do nothing, and validateData returns null.
 */
package com.jalvatra.movistarpdv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.movistarpdv.R;
import com.jalvatra.movistarpdv.utils.ImageCache;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoPdv2Fragment extends BaseFragment implements View.OnClickListener {

    private Context context;

    private JSONObject pdvData;

    private ImageView btnLunes;
    private ImageView btnMartes;
    private ImageView btnMiercoles;
    private ImageView btnJueves;
    private ImageView btnViernes;
    private ImageView btnSabado;

    private ImageView btnOperMovistar;
    private ImageView btnOperClaro;
    private ImageView btnOperKolbi;
    private ImageView btnOperOtros;

    /**
     * Per-day visit flags: 0 means off and 1 means on. setDiaVisita flips them, so a day must
     * start at 0 for one call to turn it on.
     */
    private int diaLunes = 0;
    private int diaMartes = 0;
    private int diaMiercoles = 0;
    private int diaJueves = 0;
    private int diaViernes = 0;
    private int diaSabado = 0;

    private View rootView;
    private LinearLayout ubicacionLL;
    private LinearLayout operadoresLL;

    private UserPreferences userPreferences;

    public InfoPdv2Fragment(){
        // Necesario para este Fragmento
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        userPreferences = new UserPreferences(context);
        userPreferences.removeDireccion();

        rootView = inflater.inflate(R.layout.fragment_pdv_info2, container, false);
        ubicacionLL = (LinearLayout) rootView.findViewById(R.id.ubicacionLinearLayout);
        // The average TextViews (promMovPrep and the rest) live in this sub-layout. It must be
        // inflated into ubicacionLL before setUiData looks them up from rootView.
        getLayoutInflater().inflate(R.layout.promedio_compra_layout, ubicacionLL);
        operadoresLL = (LinearLayout) rootView.findViewById(R.id.operadoresLinearLayout);
        getLayoutInflater().inflate(R.layout.operadores_venta_layout, operadoresLL);

        // Hides the geolocation button and its divider. Nothing in this class sets a listener on
        // them.
        View divider = rootView.findViewById(R.id.geolocationBtnDivider);
        divider.setVisibility(View.GONE);
        View button = rootView.findViewById(R.id.btn_get_geolocalizacion);
        button.setVisibility(View.GONE);

        btnLunes = (ImageView) rootView.findViewById(R.id.btn_indic_lunes);
        btnMartes = (ImageView) rootView.findViewById(R.id.btn_indic_martes);
        btnMiercoles = (ImageView) rootView.findViewById(R.id.btn_indic_miercles);
        btnJueves = (ImageView) rootView.findViewById(R.id.btn_indic_jueves);
        btnViernes = (ImageView) rootView.findViewById(R.id.btn_indic_viernes);
        btnSabado = (ImageView) rootView.findViewById(R.id.btn_indic_sabado);

        btnOperMovistar = (ImageView) rootView.findViewById(R.id.btn_oper_movistar);
        btnOperClaro = (ImageView) rootView.findViewById(R.id.btn_oper_claro);
        btnOperKolbi = (ImageView) rootView.findViewById(R.id.btn_oper_kolbi);
        btnOperOtros = (ImageView) rootView.findViewById(R.id.btn_oper_otros);

        // Needs the views found above and pdvData already set. A null pdvData throws
        // NullPointerException, which the JSONException handler in setUiData does not catch.
        setUiData(pdvData);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the soft keyboard hidden when this window takes focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Ignores new data; the screen only changes when the view is created again.
     */
    @Override
    public void refresh(JSONObject newData, ImageCache photoCache) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }



    /**
     * Maps 1 to 4 onto Movistar, Claro, Kolbi and Otros and sets that button to the activated
     * image. Any other value does nothing. No off image is ever set, so an operator once shown
     * active stays so until the view is rebuilt.
     */
    private void setOperadorVenta(int oper){
        switch (oper){
            case 1:
                btnOperMovistar.setImageResource(R.drawable.btn_oprdractivado);
                break;
            case 2:
                btnOperClaro.setImageResource(R.drawable.btn_oprdractivado);
                break;
            case 3:
                btnOperKolbi.setImageResource(R.drawable.btn_oprdractivado);
                break;
            case 4:
                btnOperOtros.setImageResource(R.drawable.btn_oprdractivado);
                break;
        }
    }

    /**
     * Maps 1 to 6 onto Monday through Saturday. Each call flips that day's flag and picks the
     * matching on or off image, so calling twice for the same day ends with it off.
     */
    private void setDiaVisita(int dia){

        switch (dia){
            case 1:
                if(diaLunes == 0){
                    diaLunes = 1;
                    btnLunes.setImageResource(R.drawable.indic_luneson);
                }else{
                    diaLunes = 0;
                    btnLunes.setImageResource(R.drawable.indic_lunesoff);
                }
                break;
            case 2:
                if(diaMartes == 0){
                    diaMartes = 1;
                    btnMartes.setImageResource(R.drawable.indic_marteson);
                }else{
                    diaMartes = 0;
                    btnMartes.setImageResource(R.drawable.indic_martesoff);
                }
                break;
            case 3:
                if(diaMiercoles == 0){
                    diaMiercoles = 1;
                    btnMiercoles.setImageResource(R.drawable.indic_miercoleson);
                }else{
                    diaMiercoles = 0;
                    btnMiercoles.setImageResource(R.drawable.indic_miercolesoff);
                }
                break;
            case 4:
                if(diaJueves == 0){
                    diaJueves = 1;
                    btnJueves.setImageResource(R.drawable.indic_jueveson);
                }else{
                    diaJueves = 0;
                    btnJueves.setImageResource(R.drawable.indic_juevesoff);
                }
                break;
            case 5:
                if(diaViernes == 0){
                    diaViernes = 1;
                    btnViernes.setImageResource(R.drawable.indic_vierneson);
                }else{
                    diaViernes = 0;
                    btnViernes.setImageResource(R.drawable.indic_viernesoff);
                }
                break;
            case 6:
                if(diaSabado == 0){
                    diaSabado = 1;
                    btnSabado.setImageResource(R.drawable.indic_sabadoon);
                }else{
                    diaSabado = 0;
                    btnSabado.setImageResource(R.drawable.indic_sabadooff);
                }
                break;
        }
    }

    @Override
    public JSONObject validateData(){
        // Nothing on this screen is editable, so there is no input to gather.
        return null;

    }

    @Override
    public void setData(JSONObject pdvData){
        this.pdvData = pdvData;
        // Logging calls toString, so a null argument fails here.
        Log.i("Datos = ", pdvData.toString());
    }

    /**
     * Any missing key or wrong type throws JSONException, which is printed and ends the method.
     * Everything after the failing read keeps its layout default.
     */
    public void setUiData(JSONObject data){
        View view;
        try {

            // Each flag becomes 0 or 1 so it can be multiplied by its day number below.
            int dia1 =  data.getBoolean("Dia_Lunes") ? 1 : 0;
            int dia2 =  data.getBoolean("Dia_Martes") ? 1 : 0;
            int dia3 =  data.getBoolean("Dia_Miercoles") ? 1 : 0;
            int dia4 =  data.getBoolean("Dia_Jueves") ? 1 : 0;
            int dia5 =  data.getBoolean("Dia_Viernes") ? 1 : 0;
            int dia6 =  data.getBoolean("Dia_Sabado") ? 1 : 0;

            // Each operator is checked on its own, so several can be shown active at once.
            if(data.getBoolean("Oper_Movistar"))
                setOperadorVenta(1);
            if(data.getBoolean("Oper_Claro"))
                setOperadorVenta(2);
            if(data.getBoolean("Oper_Kolbi"))
                setOperadorVenta(3);
            if(data.getBoolean("Oper_Otros"))
                setOperadorVenta(4);

            // Days that are off send 0, which setDiaVisita ignores. For example, Dia_Martes true
            // gives 2 * 1 = 2 and lights Tuesday, while false gives 2 * 0 = 0. setDiaVisita
            // toggles, so the flags start at 0 again when the view is made anew.
            diaLunes = diaMartes = diaMiercoles = diaJueves = diaViernes = diaSabado = 0;
            setDiaVisita(1 * dia1);
            setDiaVisita(2 * dia2);
            setDiaVisita(3 * dia3);
            setDiaVisita(4 * dia4);
            setDiaVisita(5 * dia5);
            setDiaVisita(6 * dia6);


            // "Promedios" and each operator entry inside it are read as strings and parsed into
            // new JSONObjects.
            JSONObject promedios = new JSONObject(data.getString("Promedios"));
            JSONObject movistar = new JSONObject(promedios.getString("Movistar"));

            // Promedios de venta de Movistar
            if(movistar.length() != 0){
                // An empty Movistar object leaves these four fields unchanged. A non-empty one
                // must have all four keys. For example, Recarga "5000" is shown as "¢ 5000".
                view = rootView.findViewById(R.id.promMovPrep);
                ((TextView)view).setText(movistar.getString("Prepago"));
                view = rootView.findViewById(R.id.promMovPost);
                ((TextView)view).setText(movistar.getString("Postpago"));
                view = rootView.findViewById(R.id.promMovRec);
                ((TextView)view).setText("¢ " + movistar.getString("Recarga"));
                view = rootView.findViewById(R.id.promMovB2h);
                ((TextView)view).setText(movistar.getString("B2H"));
            }

            // Claro, Kolbi and Otros follow the Movistar pattern. A missing operator key throws,
            // and the fields after it are left unfilled.
            JSONObject claro = new JSONObject(promedios.getString("Claro"));
            // Promedios de venta de Claro
            if(claro.length() != 0) {
                view = rootView.findViewById(R.id.promClaPrep);
                ((TextView) view).setText(claro.getString("Prepago"));
                view = rootView.findViewById(R.id.promClaPost);
                ((TextView) view).setText(claro.getString("Postpago"));
                view = rootView.findViewById(R.id.promClaRec);
                ((TextView) view).setText("¢ " + claro.getString("Recarga"));
                view = rootView.findViewById(R.id.promClaB2h);
                ((TextView) view).setText(claro.getString("B2H"));
            }

            JSONObject kolbi = new JSONObject(promedios.getString("Kolbi"));
            // Promedios de venta de Kolbi
            if(kolbi.length() != 0) {
                view = rootView.findViewById(R.id.promKolPrep);
                ((TextView) view).setText(kolbi.getString("Prepago"));
                view = rootView.findViewById(R.id.promKolPost);
                ((TextView) view).setText(kolbi.getString("Postpago"));
                view = rootView.findViewById(R.id.promKolRec);
                ((TextView) view).setText("¢ " + kolbi.getString("Recarga"));
                view = rootView.findViewById(R.id.promKolB2h);
                ((TextView) view).setText(kolbi.getString("B2H"));
            }

            JSONObject otros = new JSONObject(promedios.getString("Otros"));
            // Promedios de venta de Otros operadores
            if(otros.length() != 0) {
                view = rootView.findViewById(R.id.promOtrPrep);
                ((TextView) view).setText(otros.getString("Prepago"));
                view = rootView.findViewById(R.id.promOtrPost);
                ((TextView) view).setText(otros.getString("Postpago"));
                view = rootView.findViewById(R.id.promOtrRec);
                ((TextView) view).setText("¢ " + otros.getString("Recarga"));
                view = rootView.findViewById(R.id.promOtrB2h);
                ((TextView) view).setText(otros.getString("B2H"));
            }

            // Reached only when every key above was read without a JSONException.
            ubicacionLL.setEnabled(false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
