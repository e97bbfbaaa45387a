/*
 * Tests the route screen, MiRutaActivity, where the supervisor and gestor filters narrow both the
 * PDV list and the map markers. It also tests the trip screen, MiRecorridoActivity. openRoute
 * builds the route screen, waits for the list adapter, gets the GoogleMap from the map_result
 * fragment and waits until the map has markers. list() and markers() then return names in display
 * order, so each check compares the list and the map for the same filter. The asolis tests use
 * both filters, while jvargas sees no filter and only his own PDVs.
 */
package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteAndTripTest extends AppTestBase {

    private MiRutaActivity ruta;
    /**
     * Filled in by the getMapAsync callback, so it is null until the map is ready.
     */
    private GoogleMap map;

    private void openRoute() {
        // Holding the server until the screen is laid out makes its answer come after the first
        // selection of the filters, as it does on a device.
        synchronized (server) {
            ruta = Robolectric.buildActivity(MiRutaActivity.class).setup().get();
        }
        RecyclerView list = ruta.findViewById(R.id.rec_view_pdv);
        waitUntil(() -> list.getAdapter() != null);
        ((SupportMapFragment) ruta.getSupportFragmentManager().findFragmentById(R.id.map_result)).getMapAsync(m -> map = m);
        // Markers showing up means the PDVs returned by the server have been drawn.
        waitUntil(() -> map != null && !map.getMarkers().isEmpty());
    }

    private List<String> list() {
        // Collects the nombre_pdv text of each row, in adapter order.
        return texts(ruta.findViewById(R.id.rec_view_pdv), R.id.nombre_pdv);
    }

    private List<String> markers() {
        // Marker titles are kept in the order the map returns them, so they can be compared with
        // the list.
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void routeShowsTheUsersPdvsAndFiltersListAndMarkers() {
        login("asolis", "clave123");
        openRoute();
        List<String> all = Arrays.asList("Pulpería La Esquina", "Súper Escazú", "Tienda El Carrizal", "Abastecedor Grecia",
                "Minisúper Hospital");
        assertEquals(all, list());
        assertEquals(all, markers());
        // The first marker is green and the second red, and the camera is centred at latitude
        // 9.9335.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.getMarkers().get(0).getIcon().hue, 0);
        assertEquals(BitmapDescriptorFactory.HUE_RED, map.getMarkers().get(1).getIcon().hue, 0);
        assertEquals(9.9335, map.getCameraPosition().target.latitude, 1e-9);

        // Choosing Ana Solís leaves her three PDVs, in the same order in the list and on the map.
        select(ruta.findViewById(R.id.supervisorSpinner), "Ana Solís");
        List<String> deAna = Arrays.asList("Pulpería La Esquina", "Súper Escazú", "Minisúper Hospital");
        assertEquals(deAna, list());
        assertEquals(deAna, markers());

        // The gestor filter applies on top of the supervisor filter, leaving only the PDVs that
        // match both.
        select(ruta.findViewById(R.id.gestorSpinner), "Jorge Vargas");
        List<String> deAnaYJorge = Arrays.asList("Pulpería La Esquina", "Minisúper Hospital");
        assertEquals(deAnaYJorge, list());
        assertEquals(deAnaYJorge, markers());

        // The single-space entry in each spinner clears that filter, bringing back all five PDVs.
        select(ruta.findViewById(R.id.supervisorSpinner), " ");
        select(ruta.findViewById(R.id.gestorSpinner), " ");
        assertEquals(all, list());
        assertEquals(all, markers());
    }

    @Test
    public void filterChosenBeforeTheMapsFirstDrawAppliesToTheMap() throws Exception {
        login("asolis", "clave123");
        ruta = Robolectric.buildActivity(MiRutaActivity.class).setup().get();
        RecyclerView list = ruta.findViewById(R.id.rec_view_pdv);
        // Only the answer is let in: the map has not drawn yet when the user picks Ana Solís.
        while (list.getAdapter() == null) {
            // Runs main-looper tasks one at a time and sleeps while the looper is idle, so the
            // server's answer can arrive. It stops as soon as the adapter is set, before the map
            // has drawn.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        Spinner supervisor = ruta.findViewById(R.id.supervisorSpinner);
        // Calls the listener directly with position 1. That gives the same three PDVs as choosing
        // Ana Solís in the first test.
        supervisor.getOnItemSelectedListener().onItemSelected(supervisor, null, 1, 1);
        ((SupportMapFragment) ruta.getSupportFragmentManager().findFragmentById(R.id.map_result)).getMapAsync(m -> map = m);
        waitUntil(() -> map != null && !map.getMarkers().isEmpty());
        assertEquals(Arrays.asList("Pulpería La Esquina", "Súper Escazú", "Minisúper Hospital"), markers());
    }

    @Test
    public void gestorSeesOnlyTheirPdvsAndNoFilter() {
        login("jvargas", "ruta2026");
        openRoute();
        // For a gestor the whole filter area is GONE.
        assertEquals(View.GONE, ruta.findViewById(R.id.filter_view).getVisibility());
        assertEquals(Arrays.asList("Pulpería La Esquina", "Tienda El Carrizal", "Minisúper Hospital"), list());
    }

    @Test
    public void tripShowsTheStopsInOrderAndOpensOne() throws Exception {
        login("jvargas", "ruta2026");
        MiRecorridoActivity recorrido = Robolectric.buildActivity(MiRecorridoActivity.class).setup().get();
        RecyclerView list = recorrido.findViewById(R.id.rec_view_recorrido);
        waitUntil(() -> list.getAdapter() != null);
        // Rows read " - INICIO: time", then one " - Visita: time - Recorrido: distance" per stop,
        // and finally " - FIN: time - Recorrido: distance".
        assertEquals(Arrays.asList(" - INICIO: 08:05", " - Visita: 09:40 - Recorrido: 0.82km", " - FIN: 11:15 - Recorrido: 20.06km"),
                texts(list, R.id.nombre_pdv));

        // Row 0 is bound again through a new holder to read its text colour.
        RecyclerView.ViewHolder first = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(first, 0);
        // The start row is drawn in opaque green, 0xFF00FF00.
        assertEquals(0xFF00FF00, ((TextView) first.itemView.findViewById(R.id.nombre_pdv)).getCurrentTextColor());

        // The view button in row 1, the visit, opens InfoPdvActivity with the visited PDV, Id 5,
        // as JSON under "PDV".
        clickInItem(list, 1, R.id.btn_layout_ver_recorrido);
        Intent ver = shadowOf(recorrido).getNextStartedActivity();
        assertEquals(InfoPdvActivity.class.getName(), ver.getComponent().getClassName());
        assertEquals(5, new JSONObject(ver.getStringExtra("PDV")).getInt("Id"));
    }
}
