/*
 * Tests LoginActivity in three cases: an accepted login, a refused one, and the shortcut taken
 * when the same user already logged in today. The first two cases type into the user and password
 * fields and call login(null) in place of a tap. They then wait for the activity to finish or for
 * an alert to appear, because the server's answer arrives later. What the login stored is read
 * back through UserPreferences on the application context, and the day check is steered by writing
 * LAST_LOGIN straight into the preferences file.
 */
package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalvatra.movistarpdv.utils.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTestBase {

    /**
     * The application context reads the same preferences the activity wrote, even after that
     * activity has finished.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginStoresUserAndCatalogsAndOpensMenu() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsuario)).setText("asolis");
        ((EditText) login.findViewById(R.id.etPassword)).setText("clave123");
        // login is called as a click handler would be, with no View passed.
        login.login(null);
        // An accepted login finishes the activity, so finishing marks the end of the exchange with
        // the server.
        waitUntil(login::isFinishing);

        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        UserPreferences prefs = new UserPreferences(context);
        // For asolis both the selected role and the user code are "3". The 7 sectors and 3
        // gestores checked below are the catalog sizes the server returns.
        assertEquals("3", prefs.getKey("SELECTED_ROL"));
        assertEquals("3", prefs.getKey("USER_CODE"));
        assertEquals("asolis", prefs.getUsername());
        assertEquals(7, prefs.getSectores().length());
        assertEquals(3, prefs.getKeyJA("GESTORES").length());
        // After an accepted login, requiresLogin must report false.
        assertFalse(prefs.requiresLogin());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsuario)).setText("asolis");
        ((EditText) login.findViewById(R.id.etPassword)).setText("otra");
        login.login(null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert shows the server's own error text, not a message made in the app.
        assertEquals("Usuario o contraseña incorrectos.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login must leave nothing stored.
        assertTrue(new UserPreferences(context).isEmpty());
    }

    @Test
    public void userLoggedInTodayStartsOnTheMenuOtherDaysOnTheForm() {
        login("asolis", "clave123");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A user who logged in the same day is sent to HomeActivity during setup, before the form
        // is ever used.
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Writing 0 to LAST_LOGIN makes the last login look like another day. The form then stays
        // open, with the stored username filled in.
        context.getSharedPreferences("com.jalvatra.movistarpdv.PREFERENCES_KEY", Context.MODE_PRIVATE)
                .edit().putInt("LAST_LOGIN", 0).commit();
        LoginActivity otherDay = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(otherDay.isFinishing());
        assertEquals("asolis", ((EditText) otherDay.findViewById(R.id.etUsuario)).getText().toString());
    }
}
