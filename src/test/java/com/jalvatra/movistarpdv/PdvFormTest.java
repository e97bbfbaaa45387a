/*
 * Tests the forms that create and edit a PDV, end to end against the server. Before each test the
 * user logs in as asolis and NewPdvActivity opens; openEdit reopens the form as EditPdvActivity
 * with pdv(id) as the "PDV" extra. open keeps the controller, the activity and the root views of
 * both pager pages. Helpers fill the form as a user would: typing, spinner choices, a gallery
 * photo returned as a result, a QR code the server checks, and a map position chosen in
 * FormularioDireccionActivity. Validation errors and server refusals appear as an alert that tests
 * read, and an accepted save finishes the activity and appears in server.pdvs().
 */
package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.jalvatra.movistarpdv.utils.JSONParser;
import com.jalvatra.movistarpdv.utils.SectionsPagerAdapter;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

public class PdvFormTest extends AppTestBase {

    /**
     * Kept so that pause().resume() can stand in for leaving the form and coming back to it.
     */
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;
    private View page1;
    private View page2;

    @Before
    public void open() {
        login("asolis", "clave123");
        open(Robolectric.buildActivity(NewPdvActivity.class));
    }

    private void open(ActivityController<? extends AppCompatActivity> form) {
        controller = form.setup();
        activity = controller.get();
        // Both page views are read straight after setup, with no wait.
        SectionsPagerAdapter pages = (SectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.newPdvPager)).getAdapter();
        page1 = pages.fragments[0].getView();
        page2 = pages.fragments[1].getView();
    }

    private void openEdit(int id) throws Exception {
        // The edit form receives the PDV the same way the detail screen does: its JSON text under
        // "PDV".
        Intent intent = new Intent().putExtra("PDV", pdv(id).toString());
        open(Robolectric.buildActivity(EditPdvActivity.class, intent));
    }

    private void save() {
        // A tap on save validates first. On failure it shows one alert listing every message,
        // which alertMessage then reads.
        activity.findViewById(R.id.btn_guardar_pdv).performClick();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String alertMessage() {
        // Reads the newest alert. It throws NullPointerException if no alert has been shown yet.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    private void scanCode(String code) throws Exception {
        page1.findViewById(R.id.btn_escan_code).performClick();
        scan(activity, code);
        // Pause and resume play the return from the scanner to the form. The form then sends the
        // scanned code to the server.
        controller.pause().resume();
        // Expects exactly one validateQrCode request, so a second scan in the same test would need
        // a higher count. The absence of label1 is taken as the form being usable again.
        waitUntil(() -> server.received("validateQrCode").size() == 1 && activity.findViewById(R.id.label1) == null);
    }

    private void pickGalleryPhoto() throws Exception {
        page1.findViewById(R.id.btn_add_img_pdv).performClick();
        // Runs pending main-looper work so the dialog for choosing a photo source exists before
        // its button is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The negative button chooses the gallery, and the ACTION_PICK check below confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        // A real 320x240 JPEG is written to a temporary file so the activity has an image it can
        // decode.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(40, 40, 200, 120);
        ImageIO.write(image, "jpg", photo);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private void placeOnMap(double lat, double lon) {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched on before the tap, so the tap goes on to start the map
        // screen that started() expects.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page2.findViewById(R.id.btn_get_geolocalizacion).performClick();
        FormularioDireccionActivity map = started(activity, FormularioDireccionActivity.class);
        // Clears the activities the map screen started on its own, so they don't mix with later
        // checks.
        shadowOf(map).clearNextStartedActivities();
        waitUntil(() -> map.loaded);
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 16)));
        // Runs the camera move before guardar reads the position. The saved Lat and Lon in the
        // first test show that the map's centre is what gets stored.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        map.guardar(null);
        assertTrue(map.isFinishing());
        // The return to the form after the map screen finishes.
        controller.pause().resume();
    }

    private void fillNewPdv() throws Exception {
        pickGalleryPhoto();
        type(page1, R.id.etNombrePdv, "Bazar Tacares");
        type(page1, R.id.etContactoPdv, "Sofía Ruiz");
        type(page1, R.id.etTelefono, "2444-5566");
        select(page1.findViewById(R.id.segmentoSpinner), "Tienda");
        select(page1.findViewById(R.id.canalSpinner), "Mayorista");
        select(page1.findViewById(R.id.operadorSpinner), "Kolbi");
        select(page1.findViewById(R.id.distribuidorSpinner), "Distribuidora Central");
        select(page1.findViewById(R.id.supervisorSpinner), "Carlos Rojas");
        select(page1.findViewById(R.id.gestorSpinner), "Luis Brenes");
        select(page1.findViewById(R.id.tipoRecargaSpinner), "Electrónica");
        type(page1, R.id.numMdn, "60009999");
        // The third star gives Categoria 3 in the saved record, and the prepaid tap gives
        // Opc_Prepago true.
        page1.findViewById(R.id.btn_starTres).performClick();
        page1.findViewById(R.id.opc_prepago).performClick();
        ((Switch) page1.findViewById(R.id.switchEstadoPdv)).setChecked(true);
        scanCode("QR-0100");
        assertEquals("QR-0100", ((EditText) page1.findViewById(R.id.etCodigoPdv)).getText().toString());

        page2.findViewById(R.id.btn_indic_lunes).performClick();
        page2.findViewById(R.id.btn_indic_viernes).performClick();
        page2.findViewById(R.id.btn_oper_kolbi).performClick();
        type(page2, R.id.etDireccion, "50 m oeste de la escuela");
        // The province spinner gets a touch-down, as from a finger, before its value is set.
        // Province, canton and district are then chosen in that order.
        page2.findViewById(R.id.provinciaSpinner).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        select(page2.findViewById(R.id.provinciaSpinner), "Alajuela");
        select(page2.findViewById(R.id.cantonSpinner), "Grecia");
        select(page2.findViewById(R.id.distritoSpinner), "Tacares");
        placeOnMap(10.071, -84.305);
    }

    private void saveAndConfirm() {
        save();
        // Saving a new PDV asks for confirmation, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newPdvIsSavedWithItsPhotoAndEveryField() throws Exception {
        fillNewPdv();
        saveAndConfirm();
        waitUntil(activity::isFinishing);

        // Five PDVs exist already, so the new one is the sixth entry and gets Id 6.
        JsonObject pdv = server.pdvs().get(5).getAsJsonObject();
        assertEquals(6, pdv.get("Id").getAsInt());
        assertEquals("Bazar Tacares", pdv.get("Nombre").getAsString());
        assertEquals("QR-0100", pdv.get("Codigo").getAsString());
        assertEquals("Sofía Ruiz", pdv.get("Contacto").getAsString());
        assertEquals("60009999", pdv.get("Mdn").getAsString());
        // Spinner choices are stored as ids: Tienda gives Segmento 1, Mayorista Canal 2, Kolbi
        // Operador 3, Carlos Rojas Supervisor 4, Luis Brenes Gestor 23 and Electrónica TipoRecarga
        // 2.
        assertEquals(1, pdv.get("Segmento").getAsInt());
        assertEquals(2, pdv.get("Canal").getAsInt());
        assertEquals(3, pdv.get("Operador").getAsInt());
        assertEquals(4, pdv.get("Supervisor").getAsInt());
        assertEquals(23, pdv.get("Gestor").getAsInt());
        assertEquals(2, pdv.get("TipoRecarga").getAsInt());
        assertEquals(3, pdv.get("Categoria").getAsInt());
        assertTrue(pdv.get("Opc_Prepago").getAsBoolean());
        assertFalse(pdv.get("Opc_Recarga").getAsBoolean());
        assertTrue(pdv.get("Activo").getAsBoolean());
        assertTrue(pdv.get("Dia_Lunes").getAsBoolean() && pdv.get("Dia_Viernes").getAsBoolean());
        assertFalse(pdv.get("Dia_Martes").getAsBoolean());
        assertTrue(pdv.get("Oper_Kolbi").getAsBoolean());
        assertEquals(7, pdv.get("Sector").getAsInt());
        assertEquals("50 m oeste de la escuela", pdv.get("Direccion").getAsString());
        assertEquals(10.071, pdv.get("Lat").getAsDouble(), 1e-9);
        assertEquals(-84.305, pdv.get("Lon").getAsDouble(), 1e-9);
        // The photo is uploaded and the record keeps its URL under the server's base URL, as
        // img/foto1.jpg.
        assertEquals(server.baseUrl() + "img/foto1.jpg", pdv.get("ImagenPDV").getAsString());
    }

    @Test
    public void refusedSaveKeepsTheFormOpenAndUnblocked() throws Exception {
        fillNewPdv();
        // Another user takes the scanned code before this form is sent.
        new JSONParser().getJSONFromUrl(server.baseUrl() + "savePdv?datos="
                + URLEncoder.encode("[{\"codigopdv\":\"QR-0100\"},{},{\"NAME\":\"\"}]", "UTF-8"));
        saveAndConfirm();
        waitUntil(() -> server.received("savePdv").size() == 2 && activity.findViewById(R.id.label1) == null);
        assertEquals("El código QR ya está asignado a otro punto de venta.", alertMessage());
        // After the refusal the form stays open and can be used, since label1 is gone.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void placeIsKeptAfterLeavingTheAppAndComingBack() {
        placeOnMap(10.071, -84.305);
        // An extra pause and resume after the map is closed. The saved position must survive it.
        controller.pause().resume();
        save();
        // Every other field is empty, so an alert appears anyway; only the map message must be
        // missing from it.
        assertFalse(alertMessage().contains("Debes seleccionar una ubicación en el mapa."));
    }

    @Test
    public void emptyFormShowsTheMessagesOfBothSectionsInOneAlert() {
        save();
        String message = alertMessage();
        // Messages are grouped under "SECCIÓN 1:" and then "SECCIÓN 2:" headers, and each message
        // ends with a newline.
        assertTrue(message, message.startsWith("SECCIÓN 1:\nDebes adjuntar una foto del punto de venta.\n"));
        assertTrue(message, message.contains("SECCIÓN 2:\nDebes indicar la dirección exacta del punto de venta.\n"));
        assertTrue(message, message.contains("Debes seleccionar una ubicación en el mapa.\n"));
        // When validation fails, no photo upload is sent.
        assertTrue(server.received("uploadImg").isEmpty());
    }

    @Test
    public void codeInUseIsRefusedAndLeftOutOfTheField() throws Exception {
        // The server refuses QR-0001 because another PDV already holds it.
        scanCode("QR-0001");
        assertEquals("El código QR ya está asignado a otro punto de venta.", alertMessage());
        // A refused code is not put in the field.
        assertEquals("", ((EditText) page1.findViewById(R.id.etCodigoPdv)).getText().toString());
    }

    @Test
    public void mdnOutOfTheListIsRefusedForElectronicRechargeWithoutAnElectronicDistributor() {
        // The MDN check applies with distributor Comercial del Norte and recharge type
        // Electrónica.
        select(page1.findViewById(R.id.distribuidorSpinner), "Comercial del Norte");
        select(page1.findViewById(R.id.tipoRecargaSpinner), "Electrónica");
        type(page1, R.id.numMdn, "12345678");
        save();
        // Number 12345678 is refused, while 60002222 passes below. With Recargas Express, the same
        // 12345678 is not refused.
        assertTrue(alertMessage().contains("El número de MDN no es válido.\n"));

        type(page1, R.id.numMdn, "60002222");
        save();
        assertFalse(alertMessage().contains("El número de MDN no es válido."));

        select(page1.findViewById(R.id.distribuidorSpinner), "Recargas Express");
        type(page1, R.id.numMdn, "12345678");
        save();
        assertFalse(alertMessage().contains("El número de MDN no es válido."));
    }

    @Test
    public void editShowsThePdvAndSavesAChangedNameWithItsImage() throws Exception {
        // The image URL is taken before editing, to check that it is sent back unchanged.
        String imagen = pdv(2).getString("ImagenPDV");
        openEdit(2);
        assertEquals("Súper Escazú", ((EditText) page1.findViewById(R.id.etNombrePdv)).getText().toString());
        assertEquals("QR-0002", ((EditText) page1.findViewById(R.id.etCodigoPdv)).getText().toString());
        assertEquals("Supermercado", ((android.widget.Spinner) page1.findViewById(R.id.segmentoSpinner)).getSelectedItem());
        assertEquals("María Campos", ((android.widget.Spinner) page1.findViewById(R.id.gestorSpinner)).getSelectedItem());
        assertEquals("Escazú", ((android.widget.Spinner) page2.findViewById(R.id.cantonSpinner)).getSelectedItem());
        // With its route, the sector spinner shows the route label, not the sector name.
        assertEquals("Ruta Escazú 12", ((android.widget.Spinner) page2.findViewById(R.id.sectorSpinner)).getSelectedItem());

        type(page1, R.id.etNombrePdv, "Súper Escazú Centro");
        // An edit is saved on one tap, with no confirmation alert.
        save();
        waitUntil(activity::isFinishing);

        JsonObject saved = server.pdvs().get(1).getAsJsonObject();
        assertEquals("Súper Escazú Centro", saved.get("Nombre").getAsString());
        // Fields left alone are sent back as loaded: Mdn, image URL, Sector 3 and Ruta "12".
        assertEquals("60002222", saved.get("Mdn").getAsString());
        assertEquals(imagen, saved.get("ImagenPDV").getAsString());
        assertEquals(3, saved.get("Sector").getAsInt());
        assertEquals("12", saved.get("Ruta").getAsString());
        // When the photo is unchanged, no upload is made.
        assertTrue(server.received("uploadImg").isEmpty());
        // A successful edit stores "REFRESH" under the REFRESH key.
        assertEquals("REFRESH", new UserPreferences(activity).getKey("REFRESH"));
    }

    @Test
    public void editWithANewPhotoUploadsItFirstAndSendsNoBitmap() throws Exception {
        openEdit(1);
        pickGalleryPhoto();
        save();
        waitUntil(activity::isFinishing);

        // The datos sent with the first updatePdv request carry no fotoPdv. The photo goes up on
        // its own, and the record gets its URL.
        String datos = server.received("updatePdv").get(0).get("datos");
        assertFalse(datos, datos.contains("fotoPdv"));
        assertEquals(server.baseUrl() + "img/foto1.jpg", server.pdvs().get(0).getAsJsonObject().get("ImagenPDV").getAsString());
    }

    @Test
    public void refusedUpdateWithANewPhotoUnblocksTheForm() throws Exception {
        // Id 99 is not on the server, so updatePdv is refused after the new photo has been
        // handled.
        Intent intent = new Intent().putExtra("PDV", pdv(1).put("Id", 99).toString());
        open(Robolectric.buildActivity(EditPdvActivity.class, intent));
        pickGalleryPhoto();
        save();
        waitUntil(() -> server.received("updatePdv").size() == 1 && activity.findViewById(R.id.label1) == null);
        assertEquals("El punto de venta no existe.", alertMessage());
    }

    @Test
    public void editOfAPdvWhoseSectorIsGoneLeavesTheSectorToChoose() throws Exception {
        // Sector 99 is not in the catalog. The rest of the PDV still loads, and no sector is
        // selected, so validation asks for one.
        Intent intent = new Intent().putExtra("PDV", pdv(1).put("Sector", 99).toString());
        open(Robolectric.buildActivity(EditPdvActivity.class, intent));
        assertEquals("Pulpería La Esquina", ((EditText) page1.findViewById(R.id.etNombrePdv)).getText().toString());
        save();
        assertTrue(alertMessage().contains("Debes seleccionar un sector.\n"));
    }
}
