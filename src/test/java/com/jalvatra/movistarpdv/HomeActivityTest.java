/*
 * Checks HomeActivity after a real login through LoginActivity. Each menu button starts its screen
 * only after a delay. A place picker result is shown as a toast. The profile screen shows the
 * logged-in user, and logging out returns to the login form.
 */
package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HomeActivityTest extends AppTestBase {

    private HomeActivity home;

    @Before
    public void logIn() {
        // Logs in first, so the preferences hold the user before HomeActivity is built.
        login("asolis", "clave123");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void eachMenuButtonOpensItsScreenAfterTheDelay() {
        // Buttons and screens are paired by index.
        int[] buttons = {R.id.btnPeril, R.id.btnMiRuta, R.id.btnBuscarPDV, R.id.btnAgregarPDV, R.id.btnMiRecorrido};
        Class<?>[] screens = {PerfilActivity.class, MiRutaActivity.class, BuscarPdvActivity.class, NewPdvActivity.class,
                MiRecorridoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Nothing is started at the moment of the click.
            assertNull(shadowOf(home).peekNextStartedActivity());
            // 40 ms of main-looper time is enough for the postponed launch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            // getNextStartedActivity consumes the intent, so the next button's peek sees null
            // again.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void placePickerResultShowsThePlace() {
        Intent data = new Intent().putExtra(PlacePicker.EXTRA_PLACE, "Parque Central");
        // Request code 1 with RESULT_OK carries the place, sent here as plain text, to the toast.
        home.onActivityResult(1, Activity.RESULT_OK, data);
        assertEquals("Place: Parque Central", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileShowsTheUserAndLogOutAsksForThePasswordAgain() {
        home.findViewById(R.id.btnPeril).performClick();
        // Lets the postponed launch of PerfilActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        PerfilActivity perfil = started(home, PerfilActivity.class);
        assertEquals("Ana Solís Mora", ((TextView) perfil.findViewById(R.id.perfilNombre)).getText().toString());
        assertEquals("ana.solis@example.com", ((TextView) perfil.findViewById(R.id.perfilEmail)).getText().toString());
        assertEquals("8800-1122", ((TextView) perfil.findViewById(R.id.perfilTelefono)).getText().toString());

        perfil.cerrarSesion(null);
        assertTrue(new UserPreferences(perfil).isEmpty());
        LoginActivity login = started(perfil, LoginActivity.class);
        // A LoginActivity that is not finishing stayed on the form, because with the user cleared
        // onCreate did not go to the menu.
        assertTrue(!login.isFinishing());
    }
}
