/*
 * Shows one point of sale read-only. setData stores a JSON record, and onCreateView inflates the
 * layout, loads the lookup arrays from UserPreferences and hands the record to setUiData.
 * setUiData fills the text fields, star rating, product icons, status icon and single-purpose
 * disabled spinners. Numeric ids in the record for segment, channel, operator, distributor,
 * supervisor and manager become names by linear search over those arrays. The photo is loaded
 * twice with Picasso: once for display and once into a Target that keeps the bitmap for showImage.
 * setData must run before onCreateView, and the host must implement FragmentComunicator, because
 * onAttach casts it.
 */
package com.jalvatra.movistarpdv.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.jalvatra.movistarpdv.EditPdvActivity;
import com.jalvatra.movistarpdv.R;
import com.jalvatra.movistarpdv.WebVisitaActivity;
import com.jalvatra.movistarpdv.ui.RoundedCornersTransformation;
import com.jalvatra.movistarpdv.utils.FragmentComunicator;
import com.jalvatra.movistarpdv.utils.ImageCache;
import com.jalvatra.movistarpdv.utils.UserPreferences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoPdv1Fragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled from the record by setUiData and disabled there. numMdn is the exception: it is only
     * filled and disabled when the record has an Mdn key.
     */
    public EditText nombrePdv;
    public EditText telefonoPdv;
    public EditText codigoPdv;
    public EditText contactoPdv;
    public EditText numMdn;
    private View rootView;
    private Context context;
    private Switch activePdv;
    /**
     * Record given to setData. setUiData reads it when the view is made, and goToVisita and
     * goToEditPdv send it as JSON text in their intent extras.
     */
    private JSONObject pdvData;
    /**
     * Set only by the Target once Picasso delivers the bitmap. It stays null while loading runs or
     * if it fails, and showImage passes it on as it is.
     */
    private Bitmap fotoPdv;
    private JSONArray listaMdn;

    /**
     * Star count last applied by setCategoria; a number outside 1..5 leaves the old value in
     * place.
     */
    private int categoria = 0;
    /**
     * Each of these four is 0 or 1 and matches the on/off icon that setProductosVenta last drew
     * for that product.
     */
    private int prodVenta_recarga = 0;
    private int prodVenta_prepago = 0;
    private int prodVenta_postpago = 0;
    private int prodVenta_b2h = 0;
    private LinearLayout productosVentaLL;

    private Spinner spinnerSegmentos;
    private Spinner spinnerCanales;
    private Spinner spinnerOperadores;
    private Spinner spinnerDistribuidores;
    private Spinner spinnerSupervisor;
    private Spinner spinnerGestor;
    private Spinner spinnerRecarga;
    /**
     * Lists backing the disabled spinners. Each set method builds a new list on every call instead
     * of adding to the old one.
     */
    private ArrayList segmentosSet;
    private ArrayList canalesSet;
    private ArrayList operadoresSet;
    private ArrayList distribuidoresSet;
    private ArrayList spinnerList_gestor;
    private ArrayList spinnerList_supervisor;
    private ArrayList spinnerList_recarga;

    private UserPreferences userPreferences;

    /**
     * These start as empty arrays, so the id lookups find no names if reading from preferences
     * fails, rather than failing on null.
     */
    private JSONArray segmentos = new JSONArray();
    private JSONArray canales = new JSONArray();
    private JSONArray operadores = new JSONArray();
    private JSONArray distribuidores = new JSONArray();
    private JSONArray gestores = new JSONArray();
    private JSONArray supervisores = new JSONArray();

    /**
     * Five star images; setCategoria switches each between the lit and unlit drawable.
     */
    private ImageView starUno;
    private ImageView starDos;
    private ImageView starTres;
    private ImageView starCuatro;
    private ImageView starCinco;
    private ImageView addImage;
    private ImageView btnRecarga;
    private ImageView btnPrepago;
    private ImageView btnPostpago;
    private ImageView btnB2H;
    private Button btnEditar;
    private Button btnVisitar;
    /**
     * Host activity cast in onAttach; showImage hands the photo bitmap to it.
     */
    private FragmentComunicator communicator;


    /**
     * Receives the second, untransformed load of the photo and keeps it in fotoPdv. Failure and
     * placeholder callbacks do nothing, so fotoPdv keeps its previous value. Holding the Target in
     * a field keeps it reachable while Picasso loads into it.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            fotoPdv = bitmap;
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Order matters here: views are looked up first, then the lookup arrays are loaded, and only
     * then is setUiData called, since it both writes to the views and searches the arrays.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context, not the activity, is kept and used to build every spinner
        // adapter.
        context = getActivity().getApplicationContext();
        userPreferences = new UserPreferences(context);
        rootView = inflater.inflate(R.layout.fragment_pdv_info1, container, false);

        //Remove reference of btn to drop image
        rootView.findViewById(R.id.btn_add_img_pdv).setVisibility(View.GONE);
        addImage = (ImageView) rootView.findViewById(R.id.foto_pdv_attached);
        addImage.setVisibility(View.VISIBLE);
        addImage.setOnClickListener(this);


        productosVentaLL = (LinearLayout) rootView.findViewById(R.id.productosLinearLayout);

        //Set productos venta layout
        LayoutInflater pInflater = getLayoutInflater();
        // Passing productosVentaLL as root attaches the inflated product icons to it. The opc_
        // image views found below therefore come from this layout.
        pInflater.inflate(R.layout.productos_venta_layout, productosVentaLL);

        //Hide btn add code
        Button btnAddCode = (Button) rootView.findViewById(R.id.btn_escan_code);
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the add-image
        // button above.
        btnAddCode.setVisibility(View.INVISIBLE);

        nombrePdv = (EditText) rootView.findViewById(R.id.etNombrePdv);
        telefonoPdv = (EditText) rootView.findViewById(R.id.etTelefono);
        codigoPdv = (EditText) rootView.findViewById(R.id.etCodigoPdv);
        contactoPdv = (EditText) rootView.findViewById(R.id.etContactoPdv);
        numMdn = (EditText) rootView.findViewById(R.id.numMdn);

        btnEditar = (Button) rootView.findViewById(R.id.btn_editar);
        btnEditar.setOnClickListener(this);

        btnVisitar = (Button) rootView.findViewById(R.id.btn_visita);
        btnVisitar.setOnClickListener(this);

        starUno = (ImageView) rootView.findViewById(R.id.btn_starUno);
        starDos = (ImageView) rootView.findViewById(R.id.btn_starDos);
        starTres = (ImageView) rootView.findViewById(R.id.btn_starTres);
        starCuatro = (ImageView) rootView.findViewById(R.id.btn_starCuatro);
        starCinco = (ImageView) rootView.findViewById(R.id.btn_starCinco);

        btnRecarga = (ImageView)rootView.findViewById(R.id.opc_recarga);
        btnPrepago = (ImageView) rootView.findViewById(R.id.opc_prepago);
        btnPostpago = (ImageView) rootView.findViewById(R.id.opc_postpago);
        btnB2H = (ImageView) rootView.findViewById(R.id.opc_b2h);

        spinnerSegmentos = (Spinner) rootView.findViewById(R.id.segmentoSpinner);
        spinnerCanales = (Spinner) rootView.findViewById(R.id.canalSpinner);
        spinnerOperadores = (Spinner) rootView.findViewById(R.id.operadorSpinner);
        spinnerDistribuidores = (Spinner) rootView.findViewById(R.id.distribuidorSpinner);
        spinnerSupervisor = (Spinner) rootView.findViewById(R.id.supervisorSpinner);
        spinnerGestor = (Spinner) rootView.findViewById(R.id.gestorSpinner);
        spinnerRecarga = (Spinner) rootView.findViewById(R.id.tipoRecargaSpinner);

        // A JSONException here leaves the failing array and every array after it as it was, empty
        // at first, and the lookups in setUiData then find no names.
        try {
            segmentos = userPreferences.getSegmentos();
            canales = userPreferences.getCanales();
            operadores = userPreferences.getOperadores();
            distribuidores = userPreferences.getDistribuidores();
            gestores = userPreferences.getKeyJA("GESTORES");
            supervisores = userPreferences.getKeyJA("SUPERVISORES");

            listaMdn = userPreferences.getKeyJA("LISTA_MDN");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        activePdv = (Switch) rootView.findViewById(R.id.switchEstadoPdv);
        // The switch is hidden; active or inactive state is shown by the status icon that
        // setUiData sets instead.
        activePdv.setVisibility(View.INVISIBLE);

        // Needs the record from setData. A null record makes getString throw a
        // NullPointerException, which the JSONException catch in setUiData does not handle.
        setUiData(pdvData);

        return rootView;
    }

    /**
     * Lights the first cat stars and dims the rest; for example, 3 lights stars one to three and
     * dims four and five. A value outside 1..5 matches no case and changes neither categoria nor
     * any star image.
     */
    public void setCategoria(int cat){
        switch (cat) {
            case 1:
                categoria = 1;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_noactivada);
                starTres.setImageResource(R.drawable.estralla_noactivada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case 2:
                categoria = 2;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_noactivada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case 3:
                categoria = 3;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_activada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case 4:
                categoria = 4;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_activada);
                starCuatro.setImageResource(R.drawable.estralla_activada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case 5:
                categoria = 5;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_activada);
                starCuatro.setImageResource(R.drawable.estralla_activada);
                starCinco.setImageResource(R.drawable.estralla_activada);
                break;
        }
    }

    /**
     * Each call flips the state of one product, it does not set it. setUiData sets all four flags
     * to 0 before its calls. Any value other than 1..4, including 0, is ignored.
     */
    private void setProductosVenta(int productoVenta) {
        switch (productoVenta) {
            case 1: //Recarga
                if (prodVenta_recarga == 0) {
                    //ACTIVO
                    prodVenta_recarga = 1;
                    btnRecarga.setImageResource(R.drawable.indic_recargaon);
                } else {
                    //INACTIVO
                    prodVenta_recarga = 0;
                    btnRecarga.setImageResource(R.drawable.indic_recargaoff);
                }
                break;
            case 2: //Prepago
                if (prodVenta_prepago == 0) {
                    //ACTIVO
                    prodVenta_prepago = 1;
                    btnPrepago.setImageResource(R.drawable.indic_prepagoon);
                } else {
                    //INACTIVO
                    prodVenta_prepago = 0;
                    btnPrepago.setImageResource(R.drawable.indic_prepagooff);
                }
                break;
            case 3: // Postpago
                if (prodVenta_postpago == 0) {
                    //ACTIVO
                    prodVenta_postpago = 1;
                    btnPostpago.setImageResource(R.drawable.indic_postpagoon);

                } else {
                    //INACTIVO
                    prodVenta_postpago = 0;
                    btnPostpago.setImageResource(R.drawable.indic_postpagooff);
                }
                break;
            case 4: // B2H
                if (prodVenta_b2h == 0) {
                    //ACTIVO
                    prodVenta_b2h = 1;
                    btnB2H.setImageResource(R.drawable.indic_b2hon);
                } else {
                    //INACTIVO
                    prodVenta_b2h = 0;
                    btnB2H.setImageResource(R.drawable.indic_b2hoff);
                }
                break;
        }
    }

    /**
     * Keeps the soft keyboard hidden when the screen opens; every text field here is disabled
     * after setUiData.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View v) {
        Log.e("DEBUG - ONCLICK" , "VIEW : " + v.getId());
        // Only the photo, edit and visit views are handled; clicks from any other view id are
        // logged and otherwise ignored.
        switch (v.getId()) {
            case R.id.foto_pdv_attached:
                showImage();
                break;
            case R.id.btn_editar:
                goToEditPdv();
                break;
            case R.id.btn_visita:
                goToVisita(v);
                break;
        }
    }

    /**
     * fotoPdv is null until the Target has received the bitmap, so a tap before loading ends
     * passes null to the host.
     */
    private void showImage() {
        communicator.showImage(fotoPdv);
    }

    /**
     * Opens the visit form in WebVisitaActivity, passing the form address under url and the whole
     * record as JSON text under PDV. The view argument is not read.
     */
    public void goToVisita(View view){
        Log.i("TO ", "VISITA");
        Intent visitaIntent = new Intent(getActivity().getApplicationContext(), WebVisitaActivity.class);
        visitaIntent.putExtra("url", "https://visits.example/formularios/formularioVisita.jsp");
        visitaIntent.putExtra("PDV" , pdvData.toString());

        visitaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(visitaIntent);
    }

    /**
     * Opens EditPdvActivity with the whole record as JSON text under PDV; the edit screen, not
     * this one, changes the data.
     */
    private void goToEditPdv(){
        Intent intent = new Intent(getActivity().getApplicationContext(), EditPdvActivity.class);
        intent.putExtra("PDV" , pdvData.toString());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    /**
     * Shows the looked-up segment name as the only entry of a disabled spinner. An unknown id
     * shows a single empty entry, since getSegmento returns an empty string.
     */
    private void setSegmento(int segmento) {
        String seg = getSegmento(segmento);
        segmentosSet = new ArrayList();
        segmentosSet.add(seg);

        ArrayAdapter<Integer> adaptador = new ArrayAdapter<Integer>(context, R.layout.spinner_item, segmentosSet);
        spinnerSegmentos.setAdapter(adaptador);
        spinnerSegmentos.setEnabled(false);
    }

    /**
     * Linear search that returns the segmento of the first entry whose id equals id, or an empty
     * string. tag is cleared on each miss, so a failed search returns empty instead of the last
     * entry's name. With [{id:1,segmento:"A"},{id:2,segmento:"B"}], id 2 gives "B" and id 7 gives
     * "". An entry missing either key throws, is logged and skipped, and the search goes on.
     */
    private String getSegmento(int id) {
        String tag = "";
        JSONObject obj = null;
        JSONArray dataArray = this.segmentos;
        int dataIDint = 0;

        for (int i = 0; i < dataArray.length(); i++) {
            try {
                obj = (JSONObject) dataArray.get(i);
                dataIDint = obj.getInt("id");
                tag = (String) obj.get("segmento");
                // break stops at the first match, so with duplicate ids the earliest entry wins.
                if (dataIDint == id) {
                    break;
                } else {
                    dataIDint = 0;
                    tag = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tag;
    }

    private void setOperador(int operador) {
        String dis = getOperador(operador);
        operadoresSet = new ArrayList();
        operadoresSet.add(dis);

        ArrayAdapter<Integer> adaptador = new ArrayAdapter<Integer>(context, R.layout.spinner_item, operadoresSet);
        spinnerOperadores.setAdapter(adaptador);
        spinnerOperadores.setEnabled(false);
    }

    /**
     * Same search as getSegmento, over operadores, returning the operador name of the first entry
     * with a matching id, or empty.
     */
    private String getOperador(int id) {
        String tag = "";
        JSONObject obj = null;
        JSONArray dataArray = this.operadores;
        int dataIDint = 0;

        for (int i = 0; i < dataArray.length(); i++) {
            try {
                obj = (JSONObject) dataArray.get(i);
                dataIDint = obj.getInt("id");
                tag = (String) obj.get("operador");
                if (dataIDint == id) {
                    break;
                } else {
                    dataIDint = 0;
                    tag = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tag;
    }

    private void setCanal(int canal) {
        String can = getCanales(canal);
        canalesSet = new ArrayList();
        canalesSet.add(can);

        ArrayAdapter<Integer> adaptador = new ArrayAdapter<Integer>(context, R.layout.spinner_item, canalesSet);
        spinnerCanales.setAdapter(adaptador);
        spinnerCanales.setEnabled(false);

    }

    /**
     * Same search as getSegmento, over canales, returning the canal name of the first entry with a
     * matching id, or empty.
     */
    private String getCanales(int id) {
        String tag = "";
        JSONObject obj = null;
        JSONArray dataArray = this.canales;
        int dataIDint = 0;

        for (int i = 0; i < dataArray.length(); i++) {
            try {
                obj = (JSONObject) dataArray.get(i);
                dataIDint = obj.getInt("id");
                tag = (String) obj.get("canal");
                if (dataIDint == id) {
                    break;
                } else {
                    dataIDint = 0;
                    tag = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tag;
    }

    private void setDistribuidor(int dis) {
        String distr = getDistribuidores(dis);
        distribuidoresSet = new ArrayList();
        distribuidoresSet.add(distr);

        ArrayAdapter<Integer> adaptador = new ArrayAdapter<Integer>(context, R.layout.spinner_item, distribuidoresSet);
        spinnerDistribuidores.setAdapter(adaptador);
        spinnerDistribuidores.setEnabled(false);
    }

    /**
     * Same search as getSegmento, over distribuidores, returning the distribuidor name of the
     * first entry with a matching id, or empty.
     */
    private String getDistribuidores(int id) {
        String tag = "";
        JSONObject obj = null;
        JSONArray dataArray = this.distribuidores;
        int dataIDint = 0;

        for (int i = 0; i < dataArray.length(); i++) {
            try {
                obj = (JSONObject) dataArray.get(i);
                dataIDint = obj.getInt("id");
                tag = (String) obj.get("distribuidor");
                if (dataIDint == id) {
                    break;
                } else {
                    dataIDint = 0;
                    tag = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tag;
    }

    /**
     * Unlike the single-name setters, lists every gestor whose CodigoUsuario equals id. Duplicate
     * codes show several entries, and no match leaves an empty disabled spinner.
     */
    private void setGestores(int id){
        spinnerList_gestor = getElementoEnLista(gestores, "Nombre", "CodigoUsuario", id);
        ArrayAdapter<Integer> adaptador = new ArrayAdapter<Integer>(context, R.layout.spinner_item, spinnerList_gestor);
        spinnerGestor.setAdapter(adaptador);
        spinnerGestor.setEnabled(false);
    }

    /**
     * Works like setGestores over supervisores: every supervisor with a matching CodigoUsuario
     * becomes one entry.
     */
    private void setSupervisores(int id){
        spinnerList_supervisor = getElementoEnLista(supervisores, "Nombre", "CodigoUsuario", id);
        ArrayAdapter<Integer> adaptador = new ArrayAdapter<Integer>(context, R.layout.spinner_item, spinnerList_supervisor);
        spinnerSupervisor.setAdapter(adaptador);
        spinnerSupervisor.setEnabled(false);
    }

    /**
     * Maps 0 to 3 to a fixed label shown as the single entry. Any other id matches no case and
     * leaves the list empty, so the disabled spinner shows nothing.
     */
    private void setTiposRecarga(int id){
        spinnerList_recarga = new ArrayList<>();
        switch (id){
            case 0:
                //NO SETEADO
                spinnerList_recarga.add(0, "No establecida");
                break;
            case 1:
                //FISICA
                spinnerList_recarga.add(0, "Física");
                break;
            case 2:
                //ELECTRONICA
                spinnerList_recarga.add(0, "Electrónica");
                break;
            case 3:
                //AMBAS
                spinnerList_recarga.add(0, "Ambas");
                break;
        }

        ArrayAdapter<Integer> adaptador = new ArrayAdapter<Integer>(context, R.layout.spinner_item, spinnerList_recarga);
        spinnerRecarga.setAdapter(adaptador);
        spinnerRecarga.setEnabled(false);
    }

    /**
     * Collects the tagName value of every entry whose tagID equals id, in array order. For id 5
     * over entries with CodigoUsuario 5, 9 and 5 named "A", "B" and "C", the result is ["A", "C"].
     * An empty array or no match gives an empty list, never null.
     */
    private ArrayList<String> getElementoEnLista(JSONArray data, String tagName, String tagID, int id) {
        ArrayList<String> spinnerList = new ArrayList<>();
        String tag = "";
        JSONObject obj = null;
        JSONArray dataArray = data;
        int dataIDint = 0;

        for (int i = 0; i < dataArray.length(); i++) {
            try {
                obj = (JSONObject) dataArray.get(i);
                // The name is read before the id. An entry missing the name therefore throws here
                // and is skipped by the catch, even when its id matches.
                tag = (String) obj.get(tagName);
                dataIDint = obj.getInt(tagID);
                if (dataIDint == id) {
                    spinnerList.add(tag);
                } else {
                    dataIDint = 0;
                    tag = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return spinnerList;
    }




    /**
     * Fills the whole view inside one try block. The first missing or mistyped key throws a
     * JSONException, which is logged, and every later step is skipped. Fields below that point
     * stay unfilled, and their spinners and inputs stay enabled. Only Mdn is checked with has;
     * every other key is required.
     */
    public void setUiData(JSONObject pdvData){
        try {
            // The photo URL is read first, so a record without ImagenPDV fills nothing at all.
            String imgUrl = pdvData.getString("ImagenPDV");
            RoundedCornersTransformation transformation = new RoundedCornersTransformation(30, 30);
            // Display copy: goes through the rounded corners transformation, is resized to 960 by
            // 480, center-cropped and loaded straight into the image view.
            Picasso.get().load(imgUrl).transform(transformation).resize(960, 480).centerCrop().into(addImage);
            // Second load of the same URL, without the resize, crop or transformation, delivered
            // to the Target so fotoPdv holds the plain bitmap for showImage.
            Picasso.get().load(imgUrl).into(target);

            nombrePdv.setText(pdvData.getString("Nombre"));
            nombrePdv.setEnabled(false);
            int segmento = pdvData.getInt("Segmento");
            setSegmento(segmento);
            codigoPdv.setText(pdvData.getString("Codigo"));
            codigoPdv.setEnabled(false);
            contactoPdv.setText(pdvData.getString("Contacto"));
            contactoPdv.setEnabled(false);
            telefonoPdv.setText(pdvData.getString("Telefono"));
            telefonoPdv.setEnabled(false);
            // Mdn is optional. Without it numMdn keeps its layout text and stays enabled, unlike
            // the other text fields.
            if(pdvData.has("Mdn")){
                String mdn = pdvData.getString("Mdn");
                numMdn.setText(mdn);
                numMdn.setEnabled(false);
            }
            int operador = pdvData.getInt("Operador");
            setOperador(operador);
            int canal = pdvData.getInt("Canal");
            setCanal(canal);
            int distrib = pdvData.getInt("Distribuidor");
            setDistribuidor(distrib);
            int cat = pdvData.getInt("Categoria");
            setCategoria(cat);
            boolean recarga = pdvData.getBoolean("Opc_Recarga");
            // Each boolean becomes 0 or 1 so it can scale the product number in the
            // setProductosVenta calls below.
            int valRecarga = recarga ? 1 : 0;
            boolean prepago = pdvData.getBoolean("Opc_Prepago");
            int valPrepago = prepago ? 1 : 0;
            boolean postpago = pdvData.getBoolean("Opc_Postpago");
            int valPostpago = postpago ? 1 : 0;
            boolean b2h = pdvData.getBoolean("Opc_B2H");
            int valB2h = b2h ? 1 : 0;


            // Hides the dropdown indicators beside the spinners, each of which this method
            // disables.
            rootView.findViewById(R.id.dropdown_arrow).setVisibility(View.GONE);
            rootView.findViewById(R.id.operadorSpinnerSel).setVisibility(View.GONE);
            rootView.findViewById(R.id.canalSpinnerSel).setVisibility(View.GONE);
            rootView.findViewById(R.id.distribuidorSpinnerSel).setVisibility(View.GONE);
            rootView.findViewById(R.id.supervisorSpinnerDropdown).setVisibility(View.GONE);
            rootView.findViewById(R.id.gestorSpinnerDropdown).setVisibility(View.GONE);
            rootView.findViewById(R.id.tipoRecargaSpinnerSel).setVisibility(View.GONE);

            // Multiplying by the 0/1 flag selects the call. For example, Opc_Prepago true gives
            // 2*1 = 2, which switches prepago on, and false gives 0, which matches no case and
            // leaves it off. The flags start at 0 again when the view is made anew.
            prodVenta_recarga = prodVenta_prepago = prodVenta_postpago = prodVenta_b2h = 0;
            setProductosVenta(1 * valRecarga);
            setProductosVenta(2 * valPrepago);
            setProductosVenta(3 * valPostpago);
            setProductosVenta(4 * valB2h);

            // Supervisor and Gestor are user codes matched against CodigoUsuario in their arrays,
            // so each spinner may list several names or none.
            int supervisor = pdvData.getInt("Supervisor");
            setSupervisores(supervisor);
            int gestor = pdvData.getInt("Gestor");
            setGestores(gestor);
            int tiporecarga = pdvData.getInt("TipoRecarga");
            setTiposRecarga(tiporecarga);

            // The status icon is made visible only here, so a record that fails before this point
            // leaves it as the layout sets it.
            ImageView indic_estado = (ImageView) rootView.findViewById(R.id.indic_pdv_estado);
            indic_estado.setVisibility(View.VISIBLE);
            boolean activo = pdvData.getBoolean("Activo");
            if(activo){
                indic_estado.setImageResource(R.drawable.btn_oprdractivado);
            }else{
                indic_estado.setImageResource(R.drawable.indic_inactivo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing; this view is filled only from setData through setUiData when the view is made.
     */
    @Override
    public void refresh(JSONObject data, ImageCache imageCache) {

    }

    /**
     * Always returns null; nothing on this screen can be edited after setUiData.
     */
    @Override
    public JSONObject validateData() {
        return null;
    }

    /**
     * Only stores the record. The view is not refreshed, so a call after onCreateView shows
     * nothing new until the view is made again.
     */
    @Override
    public void setData(JSONObject pdvData){
        this.pdvData = pdvData;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        communicator = (FragmentComunicator) context;
    }
}
