package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.jalvatra.movistarpdv.utils.JSONParser;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        // The host creates the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalvatra.movistarpdv.com.squareup.picasso");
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
        shadowOf(login).clearNextStartedActivities();
    }

    /** Picks the entry with that text, as a user does. */
    protected static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " is not in the spinner");
    }

    /** The text of the view with that id in each item of the list. */
    @SuppressWarnings("unchecked")
    protected static List<String> texts(RecyclerView list, int id) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Clicks the view with that id in an item of the list. */
    @SuppressWarnings("unchecked")
    protected static void clickInItem(RecyclerView list, int position, int id) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemView.findViewById(id).performClick();
    }

    /**
     * Runs the QR scanner that the activity started on a QR code of the text: the camera is a
     * device, so the scanner's callback is handed what zxing decodes from an image of the code.
     */
    protected static void scan(Activity from, String text) throws Exception {
        QrScannerActivity scanner = started(from, QrScannerActivity.class);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int[] pixels = new int[120 * 120];
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                pixels[y * 120 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)));
        scanner.callback.barcodeResult(new BarcodeResult(new QRCodeReader().decode(image), null));
        assertTrue(scanner.isFinishing());
        shadowOf(scanner).clearNextStartedActivities();
    }

    /** A point of sale as the server sends it to the app. */
    protected static JSONObject pdv(int id) throws Exception {
        return new JSONParser().getJSONFromUrl(server.baseUrl() + "getPdv?rol=3&id=" + id)
                .getJSONArray("Resultado").getJSONObject(0);
    }
}
