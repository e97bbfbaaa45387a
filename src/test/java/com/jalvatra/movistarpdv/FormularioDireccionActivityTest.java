/*
 * Checks where FormularioDireccionActivity puts its map camera and what guardar stores. The tests
 * run under Robolectric with the server that AppTestBase starts. Each test opens the activity,
 * waits for its loaded flag and then for the map, and reads guardar's result back through
 * UserPreferences. The cases cover a saved place, a GPS fix, a fix at zero, GPS turned off, and
 * guardar with no point to store.
 */
package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FormularioDireccionActivityTest extends AppTestBase {

    /**
     * Reads back what guardar stored, and seeds a saved place before the activity opens.
     */
    private final UserPreferences prefs = new UserPreferences(RuntimeEnvironment.getApplication());
    private FormularioDireccionActivity activity;
    private GoogleMap map;

    @Before
    public void enableGps() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void open() {
        activity = Robolectric.buildActivity(FormularioDireccionActivity.class).setup().get();
        // The map is looked up only after the activity reports itself loaded.
        waitUntil(() -> activity.loaded);
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map = googleMap);
        waitUntil(() -> map != null);
    }

    private LatLng saved() throws Exception {
        // guardar is called with a null view, and it must finish the screen before the stored
        // direccion is read.
        activity.guardar(null);
        assertTrue(activity.isFinishing());
        JSONObject direccion = prefs.getSavedDireccion();
        return new LatLng(direccion.getDouble("lat"), direccion.getDouble("lon"));
    }

    private LatLng located(double lat, double lon) throws Exception {
        // The permission is granted before open, so the activity has it from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Robolectric's LocationManager delivers this fix to the activity's listeners.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Waits until the camera leaves latitude 0. For a fix at (0, 0), that happens only because
        // the camera moves to the fallback point.
        waitUntil(() -> map.getCameraPosition().target.latitude != 0);
        return saved();
    }

    @Test
    public void savedPlaceIsWhereTheCameraStartsAndWhatGuardarStores() throws Exception {
        // Saved before open, so the activity finds it at start.
        prefs.saveDireccion(new JSONObject().put("lat", 9.95).put("lon", -84.1));
        open();
        // The camera starts on the saved place, and guardar stores that same place unchanged.
        assertEquals(9.95, map.getCameraPosition().target.latitude, 1e-9);
        LatLng saved = saved();
        assertEquals(9.95, saved.latitude, 1e-9);
        assertEquals(-84.1, saved.longitude, 1e-9);
    }

    @Test
    public void withoutASavedPlaceTheDeviceLocationIsUsed() throws Exception {
        LatLng saved = located(10.02, -84.21);
        assertEquals(10.02, saved.latitude, 1e-9);
        assertEquals(-84.21, saved.longitude, 1e-9);
    }

    @Test
    public void withoutAFixTheFallbackPointIsUsed() throws Exception {
        // A fix at latitude 0 and longitude 0 is handled like no fix, and the fallback point is
        // stored.
        LatLng saved = located(0, 0);
        assertEquals(9.922015190124512, saved.latitude, 1e-9);
        assertEquals(-84.04309844970703, saved.longitude, 1e-9);
    }

    @Test
    public void withoutALocationServiceTheFallbackPointIsShownOnceTheMapIsReady() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled there is no fix, yet the camera must still reach the fallback point
        // once the map is ready.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        assertEquals(9.922015190124512, map.getCameraPosition().target.latitude, 1e-9);
        // The camera target and the stored longitude are checked separately against the fallback
        // point.
        assertEquals(-84.04309844970703, saved().longitude, 1e-9);
    }

    @Test
    public void guardarWithoutAPointShowsAnErrorAndStays() {
        open();
        // GPS is on, but this test grants no location permission and saves no place, so guardar
        // has no point.
        activity.guardar(null);
        assertFalse(activity.isFinishing());
        assertNull(prefs.getSavedDireccion());
        // Only the start of the alert text is checked.
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
                .getText().toString().startsWith("No se ha podido obtener la ubicación"));
    }
}
