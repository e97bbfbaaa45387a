/*
 * Drives the form for one point of sale: a photo, text fields, a five-star category, four product
 * toggles, an active switch and seven spinners. onCreateView wires the views, loads lookup arrays
 * from UserPreferences and fills each spinner from parallel name and id lists. It then calls
 * setUiData, which pre-fills everything when setData supplied a record first. Listeners and
 * onClick keep the selected ids, category and product flags in fields, and validateData turns
 * those fields into either an error message or the form values. Photos come back through
 * onActivityResult, and a scanned QR code is picked up in onResume.
 */
package com.jalvatra.movistarpdv.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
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
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.jalvatra.movistarpdv.QrScannerActivity;
import com.jalvatra.movistarpdv.R;
import com.jalvatra.movistarpdv.ui.RoundedCornersTransformation;
import com.jalvatra.movistarpdv.utils.FragmentComunicator;
import com.jalvatra.movistarpdv.utils.ImageCache;
import com.jalvatra.movistarpdv.utils.UserPreferences;
import com.squareup.picasso.Picasso;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickClick;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles the five stars, the four product options and the scan button, because each
 * of them is registered with this fragment as its listener.
 */
public class NewPdv1Fragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set by pickPhotoChooser and dismissed at the start of onActivityResult.
     */
    private PickImageDialog pidDialog;
    private ImageView addImage;
    /**
     * The host activity, cast in onAttach; onResume sends it the scanned QR code.
     */
    private FragmentComunicator communicator;
    /**
     * The request codes let onActivityResult and onRequestPermissionsResult tell which request a
     * result belongs to.
     */
    private static final int GALLERY_REQUEST_CODE=101;
    private final static int MY_CAMERA_PERMISSION_CODE = 100;
    private static final int CAMERA_REQUEST = 1888;
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * Decoded from selectedImage after a camera or gallery pick and returned by validateData under
     * "fotoPdv".
     */
    private Bitmap fotoBitmap;


    private View rootView;
    private Context activityContext;
    private ImageView starUno, starDos, starTres, starCuatro, starCinco, btnRecarga, btnPrepago, btnPostpago, btnB2H;
    private Button btn_escan_code;
    private String contacto;
    private String mdn;
    private EditText contactoPdv, numeroMdn, telefonoPdv;
    private String qrCode;

    private Context context;

    /**
     * Supplied by setData; null means a new point of sale, so validateData demands a photo and
     * setUiData pre-fills nothing.
     */
    private JSONObject pdvData;
    /**
     * These start empty, so a JSONException while loading leaves any array not yet reached as
     * empty rather than null.
     */
    private JSONArray segmentos = new JSONArray();
    private JSONArray canales = new JSONArray();
    private JSONArray operadores = new JSONArray();
    private JSONArray distribuidores = new JSONArray();
    private JSONArray gestores = new JSONArray();
    private JSONArray supervisores = new JSONArray();
    private JSONArray listaMdn = new JSONArray();

    private Spinner spinnerSegmentos;
    private Spinner spinnerOperadores;
    private Spinner spinnerCanales;
    private Spinner spinnerDistribuidores;
    private Spinner spinnerSupervisor;
    private Spinner spinnerGestor;
    private Spinner spinnerRecarga;

    /**
     * Each spinner's names list is read with the same position as its id list below, and index 0
     * of both is the blank entry.
     */
    private List<String> spinnerList_recarga;
    private List<String> spinnerList_distribuidores;
    private List<String> spinnerList_canales;
    private List<String> spinnerList_operadores;
    private List<String> spinnerList_segmentos;
    private List<String> spinnerList_supervisor;
    private List<String> spinnerList_gestor;

    /**
     * Filled by getListaIds with Integer values, which the spinner listeners cast back to Integer
     * by position.
     */
    private ArrayList idDistribuidoresSet;
    private ArrayList idSegmentosSet;
    private ArrayList idOperadoresSet;
    private ArrayList idCanalesSet;
    private ArrayList idSupervisoresSet;
    private ArrayList idGestoresSet;
    private ArrayList idRecargaSet;

    /**
     * 0 means no star chosen yet, and validateData rejects any value below 1.
     */
    private int categoria = 0;

    private UserPreferences userPreferences;

    private LinearLayout productosVentaLL;

    private Switch activePdv;

    private Uri selectedImage;

    /**
     * The text values are copied in by getEditTextData, while segmento, operador, canal and
     * distribuidor are set by the spinner listeners.
     */
    private String nombre, codigo, telefono, segmento, operador,
            canal, distribuidor;

    /**
     * Each flag is 0 or 1 and is flipped by setProductosVenta; validateData needs at least one
     * flag at 1.
     */
    private int prodVenta_recarga = 0;
    private int prodVenta_prepago = 0;
    private int prodVenta_postpago = 0;
    private int prodVenta_b2h = 0;

    /**
     * 0 is the id of a spinner's blank entry, and validateData rejects any of the first six left
     * at 0.
     */
    private int segmentoId = 0;
    private int operadorId = 0;
    private int canalId = 0;
    private int distribuidorId = 0;
    private int supervisorId = 0;
    private int gestorId = 0;
    private int recargaId = 0;

    private EditText nombrePdv, codigoPdv;

    public NewPdv1Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application context is used for preferences, spinner adapters, toasts and permission
        // checks.
        context = getActivity().getApplicationContext();
        activityContext = container.getContext();


        userPreferences = new UserPreferences(context);


        rootView = inflater.inflate(R.layout.fragment_pdv_info1, container, false);
        // These buttons of the shared layout are hidden on this form.
        rootView.findViewById(R.id.btn_editar).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.btn_visita).setVisibility(View.INVISIBLE);


        addImage = rootView.findViewById(R.id.btn_add_img_pdv);

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPhotoChooser();
            }

        });


        productosVentaLL = rootView.findViewById(R.id.productosLinearLayout);

        // The products layout must be attached to productosVentaLL before the opc_* views are
        // looked up in rootView further down.
        getLayoutInflater().inflate(R.layout.productos_venta_layout, productosVentaLL);

        btn_escan_code = rootView.findViewById(R.id.btn_escan_code);
        btn_escan_code.setOnClickListener(this);

        starUno = rootView.findViewById(R.id.btn_starUno);
        starUno.setOnClickListener(this);

        starDos = rootView.findViewById(R.id.btn_starDos);
        starDos.setOnClickListener(this);

        starTres = rootView.findViewById(R.id.btn_starTres);
        starTres.setOnClickListener(this);

        starCuatro = rootView.findViewById(R.id.btn_starCuatro);
        starCuatro.setOnClickListener(this);

        starCinco = rootView.findViewById(R.id.btn_starCinco);
        starCinco.setOnClickListener(this);

        btnRecarga = rootView.findViewById(R.id.opc_recarga);
        btnRecarga.setOnClickListener(this);

        btnPrepago = rootView.findViewById(R.id.opc_prepago);
        btnPrepago.setOnClickListener(this);

        btnPostpago = rootView.findViewById(R.id.opc_postpago);
        btnPostpago.setOnClickListener(this);

        btnB2H = rootView.findViewById(R.id.opc_b2h);
        btnB2H.setOnClickListener(this);


        nombrePdv = (EditText) rootView.findViewById(R.id.etNombrePdv);
        codigoPdv = (EditText) rootView.findViewById(R.id.etCodigoPdv);
        contactoPdv = (EditText) rootView.findViewById(R.id.etContactoPdv);
        telefonoPdv = (EditText) rootView.findViewById(R.id.etTelefono);
        numeroMdn = (EditText) rootView.findViewById(R.id.numMdn);

        activePdv = (Switch) rootView.findViewById(R.id.switchEstadoPdv);

        // Once one load throws, the later arrays are not read and keep their empty defaults.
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
        spinnerSegmentos = (Spinner) rootView.findViewById(R.id.segmentoSpinner);
        spinnerSegmentos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                // Position 0 yields the blank name and id 0, which validateData counts as not
                // selected.
                segmento = spinnerList_segmentos.get(position);
                segmentoId = (Integer) idSegmentosSet.get(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerCanales = (Spinner) rootView.findViewById(R.id.canalSpinner);
        spinnerCanales.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                canal = spinnerList_canales.get(position);
                canalId = (Integer) idCanalesSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerOperadores = (Spinner) rootView.findViewById(R.id.operadorSpinner);
        spinnerOperadores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                operador = spinnerList_operadores.get(position);
                operadorId = (Integer) idOperadoresSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerDistribuidores = (Spinner) rootView.findViewById(R.id.distribuidorSpinner);
        spinnerDistribuidores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                distribuidor = spinnerList_distribuidores.get(position);
                distribuidorId = (Integer) idDistribuidoresSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerSupervisor = (Spinner) rootView.findViewById(R.id.supervisorSpinner);
        spinnerSupervisor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                // Only the id is kept for supervisor and gestor; no name field is stored.
                supervisorId = (Integer) idSupervisoresSet.get(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerGestor = (Spinner) rootView.findViewById(R.id.gestorSpinner);
        spinnerGestor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                gestorId = (Integer) idGestoresSet.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerRecarga = (Spinner) rootView.findViewById(R.id.tipoRecargaSpinner);
        spinnerRecarga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {

                // The spinner position is the recharge type. setUiData sets recargaId first, so
                // the type it selects is no change.
                int anterior = recargaId;
                recargaId = position;
                // Position 0 is the blank entry. The toast only shows when the selection moves to
                // 0 from a real type. On the first call, recargaId is already 0, so anterior
                // equals recargaId and nothing is shown.
                if (recargaId == 0) {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, "Debes seleccionar un tipo de recarga.", duration);
                    if (anterior != recargaId)
                        toast.show();

                } else {


                    // Type 1 (Física) gets a fixed MDN and the field is locked. Changing to any
                    // other type clears the field, and it is unlocked for typing.
                    if (recargaId == 1) {
                        mdn = "00000000";
                        numeroMdn.setText(mdn);
                        numeroMdn.setEnabled(false);

                    } else {


                        // For example, going from 1 to 3 clears the locked "00000000".
                        // Re-selecting the same type keeps whatever MDN is already typed or
                        // restored.
                        if (anterior != recargaId)
                            numeroMdn.setText("");
                        numeroMdn.setEnabled(true);

                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The adapters and id lists must exist before setUiData, which maps stored ids to spinner
        // positions through them.
        setSegmentos();
        setCanales();
        setDistribuidores();
        setOperadores();
        setGestores();
        setSupervisores();
        setTiposRecarga();

        setUiData();


        // Inflate the layout for this fragment
        return rootView;
    }

    /**
     * Does nothing when pdvData is null. A missing key throws JSONException, and every field after
     * that point stays as it was. Each stored id is turned into a spinner position with indexOf on
     * its id list. For example, Operador 7 with ids [0, 3, 7] selects position 2.
     */
    private void setUiData() {
        if (pdvData != null) {
            try {
                String imageUrl = pdvData.getString("ImagenPDV");
                RoundedCornersTransformation roundedCornersTransformation
                        = new RoundedCornersTransformation(10, 10);

                // Removes the placeholder background so only the loaded picture is drawn.
                addImage.setBackground(null);

                // Picasso loads the URL asynchronously, then resizes it to 200x200, rounds the
                // corners and centre-crops it into the view.
                Picasso.get().load(imageUrl).
                        resize(200, 200).
                        transform(roundedCornersTransformation).
                        centerCrop().
                        into(addImage);

                nombrePdv.setText(pdvData.getString("Nombre"));
                codigoPdv.setText(pdvData.getString("Codigo"));
                contactoPdv.setText(pdvData.getString("Contacto"));
                telefonoPdv.setText(pdvData.getString("Telefono"));
                if (pdvData.has("Mdn")) {
                    numeroMdn.setText(pdvData.getString("Mdn"));
                }

                int i = idOperadoresSet.indexOf(pdvData.getInt("Operador"));
                spinnerOperadores.setSelection(i);

                int id = pdvData.getInt("Segmento");
                int sel = idSegmentosSet.indexOf(id);
                Log.e("Segmento", "Id " + id + " sel " + sel);

                spinnerSegmentos.setSelection(sel);

                spinnerCanales.setSelection(idCanalesSet.indexOf(pdvData.getInt("Canal")));

                spinnerDistribuidores.setSelection(idDistribuidoresSet.indexOf(pdvData.getInt("Distribuidor")));

                spinnerSupervisor.setSelection(idSupervisoresSet.indexOf(pdvData.getInt("Supervisor")));

                spinnerGestor.setSelection(idGestoresSet.indexOf(pdvData.getInt("Gestor")));

                recargaId = pdvData.getInt("TipoRecarga");
                // The stored type is used directly as the position, because setTiposRecarga puts
                // type n at index n.
                spinnerRecarga.setSelection((pdvData.getInt("TipoRecarga")));

//              Opciones categoria

                setCategoria(pdvData.getInt("Categoria"));

//              Opciones productos venta (1 recarga, 2 prepago, 3 postpago, 4 B2H; 0 no cambia nada)

                int opc_recarga, opc_prepago, opc_postpago, opc_b2h;

                // Each true becomes 1 and each false becomes 0, ready to be multiplied by the
                // product's number below.
                opc_recarga = pdvData.getBoolean("Opc_Recarga") ? 1 : 0;
                opc_prepago = pdvData.getBoolean("Opc_Prepago") ? 1 : 0;
                opc_postpago = pdvData.getBoolean("Opc_Postpago") ? 1 : 0;
                opc_b2h = pdvData.getBoolean("Opc_B2H") ? 1 : 0;

                // setProductosVenta toggles rather than sets, so every prodVenta_* flag starts at
                // 0 again when the view is made anew.
                prodVenta_recarga = prodVenta_prepago = prodVenta_postpago = prodVenta_b2h = 0;
                // For example, Opc_Prepago true gives 1 * 2 = 2 and turns prepago on, while a
                // false value gives 0, which matches no case and toggles nothing.
                setProductosVenta(opc_recarga * 1);
                setProductosVenta(opc_prepago * 2);
                setProductosVenta(opc_postpago * 3);
                setProductosVenta(opc_b2h * 4);


                activePdv.setChecked(pdvData.getBoolean("Activo"));



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Accepts either the category number (1-5) or the id of the star that was clicked
    public void setCategoria(int id) {

        // Each number shares a branch with its star id. The chosen star and every star before it
        // are lit, and the rest are dimmed. For example, 3 lights the first three stars. Any other
        // value changes neither categoria nor the images.
        switch (id) {
            case 1:
            case R.id.btn_starUno:
                categoria = 1;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_noactivada);
                starTres.setImageResource(R.drawable.estralla_noactivada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case 2:
            case R.id.btn_starDos:

                categoria = 2;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_noactivada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case 3:
            case R.id.btn_starTres:
                categoria = 3;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_activada);
                starCuatro.setImageResource(R.drawable.estralla_noactivada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case 4:
            case R.id.btn_starCuatro:
                categoria = 4;
                starUno.setImageResource(R.drawable.estralla_activada);
                starDos.setImageResource(R.drawable.estralla_activada);
                starTres.setImageResource(R.drawable.estralla_activada);
                starCuatro.setImageResource(R.drawable.estralla_activada);
                starCinco.setImageResource(R.drawable.estralla_noactivada);
                break;
            case 5:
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

    // Accepts either the product number (1-4) or the id of the clicked option; toggles it
    private void setProductosVenta(int id) {

        // Calling twice with the same value returns that product to off. 0 and other values fall
        // through without effect.
        switch (id) {
            case 1:
            case R.id.opc_recarga:
                if (prodVenta_recarga == 0) {
                    prodVenta_recarga = 1;
                    btnRecarga.setImageResource(R.drawable.indic_recargaon);
                } else {
                    prodVenta_recarga = 0;
                    btnRecarga.setImageResource(R.drawable.indic_recargaoff);
                }
                break;

            case 2:
            case R.id.opc_prepago:
                if (prodVenta_prepago == 0) {
                    { prodVenta_prepago = 1; btnPrepago.setImageResource(R.drawable.indic_prepagoon); }
                } else {
                    prodVenta_prepago = 0;
                    btnPrepago.setImageResource(R.drawable.indic_prepagooff);
                }
                break;

            case 3:
            case R.id.opc_postpago:
                if (prodVenta_postpago == 0) {
                    prodVenta_postpago = 1;
                    btnPostpago.setImageResource(R.drawable.indic_postpagoon);
                } else {
                    prodVenta_postpago = 0;
                    btnPostpago.setImageResource(R.drawable.indic_postpagooff);
                }
                break;


            case 4:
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
     * Queries the content resolver for the URI, moves to the first row and returns the DATA
     * column, closing the cursor before returning.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri,  null, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }

    /**
     * The picked image comes back to onActivityResult under GALLERY_REQUEST_CODE.
     */
    private void pickFromGallery(){
        //Create an Intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.setType("image/*");
        //We pass an extra array with the accepted mime types. This will ensure only components with these MIME types as targeted.
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);
        // Launching the Intent
        startActivityForResult(intent,GALLERY_REQUEST_CODE);
    }

    /**
     * Builds and shows the picker dialog, keeping it in pidDialog so onActivityResult can dismiss
     * it. Gallery goes straight to pickFromGallery, and camera first checks permissions.
     */
    private void pickPhotoChooser () {
        pidDialog =
                PickImageDialog.build(new PickSetup()).
                        setOnClick(new IPickClick() {

                            @Override
                            public void onGalleryClick(){
                                Log.e("DEBUG - pickPhoto", "gallery ");

                                pickFromGallery();
                            }

                            @Override
                            public void onCameraClick() {

                                Log.e("DEBUG - pickPhoto", "camera ");

                                // Both camera and storage permissions must already be granted
                                // before the capture intent is started.
                                if(( ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                                        == PackageManager.PERMISSION_GRANTED )
                                        && (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED)) {
                                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                                } else {
                                    // The permissions are requested here, and
                                    // onRequestPermissionsResult starts the capture once granted.
                                    requestPermissions(
                                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_CAMERA_PERMISSION_CODE);

                                }

                            }
                        }).show(getFragmentManager());
    }

    /**
     * Saves the bitmap into the MediaStore images collection and parses the returned string into a
     * Uri, so the camera branch can treat the photo like a gallery pick.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_PERMISSION_CODE) {
            // Only the first result, which is for CAMERA, decides whether the capture starts.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            } else {
                Toast.makeText(getActivity(), "Se han negado los permisos.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The camera branch and the gallery branch are separate checks, and each needs RESULT_OK with
     * its own request code. Both end the same way: selectedImage and fotoBitmap are set, and
     * Picasso shows the image with the same 200x200 rounded crop used in setUiData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PICK CODE
        pidDialog.dismiss();
        Log.e("DEBUG - onActivityR", "code " + requestCode + "result " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // The camera returns its picture as a Bitmap in the "data" extra. getImageUri stores
            // it to get a Uri, which is then decoded again into fotoBitmap.
            Bitmap photo = (Bitmap) data.getExtras().get("data");

            Uri uri = getImageUri(getContext(), photo);


            Log.e("DEBUG - onActivityR", "if");


            // The previous background, URI and bitmap are cleared before Picasso writes the new
            // image.
            addImage.setBackground(null);
            addImage.setImageURI(null);
            addImage.setImageBitmap(null);

            selectedImage = uri;

            try {
                fotoBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
            }

            addImage.setBackground(null);
            addImage.setImageURI(null);

            RoundedCornersTransformation roundedCornersTransformation
                    = new RoundedCornersTransformation(10, 10);

            Picasso.get().load(selectedImage).
                    resize(200, 200).
                    transform(roundedCornersTransformation).
                    centerCrop().
                    into(addImage);

        }


        // PICK CODE
        if(resultCode == Activity.RESULT_OK && requestCode == GALLERY_REQUEST_CODE
                && data != null && data.getData() != null) {
            // The gallery branch also requires non-null data and a non-null data URI before it
            // reads the image.
            selectedImage = data.getData();

            try {
                fotoBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
            } catch (IOException e) {
                e.printStackTrace();
            }

            addImage.setBackground(null);
            addImage.setImageURI(null);

            RoundedCornersTransformation roundedCornersTransformation
                    = new RoundedCornersTransformation(10, 10);

            Picasso.get().load(selectedImage).
                    resize(200, 200).
                    transform(roundedCornersTransformation).
                    centerCrop().
                    into(addImage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        UserPreferences userPreferences = new UserPreferences(context);

        // A non-empty stored result empties the code field and codigo, then passes the code to the
        // host as {"QRCODE": code}. refresh is what writes a QR value into the field.
        qrCode = userPreferences.getBarcodeResult();
        if (!qrCode.isEmpty()) {
            Log.i("BARCODE RESULT", qrCode);
            codigoPdv.setText("");
            codigo = "";
            JSONObject data = new JSONObject();
            try {
                data.put("QRCODE", qrCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            communicator.validateData(data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the soft keyboard hidden when the activity shows this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void refresh(JSONObject data, ImageCache cache) {
        try {
            // If data has no QRCODE, qrCode keeps its earlier value, and that value is written to
            // the field below.
            qrCode = data.getString("QRCODE");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        codigoPdv.setText(qrCode);
        codigo = qrCode;
    }

    @Override
    public void onClick(View v) {

        // The star ids go to setCategoria and the product ids go to setProductosVenta; these are
        // the same ids those methods accept next to their plain numbers.
        switch (v.getId()) {
            case R.id.btn_starUno:
            case R.id.btn_starDos:
            case R.id.btn_starTres:
            case R.id.btn_starCuatro:
            case R.id.btn_starCinco:
                setCategoria(v.getId());
                break;

            case R.id.opc_recarga:
            case R.id.opc_prepago:
            case R.id.opc_postpago:
            case R.id.opc_b2h:
                setProductosVenta(v.getId());
                break;
            case R.id.btn_escan_code:
                showScanner(v);
                break;
            default:
                break;

        }
    }


    /**
     * Builds the names shown in a spinner. Index 0 is always a blank entry, so spinner position 0
     * means nothing has been chosen yet. Every entry is added, even a name already in the list,
     * so that each keeps its place beside its id from getListaIds.
     */
    private ArrayList<String> getLista(JSONArray ja, String key) {
        // A value under key that is not a String throws ClassCastException, which the
        // JSONException catch does not handle.
        JSONArray jArray = ja;
        ArrayList<String> strings = new ArrayList<String>();
        strings.add(" ");
        for (int i = 0; i < jArray.length(); i++) {
            String str = "";
            try {
                JSONObject json_data = (JSONObject) jArray.get(i);
                str = (String) json_data.get(key);
                strings.add(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return strings;
    }

    /**
     * Mirrors getLista with 0 at index 0. Each value is unboxed to int, and a value already in the
     * list is not added again. For example, ids 4, 9, 4 give [0, 4, 9].
     */
    private ArrayList<Integer> getListaIds(JSONArray ja, String key) {
        JSONArray jArray = ja;
        ArrayList<Integer> strings = new ArrayList<Integer>();
        strings.add(0);
        for (int i = 0; i < jArray.length(); i++) {
            int str = 0;
            try {
                JSONObject json_data = (JSONObject) jArray.get(i);
                str = (int) json_data.get(key);
                if (!strings.contains(str)) {
                    strings.add(str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return strings;
    }

    /**
     * Each set* method builds the names and ids from the same array and gives the names to the
     * spinner through an ArrayAdapter using R.layout.spinner_item.
     */
    private void setSegmentos() {
        spinnerList_segmentos = getLista(segmentos, "segmento");
        idSegmentosSet = getListaIds(segmentos, "id");
        ArrayAdapter<String> adaptSpinnerSeg = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerList_segmentos);
        spinnerSegmentos.setAdapter(adaptSpinnerSeg);
    }

    private void setOperadores() {
        idOperadoresSet = getListaIds(operadores, "id");
        spinnerList_operadores = getLista(operadores, "operador");
        ArrayAdapter<String> adaptSpinnerOp = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerList_operadores);
        spinnerOperadores.setAdapter(adaptSpinnerOp);
    }

    private void setCanales() {
        idCanalesSet = getListaIds(canales, "id");
        spinnerList_canales = getLista(canales, "canal");
        ArrayAdapter<String> adaptSpinnerCan = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerList_canales);
        spinnerCanales.setAdapter(adaptSpinnerCan);
    }

    private void setDistribuidores() {
        idDistribuidoresSet = getListaIds(distribuidores, "id");
        spinnerList_distribuidores = getLista(distribuidores, "distribuidor");
        ArrayAdapter<String> adaptSpinnerDis = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerList_distribuidores);
        spinnerDistribuidores.setAdapter(adaptSpinnerDis);
    }

    /**
     * Gestores and supervisores take their id from CodigoUsuario and their name from Nombre.
     */
    private void setGestores() {
        idGestoresSet = getListaIds(gestores, "CodigoUsuario");
        spinnerList_gestor = getLista(gestores, "Nombre");
        ArrayAdapter<String> adaptSpinnerDis = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerList_gestor);
        spinnerGestor.setAdapter(adaptSpinnerDis);
    }

    private void setSupervisores() {
        idSupervisoresSet = getListaIds(supervisores, "CodigoUsuario");
        spinnerList_supervisor = getLista(supervisores, "Nombre");
        ArrayAdapter<String> adaptSpinnerDis = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerList_supervisor);
        spinnerSupervisor.setAdapter(adaptSpinnerDis);
    }

    /**
     * The types are fixed, and the index is the type id used everywhere: 1 Física, 2 Electrónica,
     * 3 Ambas, with 0 left blank.
     */
    private void setTiposRecarga() {
        ArrayList<String> strings = new ArrayList<String>();

        strings.add(0," ");
        strings.add(1,"Física");
        strings.add(2,"Electrónica");
        strings.add(3,"Ambas");

        spinnerList_recarga = strings;

        ArrayAdapter<String> adaptSpinnerRec = new ArrayAdapter<String>(context, R.layout.spinner_item, spinnerList_recarga);
        spinnerRecarga.setAdapter(adaptSpinnerRec);
    }

    /**
     * validateData calls this first, so its checks see the current text and not values left from
     * an earlier call.
     */
    public void getEditTextData (){
        // Informacion
        nombre = nombrePdv.getText().toString();
        codigo = codigoPdv.getText().toString();
        contacto = contactoPdv.getText().toString();
        telefono = telefonoPdv.getText().toString();
        mdn = numeroMdn.getText().toString();
    }

    /**
     * Scans distribuidores for the first entry whose id matches and returns its RecargaElectronica
     * flag. It returns false when nothing matches or a JSONException is thrown.
     */
    public boolean isDistribuidorRecargaElectronica(int id) {
        try {
            for (int i = 0; i < distribuidores.length(); i++) {
                JSONObject jsonObject = distribuidores.getJSONObject(i);
                if (jsonObject.getInt("id") == id) {
                    return jsonObject.getBoolean("RecargaElectronica");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Any MDN passes when the selected distributor sells electronic recharge. Otherwise the MDN
     * must equal an entry of listaMdn exactly, so leading or trailing spaces make it fail.
     */
    public boolean validateMdn(String mdn) {
        try {
            if (isDistribuidorRecargaElectronica(distribuidorId)) {
                return true;
            } else {
                for (int i = 0; i < listaMdn.length(); i++) {
                    if (mdn.equals(listaMdn.getString(i))) {
                        return true;
                    }
                }
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public JSONObject validateData() {
        // Every rule that fails adds its own line to msjError instead of stopping at the first
        // one. For example, no category and no product give two lines.
        String msjError = "";
        boolean error = false;

        getEditTextData();

        JSONObject data = new JSONObject();
//      Estado del punto de venta
        boolean activo = activePdv.isChecked();


//      Verificar si se ingreso una foto del PDV nuevo
        if (pdvData == null) {
            // A photo is only required when creating, meaning pdvData is null.
            if (selectedImage == null || selectedImage.equals("")) {

                error = true;
                msjError += "Debes adjuntar una foto del punto de venta.\n";
            }
        }

        // mdn is only checked for null here; a blank MDN is reported by the separate check further
        // down.
        if ( nombre == null || nombre.equals("") ||
                codigo == null || codigo.equals("") ||
                contacto == null || contacto.equals("") ||
                telefono == null || telefono.equals("") ||
                mdn == null){

                error = true;
                msjError += "Debe llenar todos los campos.\n";
        }


//      Categoria
        if (categoria < 1) {
            error = true;
            msjError += "Debe indicar la categoria.\n";
        }

        if (segmentoId == 0 || canalId == 0 || operadorId == 0
        || distribuidorId == 0 || supervisorId == 0 || gestorId == 0) {
            error = true;
            msjError += "No debe dejar ningún campo sin seleccionar.\n";
        }

//      Productos/servicios a la venta
        if (prodVenta_prepago == 0 &&
                prodVenta_b2h == 0 &&
                prodVenta_postpago == 0 &&
                prodVenta_recarga == 0) {
            error = true;
            msjError += "Debe escoger al menos un producto de venta.\n";
        }

        Log.e("RECARGA ID", "ID: " + recargaId);

        if (recargaId == 0) {
            error = true;
            msjError += "Debes seleccionar un tipo de recarga.\n";

        } else if (recargaId > 1) {
            if (!validateMdn(mdn)) {
                error = true;
                msjError += "El número de MDN no es válido.\n";
            }
        }

//      Validar el MDN
        if (mdn == null || mdn.equals("") || mdn.trim().equals("")) {
            error = true;
            msjError += "Debes ingresar un MDN.\n";
        }


        if (error) {
            try {
                // With any error, the result holds only the "Error" key, prefixed with the section
                // label.
                data.put("Error", "SECCIÓN 1:\n" + msjError);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The Bitmap object itself goes into the JSONObject, and the active state is
                // stored as 1 or 0.
                data.put("fotoPdv", fotoBitmap);
                data.put("nombrepdv", nombre);
                data.put("segmento", segmentoId);
                data.put("codigopdv", codigo);
                data.put("categoria", categoria);
                data.put("contacto", contacto);
                data.put("telefono", telefono);
                data.put("operador", operadorId);
                data.put("canal", canalId);
                data.put("distribuidor", distribuidorId);
                data.put("prodVentaRecarga", prodVenta_recarga);
                data.put("prodVentaPrepago", prodVenta_prepago);
                data.put("prodVentaPostpago", prodVenta_postpago);
                data.put("prodVentaB2H", prodVenta_b2h);
                data.put("numeroMdn", mdn);
                data.put("activo", activo ? 1 : 0);
                data.put("gestor", gestorId);
                data.put("supervisor", supervisorId);
                data.put("tipoRecarga", recargaId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return data;
    }

    @Override
    public void setData(JSONObject data) {
        // setUiData reads this only from onCreateView, so the record must be set before the view
        // is created to be shown. validateData reads it at each call.
        pdvData = data;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement FragmentComunicator, or this cast throws
        // ClassCastException.
        communicator = (FragmentComunicator) context;
    }

    /**
     * Opens QrScannerActivity in a new task. onResume later reads the barcode result kept in
     * UserPreferences.
     */
    public void showScanner(View v) {
        Intent intent = new Intent(this.getContext(), QrScannerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
