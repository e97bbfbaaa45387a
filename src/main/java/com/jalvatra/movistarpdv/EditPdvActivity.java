/*
 * Edits an existing point-of-sale record that arrives as JSON in the "PDV" intent extra, shown
 * across two pager pages that are seeded with that record. On save, each page's validateData
 * result is checked for an "Error" message, and the update is then sent as a three-element array:
 * page 1 data, page 2 data, and an image object. When page 1 carries a new "fotoPdv" bitmap, the
 * image is uploaded first and uploadImgHandler sends the update with the upload result. Otherwise
 * savePdv sends it directly with the record's current image name. Pages can also ask, through
 * FragmentComunicator, for a QR code to be checked on the server, after which page 1 is refreshed
 * with the data it sent.
 */
package com.jalvatra.movistarpdv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jalvatra.movistarpdv.utils.FragmentComunicator;
import com.jalvatra.movistarpdv.utils.SectionsPagerAdapter;
import com.jalvatra.movistarpdv.utils.ServerClient;
import com.jalvatra.movistarpdv.utils.UiUtils;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPdvActivity extends AppCompatActivity implements FragmentComunicator{
    private Activity context;
    private RelativeLayout loading;
    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private ImageButton btnPageUno;
    private ImageButton btnPageDos;
    private ImageButton btnGuardar;
    private ViewPager viewPager;
    private JSONObject dataPage1;
    private JSONObject dataPage2;
    private JSONObject qrCodeJson;
    private JSONObject pdvResultado;
    private SectionsPagerAdapter sectionsPagerAdapter;

    /**
     * Handles the image upload started in savePdv and reads the dataPage1 and dataPage2 that
     * savePdv set just before, so it only works after that call.
     */
    ServerClient.ResponseHandler uploadImgHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            Log.i("Result:", result.toString());
            JSONArray jsonArray = new JSONArray();
            // Removing the bitmap leaves the upload result, placed third, as the update's image
            // entry, and it is also what the hideProgress check below relies on.
            dataPage1.remove("fotoPdv");
            jsonArray.put(dataPage1);
            jsonArray.put(dataPage2);
            jsonArray.put(result);
            try {
                // The Id comes from the record passed in, not from the pages, so the update always
                // targets that record; if it has no "Id" the exception is printed and no update is
                // sent.
                ServerClient.updatePdv(pdvResultado.getString("Id"),jsonArray,savePdvHandler);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            Log.i("Result:","imagen cargada con exito");
            // The photo is still in page 1's data only when the upload failed: no update follows.
            if (dataPage1.has("fotoPdv"))
                rootLayout.removeView(loading);
        }
    };

    /**
     * Runs on a successful update. It sets the REFRESH key, which HomeActivity removes in its
     * onCreate. It then drops the loading overlay and closes this screen. A refused update only
     * drops the overlay.
     */
    ServerClient.ResponseHandler savePdvHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            UserPreferences prefs = new UserPreferences(getApplicationContext());
            prefs.saveKey("REFRESH","REFRESH");
            Toast.makeText(getApplicationContext(),"Se ha editado el punto de venta con éxito",Toast.LENGTH_LONG).show();
            rootLayout.removeView(loading);

            goBack(btnGuardar);
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };

    @Override
    protected void onDestroy() {
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_new_pdv);

        rootLayout = findViewById(R.id.contentNewPdv);
        progressBar = findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.VISIBLE);

        // Block touches while the pages are being prepared
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getSupportActionBar().hide();

        btnPageUno = findViewById(R.id.btnNPDV1);
        btnPageDos = findViewById(R.id.btnNPDV2);
        btnGuardar = findViewById(R.id.btn_guardar_pdv);

        try {
            pdvResultado = new JSONObject(getIntent().getStringExtra("PDV"));
            viewPager = context.findViewById(R.id.newPdvPager);
            sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), SectionsPagerAdapter.NUEVO_PDV);
            sectionsPagerAdapter.getItem(0).setData(pdvResultado);
            sectionsPagerAdapter.getItem(1).setData(pdvResultado);
            viewPager.setAdapter(sectionsPagerAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These run after the try block whether or not parsing worked, so the screen is never left
        // blocked by the flag set above.
        progressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.size() >0) {
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    /**
     * Also called from savePdvHandler with btnGuardar as the view; the argument is not read.
     */
    public void goBack(View v){
        finish();
    }

    /**
     * The active page's tab button is disabled and shown as selected, so it cannot be pressed
     * again while its page is showing.
     */
    public void clickPageDos(View v){
        changeToPage(1);
        btnPageUno.setEnabled(true);
        btnPageUno.setImageResource(R.drawable.btnmenu_noactivado);
        btnPageDos.setEnabled(false);
        btnPageDos.setImageResource(R.drawable.btnmenu_activado);
    }

    public void clickPageUno(View v){
        changeToPage(0);
        btnPageUno.setEnabled(false);
        btnPageUno.setImageResource(R.drawable.btnmenu_activado);
        btnPageDos.setEnabled(true);
        btnPageDos.setImageResource(R.drawable.btnmenu_noactivado);


    }

    /**
     * Jumps without animation; if the adapter has no fragment yet in slot page, getItem creates
     * it, and any exception there, such as an index outside 0..1, is only printed.
     */
    private void changeToPage(int page){
        viewPager.setCurrentItem(page,false);
        try{
            if(sectionsPagerAdapter.fragments[page]==null){
                sectionsPagerAdapter.getItem(page);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both pages are validated before either error is shown, and their messages are joined with no
     * separator, so page texts "A" and "B" yield one alert reading "AB".
     */
    public void savePdv(View v){


        dataPage1 = sectionsPagerAdapter.getItem(0).validateData();
        dataPage2 = sectionsPagerAdapter.getItem(1).validateData();
        String errorMsg = "";
        try {
            if(dataPage1.has("Error"))
                errorMsg += (String) dataPage1.get("Error");
            if(dataPage2.has("Error"))
                errorMsg += (String) dataPage2.get("Error");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty string means neither page reported an error.
        if(!errorMsg.equals("")){
            UiUtils.showErrorAlert(this,"Revise la información solicitada.", errorMsg);
        } else {
            Log.i("Fragment1: ", dataPage1.toString());
            Log.i("Fragment2: ", dataPage2.toString());
            try {
                if(dataPage1.has("fotoPdv") && dataPage1.get("fotoPdv") != null){
                    Bitmap image = (Bitmap) dataPage1.get("fotoPdv");
                    String codigopdv = (String) dataPage1.get("codigopdv");

                    // The loading overlay is created only on the upload path; both handlers later
                    // remove it from rootLayout.
                    loading = UiUtils.showLoadingDataDialog(context,rootLayout,"Enviando.");

                    ServerClient.UploadImg(image,codigopdv,uploadImgHandler);
                }else{
                    // No new photo: the image object is {"NAME": record's ImagenPDV}, so the
                    // update carries the record's current image name in third place, matching the
                    // upload path's layout.
                    JSONObject imageName = new JSONObject();

                    imageName.put("NAME",pdvResultado.getString("ImagenPDV"));

                    JSONArray jsonArray = new JSONArray();
                    dataPage1.remove("fotoPdv");
                    jsonArray.put(dataPage1);
                    jsonArray.put(dataPage2);
                    jsonArray.put(imageName);

                    ServerClient.updatePdv(pdvResultado.getString("Id"),jsonArray,savePdvHandler);

                }

            } catch (Exception e) {
                // Any failure here, including a missing key or a "fotoPdv" value that is not a
                // Bitmap, is printed and no request is sent.
                e.printStackTrace();
            }

        }
    }

    @Override
    public void showImage(Bitmap image) {

    }

    @Override
    public void validateData(JSONObject data){
        try {
            qrCodeJson = data;
            validateQrCode(data.getString("QRCODE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLoadingMessage(String msg) {
        loading = UiUtils.showLoadingDataDialog(context,rootLayout,msg);
    }
    @Override
    public void removeLoadingMessage() {
        rootLayout.removeView(loading);
    }

    /**
     * The overlay shown here is removed by qrCodeValidateHandler.hideProgress through
     * removeLoadingMessage.
     */
    public void validateQrCode(final String code){
        showLoadingMessage("Verificando codigo QR");
        ServerClient.validateQrCode(code,qrCodeValidateHandler);
    }

    ServerClient.ResponseHandler qrCodeValidateHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject result) {
            // Page 1 is refreshed with the data it sent in validateData, not with the server's
            // result, which is only the signal that the code passed.
            sectionsPagerAdapter.getItem(0).refresh(qrCodeJson,null);

        }

        @Override
        public void hideProgress() {
            removeLoadingMessage();
        }

    };




}
