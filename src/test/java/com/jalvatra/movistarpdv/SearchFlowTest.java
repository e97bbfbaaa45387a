/*
 * Drives the point-of-sale search through Robolectric after a login: each test sets filters on
 * BuscarPdvActivity or scans a code, runs the query, waits for the PdvResultActivity it starts and
 * reads the names in its list. The helpers chain in that order: search runs the query,
 * resultActivity waits for the queued intent and opens it, and results reads the nombre_pdv texts
 * of rec_view_pdv. Later tests go on to the buttons of a list item, and to an edit that must show
 * up in the list once that screen resumes. The expected names and counts are fixed by the data the
 * app is served.
 */
package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalvatra.movistarpdv.utils.UserPreferences;


import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchFlowTest extends AppTestBase {

    private ActivityController<BuscarPdvActivity> buscar;

    @Before
    public void logIn() {
        // Logs in first; the search screen is built after it, a fresh one for each test.
        login("asolis", "clave123");
        buscar = Robolectric.buildActivity(BuscarPdvActivity.class).setup();
    }

    private List<String> search() {
        // Runs the search directly, with null where the clicked view would go.
        buscar.get().buscarPdv(null);
        return results();
    }

    private List<String> results() {
        return texts(resultActivity().findViewById(R.id.rec_view_pdv), R.id.nombre_pdv);
    }

    private PdvResultActivity resultActivity() {
        // The result screen is started asynchronously; peek waits for the intent without taking it
        // off the queue.
        waitUntil(() -> shadowOf(buscar.get()).peekNextStartedActivity() != null);
        return started(buscar.get(), PdvResultActivity.class);
    }

    @Test
    public void searchShowsExactlyThePdvsMatchingEveryFilter() {
        // No filter is set yet, so all five points of sale in the data come back.
        assertEquals(5, search().size());

        select(buscar.get().findViewById(R.id.provinciaSpinner), "Alajuela");
        buscar.get().findViewById(R.id.btn_oper_kolbi).performClick();
        // Alajuela together with the Kolbi operator leaves a single point of sale.
        assertEquals(Collections.singletonList("Tienda El Carrizal"), search());

        select(buscar.get().findViewById(R.id.provinciaSpinner), "San José");
        buscar.get().findViewById(R.id.btn_oper_kolbi).performClick();
        select(buscar.get().findViewById(R.id.cantonSpinner), "San José");
        select(buscar.get().findViewById(R.id.supervisorSpinner), "Ana Solís");
        // The order of the list is asserted, not only its members.
        assertEquals(Arrays.asList("Pulpería La Esquina", "Minisúper Hospital"), search());
    }

    @Test
    public void gestoresOfTheSameNameKeepTheOthersInPlace() throws Exception {
        // Two gestores share a name under codes 21 and 24, so choosing the third by name must
        // still filter on code 22. org.json accepts the unquoted keys and single quotes, and
        // toString stores standard JSON.
        new UserPreferences(buscar.get()).saveKey(UserPreferences.KEY_GESTORES, new JSONArray(
                "[{CodigoUsuario: 21, Nombre: 'Jorge Vargas'}, {CodigoUsuario: 24, Nombre: 'Jorge Vargas'},"
                        + " {CodigoUsuario: 22, Nombre: 'María Campos'}]").toString());
        // Rebuilt so the screen reads the gestor list just saved rather than the one in place when
        // logIn built it.
        buscar = Robolectric.buildActivity(BuscarPdvActivity.class).setup();
        select(buscar.get().findViewById(R.id.gestorSpinner), "María Campos");
        assertEquals(Collections.singletonList("Súper Escazú"), search());
    }

    private List<String> lookUp(String code) throws Exception {
        buscar.get().showScanner(null);
        scan(buscar.get(), code);
        // The pause and resume put the activity through onResume after the scan result has been
        // delivered, before the list is read.
        buscar.pause().resume();
        return results();
    }

    @Test
    public void scannedCodeLooksThePdvUp() throws Exception {
        assertEquals(Collections.singletonList("Tienda El Carrizal"), lookUp("QR-0003"));
        // A code that no point of sale has still opens the result list, only empty.
        assertEquals(Collections.emptyList(), lookUp("QR-9999"));
    }

    @Test
    public void resultListOpensTheDetailWazeOrItsStorePage() throws Exception {
        buscar.get().buscarPdv(null);
        PdvResultActivity result = resultActivity();
        RecyclerView list = result.findViewById(R.id.rec_view_pdv);

        // Row 2 is the third item; its view button opens the detail screen with the record as JSON
        // under PDV, Id 3 here.
        clickInItem(list, 2, R.id.btn_layout_ver_pdv);
        Intent ver = shadowOf(result).getNextStartedActivity();
        assertEquals(InfoPdvActivity.class.getName(), ver.getComponent().getClassName());
        assertEquals(3, new JSONObject(ver.getStringExtra("PDV")).getInt("Id"));

        clickInItem(list, 2, R.id.btn_layout_ir_pdv);
        Intent waze = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, waze.getAction());
        // The coordinates go in ll as latitude then longitude, with the comma encoded as %2C.
        assertEquals("https://www.waze.com/ul?ll=10.088%2C-84.16&navigate=yes&zoom=17", waze.getDataString());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Details";
        shadowOf(result.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that nothing resolves, as the Waze link now is; only the store intent registered above
        // resolves, and it is the one expected to start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickInItem(list, 2, R.id.btn_layout_ir_pdv);
        assertEquals(store.getDataString(), shadowOf(result).getNextStartedActivity().getDataString());
    }

    @Test
    public void afterAnEditTheListIsSearchedAgain() {
        select(buscar.get().findViewById(R.id.provinciaSpinner), "Alajuela");
        buscar.get().buscarPdv(null);
        waitUntil(() -> shadowOf(buscar.get()).peekNextStartedActivity() != null);
        // Built as a controller from the intent it was started with, so it can be paused and
        // resumed later.
        ActivityController<PdvResultActivity> result = Robolectric.buildActivity(PdvResultActivity.class,
                shadowOf(buscar.get()).getNextStartedActivity()).setup();
        RecyclerView list = result.get().findViewById(R.id.rec_view_pdv);
        clickInItem(list, 0, R.id.btn_layout_ver_pdv);
        InfoPdvActivity info = started(result.get(), InfoPdvActivity.class);
        // The detail pages load asynchronously, so the edit button is pressed only once the pager
        // has an adapter.
        waitUntil(() -> ((ViewPager) info.findViewById(R.id.infoPdvPager)).getAdapter() != null);
        info.findViewById(R.id.btn_editar).performClick();
        EditPdvActivity edit = started(info, EditPdvActivity.class);
        ((EditText) edit.findViewById(R.id.etNombrePdv)).setText("Tienda Carrizal Norte");
        edit.savePdv(null);
        // The save completes asynchronously; the edit screen finishing is the sign that it is
        // done.
        waitUntil(edit::isFinishing);

        // Resuming the list screen is what brings the edited name in; the wait covers a reload
        // that runs asynchronously.
        result.pause().resume();
        waitUntil(() -> texts(list, R.id.nombre_pdv).contains("Tienda Carrizal Norte"));
        // The edited point of sale keeps its place ahead of the other Alajuela one.
        assertEquals(Arrays.asList("Tienda Carrizal Norte", "Abastecedor Grecia"), texts(list, R.id.nombre_pdv));
    }
}
