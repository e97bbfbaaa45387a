/*
 * Tests the detail screen for one PDV, which spreads its data over three pager pages. Before each
 * test the user logs in as asolis and pdv(1) is opened. open builds the activity with the PDV's
 * JSON text as the "PDV" extra, waits until the pager has an adapter, and moves to the third page
 * so its fragment creates a view. It then copies the three fragment views into pages. The text and
 * image helpers read what a page shows for a view id, and tests read only from pages, so a test
 * that needs another PDV calls open again to replace info, pager and pages.
 */
package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.jalvatra.movistarpdv.fragments.BaseFragment;
import com.jalvatra.movistarpdv.utils.SectionsPagerAdapter;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoPdvActivityTest extends AppTestBase {

    /**
     * Set again on every call to open; besides the tests, it serves as the Context for
     * UserPreferences.
     */
    private InfoPdvActivity info;
    private ViewPager pager;
    /**
     * Root views in pager order, captured once by open. If a fragment's view is made anew these go
     * stale, which is why the recreation test reads first.getView() again.
     */
    private View[] pages;

    @Before
    public void openPdv() throws Exception {
        login("asolis", "clave123");
        open(pdv(1));
    }

    private void open(JSONObject pdv) {
        // setup() takes the activity through create, start and resume before the pager is looked
        // up.
        info = Robolectric.buildActivity(InfoPdvActivity.class, new Intent().putExtra("PDV", pdv.toString())).setup().get();
        pager = info.findViewById(R.id.infoPdvPager);
        // The adapter can still be missing when setup returns, so the test waits until the pager
        // has one.
        waitUntil(() -> pager.getAdapter() != null);
        // Selecting the third page makes the pager build the third fragment's view. Without this
        // step, fragments[2].getView() stays null and the wait below never succeeds.
        pager.setCurrentItem(2);
        waitUntil(() -> ((SectionsPagerAdapter) pager.getAdapter()).fragments[2].getView() != null);
        pages = new View[3];
        for (int i = 0; i < 3; i++) {
            pages[i] = ((SectionsPagerAdapter) pager.getAdapter()).fragments[i].getView();
        }
    }

    private static String text(View page, int id) {
        View view = page.findViewById(id);
        // A Spinner gives the toString of its selected item. Any other id is cast to TextView, so
        // an id of another view type throws ClassCastException.
        return view instanceof Spinner ? ((Spinner) view).getSelectedItem().toString() : ((TextView) view).getText().toString();
    }

    private static int image(View page, int id) {
        // Robolectric's drawable shadow reports the resource id the drawable came from, so checks
        // compare R.drawable constants, not pixels.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void threePagesShowThePdv() {
        // Page 0 holds the name and the catalog names, page 1 the visit days, operators and
        // averages, and page 2 the location.
        assertEquals("Pulpería La Esquina", text(pages[0], R.id.etNombrePdv));
        assertEquals("Pulpería", text(pages[0], R.id.segmentoSpinner));
        assertEquals("Movistar", text(pages[0], R.id.operadorSpinner));
        assertEquals("Distribuidora Central", text(pages[0], R.id.distribuidorSpinner));
        assertEquals("Jorge Vargas", text(pages[0], R.id.gestorSpinner));
        assertEquals("Ambas", text(pages[0], R.id.tipoRecargaSpinner));
        assertEquals(R.drawable.estralla_activada, image(pages[0], R.id.btn_starCuatro));
        assertEquals(R.drawable.estralla_noactivada, image(pages[0], R.id.btn_starCinco));
        assertEquals(R.drawable.indic_prepagoon, image(pages[0], R.id.opc_prepago));
        assertEquals(R.drawable.indic_postpagooff, image(pages[0], R.id.opc_postpago));

        assertEquals(R.drawable.indic_luneson, image(pages[1], R.id.btn_indic_lunes));
        assertEquals(R.drawable.indic_martesoff, image(pages[1], R.id.btn_indic_martes));
        assertEquals(R.drawable.btn_oprdractivado, image(pages[1], R.id.btn_oper_claro));
        assertEquals("10", text(pages[1], R.id.promMovPrep));
        // The recharge average carries the "¢ " prefix; the count averages around it are shown
        // bare.
        assertEquals("¢ 40000", text(pages[1], R.id.promMovRec));
        assertEquals("5", text(pages[1], R.id.promClaPrep));
        assertEquals("-", text(pages[1], R.id.promKolPrep));

        assertEquals("San José", text(pages[2], R.id.provinciaSpinner));
        assertEquals("Carmen", text(pages[2], R.id.distritoSpinner));
        assertEquals("Central Este", text(pages[2], R.id.subregionSpinner));
        assertEquals("SJ-01", text(pages[2], R.id.sectorSpinner));
        assertEquals("100 m norte de la iglesia", text(pages[2], R.id.etDireccion));
    }

    @Test
    public void firstPageShowsTheProductsAgainWhenItsViewIsMadeAnew() {
        // Two pages away its view is dropped, and it is made anew on the way back.
        BaseFragment first = ((SectionsPagerAdapter) pager.getAdapter()).fragments[0];
        // Jumps without animation. Going through page 1 to page 2 leaves page 0 two pages away
        // from the current one.
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(2, false);
        // The view is dropped only once the pager has settled, so the test waits for it to
        // disappear before going back.
        waitUntil(() -> first.getView() == null);
        pager.setCurrentItem(0, false);
        waitUntil(() -> first.getView() != null);
        View page = first.getView();
        // The prepaid and postpaid indicators must be set again on the new view from the PDV data;
        // setting them only on the first view would fail here.
        assertEquals(R.drawable.indic_prepagoon, image(page, R.id.opc_prepago));
        assertEquals(R.drawable.indic_postpagooff, image(page, R.id.opc_postpago));
    }

    @Test
    public void sectorNameStandsWhenTheRouteHasNoName() throws Exception {
        JSONObject pdv = pdv(2);
        // With "RutaPDV" removed, the sector spinner shows the sector's own name. For the same
        // pdv(2) with its route, the edit form shows "Ruta Escazú 12".
        pdv.remove("RutaPDV");
        open(pdv);
        assertEquals("San José", text(pages[2], R.id.provinciaSpinner));
        assertEquals("ES-01", text(pages[2], R.id.sectorSpinner));
    }

    @Test
    public void missingCatalogsLeaveTheirNamesBlank() throws Exception {
        // Only the segment catalog is removed from storage, and the screen is then reopened so it
        // reads storage again.
        new UserPreferences(info).removeKey(UserPreferences.KEY_SEGMENTOS);
        open(pdv(1));
        assertEquals("Pulpería La Esquina", text(pages[0], R.id.etNombrePdv));
        // A catalog that is not stored gives an empty label instead of a failure, and fields taken
        // from the PDV itself still show.
        assertEquals("", text(pages[0], R.id.segmentoSpinner));
    }

    @Test
    public void tappingThePhotoShowsItFullScreen() {
        ImageView photo = pages[0].findViewById(R.id.foto_pdv_attached);
        ViewGroup root = info.findViewById(R.id.contentInfoPdv);
        // Until the full-size photo has arrived a tap shows an empty view: tap until it shows.
        waitUntil(() -> {
            // Every attempt taps again. The overlay is taken as the last child of contentInfoPdv,
            // with a PhotoView as its first child.
            photo.performClick();
            ViewGroup overlay = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
            return ((PhotoView) overlay.getChildAt(0)).getDrawable() != null;
        });
        PhotoView full = (PhotoView) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        // Checks that the PhotoView holds a drawable 160 pixels wide.
        assertEquals(160, full.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void visitFormLoadsWithThePdvAndTheUser() {
        // The visit button starts WebVisitaActivity; started builds that activity from the intent
        // the detail screen sent.
        pages[0].findViewById(R.id.btn_visita).performClick();
        WebVisitaActivity visita = started(info, WebVisitaActivity.class);
        // pdvid is this PDV's Id (1), and usuario is the code stored for asolis at login (3, as
        // LoginActivityTest also checks).
        assertEquals("https://visits.example/formularios/formularioVisita.jsp?pdvid=1&usuario=3",
                shadowOf((android.webkit.WebView) visita.findViewById(R.id.webVisita)).getLastLoadedUrl());
    }
}
