package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pdvapi.PdvApiServer;

/**
 * Runs the app under Robolectric against the server stand-in, started once and reset before each
 * test. Robolectric starts no activity by itself: started() builds the one an activity asked for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static PdvApiServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = PdvApiServer.start();
            System.setProperty("movistarpdv.api", server.baseUrl());
        }
        server.reset();
    }

    /** Runs the main looper, letting server answers and delayed tasks arrive, until done. */
    protected static void waitUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through LoginActivity, as a user does. */
    protected static void login(String usuario, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.login(null);
        waitUntil(login::isFinishing);
    }
}
