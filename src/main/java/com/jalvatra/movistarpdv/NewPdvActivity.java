/*
 * Collects the data for a new point of sale over a two-page ViewPager and sends it to the server.
 * savePdv gathers each page's validateData result, then either shows the combined errors or asks
 * for confirmation and uploads page one's photo. uploadImgHandler then sends both pages' data with
 * the upload reply through savePdv, and savePdvHandler closes the screen on success. The
 * FragmentComunicator methods show an image, toggle a loading overlay, and have a scanned QR code
 * checked by the server, after which page one is refreshed with it. The loading field holds the
 * overlay, shared by the save and QR flows.
 */
package com.jalvatra.movistarpdv;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jalvatra.movistarpdv.utils.FragmentComunicator;
import com.jalvatra.movistarpdv.utils.SectionsPagerAdapter;
import com.jalvatra.movistarpdv.utils.ServerClient;
import com.jalvatra.movistarpdv.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPdvActivity extends AppCompatActivity implements FragmentComunicator {

    private ImageButton btnPageUno;
    private ImageButton btnPageDos;
    private ImageButton btnGuardar;
    private ViewPager viewPager;
    private Activity context;
    /**
     * Set by savePdv and read later by uploadImgHandler, which removes the photo before sending.
     */
    private JSONObject dataPage1;
    private JSONObject dataPage2;
    private RelativeLayout loading;
    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private SectionsPagerAdapter sectionsPagerAdapter;
    /**
     * Kept from validateData so qrCodeValidateHandler can pass it to page one once the server
     * accepts the code.
     */
    private JSONObject qrCodeJson;

    @Override
    protected void onDestroy() {
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    //Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        setContentView(R.layout.activity_new_pdv);

        ImageView imageView = (ImageView) findViewById(R.id.toolbar_title);
        imageView.setImageResource(R.drawable.titulo_infopdv);

        rootLayout = (RelativeLayout) findViewById(R.id.contentNewPdv);

        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.VISIBLE);
        // Touch is blocked while the pager is set up and released at the end of onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        getSupportActionBar().hide();

        btnPageUno = (ImageButton) findViewById(R.id.btnNPDV1);
        btnPageDos = (ImageButton) findViewById(R.id.btnNPDV2);
        btnGuardar = (ImageButton) findViewById(R.id.btn_guardar_pdv);

        viewPager = (ViewPager) context.findViewById(R.id.newPdvPager);
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), SectionsPagerAdapter.NUEVO_PDV);
        viewPager.setAdapter(sectionsPagerAdapter);

        progressBar.setVisibility(View.GONE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The base class saves state only when the bundle arrives non-null and already holds
        // entries; otherwise nothing is added to it.
        if(outState != null && outState.size() > 0) {
            super.onSaveInstanceState(outState);
        }
    }

    //UI Listener

    public void goBack(View view){
        finish();
    }

    /**
     * The button of the page now shown is disabled and shows the activated image, and the other
     * button is enabled again; clickPageUno mirrors this.
     */
    public void clickPageDos(View view){
        changeToPage(1);
        btnPageUno.setEnabled(true);
        btnPageUno.setImageResource(R.drawable.btnmenu_noactivado);
        btnPageDos.setEnabled(false);
        btnPageDos.setImageResource(R.drawable.btnmenu_activado);
    }

    public void clickPageUno(View view){
        changeToPage(0);
        btnPageUno.setEnabled(false);
        btnPageUno.setImageResource(R.drawable.btnmenu_activado);
        btnPageDos.setEnabled(true);
        btnPageDos.setImageResource(R.drawable.btnmenu_noactivado);
    }

    /**
     * Switches without animation. If the adapter's fragments slot for that page is still null,
     * getItem is called for it; any exception is only printed.
     */
    private void changeToPage(int page){
        viewPager.setCurrentItem(page,false);
        try {
            if (sectionsPagerAdapter.fragments[page] == null) {
                sectionsPagerAdapter.getItem(page);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void savePdv(View view){
        // Both pages are read through getItem, and each result may carry an "Error" string.
        dataPage1 = sectionsPagerAdapter.getItem(0).validateData();
        dataPage2 = sectionsPagerAdapter.getItem(1).validateData();
        String error = "";

        // Error texts are joined in page order with nothing added between them, so page one's text
        // A and page two's text B show as AB.
        try {
            if(dataPage1.has("Error")) {
                error += (String) dataPage1.get("Error");
            }
            if (dataPage2.has("Error")) {
                error += (String) dataPage2.get("Error");
            }
        }catch (JSONException je){
            je.printStackTrace();
        }

        if(!error.equals("")) {
            UiUtils.showErrorAlert(this, "Revise la información solicitada.", error);

        } else {

            Log.i("Fragment1: ",dataPage1.toString());
            Log.i("Fragment2: ",dataPage2.toString());

            try {
                // Photo and code come from page one's data. A wrong type or missing key throws and
                // is only printed, so no dialog appears.
                final Bitmap attachment = (Bitmap) dataPage1.get("fotoPdv");
                final String codigoPdv = (String) dataPage1.get("codigopdv");
                UiUtils.showAceptanceAlert(this,"Atención",
                        "¿Está seguro que desea continuar con los datos indicados?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
                                // The upload comes first; the save request is sent only from
                                // uploadImgHandler once the upload answers.
                                ServerClient.UploadImg(attachment, codigoPdv, uploadImgHandler);
                            }
                        },
                        null
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    //Metodos escuchadores - Interface

    @Override
    public  void showImage(Bitmap bitmap){
        UiUtils.showImageDialog(context, this, rootLayout, bitmap);
    }

    @Override
    public void validateData(JSONObject object) {
        try {
            qrCodeJson = object;
            // The object must carry a "QRCODE" string. Without it the JSONException is printed and
            // nothing is sent.
            String qrCode = qrCodeJson.getString("QRCODE");
            validateQrCode(qrCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public  void showLoadingMessage(String message){
        loading = UiUtils.showLoadingDataDialog(this,rootLayout, message);
    }

    @Override
    public void removeLoadingMessage() {
        rootLayout.removeView(loading);
    }

  //Server communication

    ServerClient.ResponseHandler uploadImgHandler = new ServerClient.ResponseHandler(this) {

        @Override
        public void processResult(JSONObject result) {
            Log.i("Result:", result.toString());

            JSONArray resultado = new JSONArray();
            // The bitmap is taken out of page one's data before it goes in. The array order is
            // page one, page two, then the upload reply.
            dataPage1.remove("fotoPdv");

            resultado.put(dataPage1);
            resultado.put(dataPage2);
            resultado.put(result);

            ServerClient.savePdv(resultado, savePdvHandler);
        }

        @Override
        public void hideProgress() {

            // After an upload the overlay stays up here; savePdvHandler removes it when the save
            // finishes. The photo is still in page one's data only when the upload failed.
            Log.i("Result:", "imagen cargada con exito");
            if (dataPage1.has("fotoPdv"))
                rootLayout.removeView(loading);
        }
    };

    ServerClient.ResponseHandler savePdvHandler = new ServerClient.ResponseHandler(this) {

        @Override
        public void processResult(JSONObject result) {
            Toast toast = Toast.makeText(getApplicationContext(), "Se ha creado el nuevo punto de venta con éxito", Toast.LENGTH_LONG);
            toast.show();
            // goBack only calls finish, so the View passed in is not used.
            goBack(btnGuardar);
        }

        @Override
        public void hideProgress() {
            // The overlay is removed once the save request finishes; the activity closes only
            // after a successful save, so a refused one can be sent again.
            rootLayout.removeView(loading);
        }
    };

    ServerClient.ResponseHandler qrCodeValidateHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            // Page one is refreshed with the stored QR data only when the server answers with a
            // result.
            sectionsPagerAdapter.getItem(0).refresh(qrCodeJson, null);
        }

        @Override
        public void hideProgress() {
            removeLoadingMessage();
        }
    };

    public void validateQrCode(String code){
        // The overlay is shown before the request so qrCodeValidateHandler's hideProgress has one
        // to remove.
        showLoadingMessage("Verificando codigo QR");
        ServerClient.validateQrCode(code,qrCodeValidateHandler);
    }

}
