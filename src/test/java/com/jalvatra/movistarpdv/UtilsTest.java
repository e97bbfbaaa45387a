/*
 * Exercises the app's helpers one at a time under Robolectric: the cached server data file,
 * HTML-entity decoding of JSON, the least-recently-used image cache, photo orientation and
 * scaling, the corner and circle transformations, the fonts and the terms dialog. Native graphics
 * mode gives real Bitmap pixels, JPEG encoding and canvas drawing, which the pixel assertions
 * depend on. Server data comes from the inherited server, whose received log shows how many
 * downloads were made.
 */
package com.jalvatra.movistarpdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.View;
import android.webkit.WebView;

import com.jalvatra.movistarpdv.ui.CircleTransform;
import com.jalvatra.movistarpdv.ui.RoundedCornersTransformation;
import com.jalvatra.movistarpdv.utils.AppFonts;
import com.jalvatra.movistarpdv.utils.DataUtils;
import com.jalvatra.movistarpdv.utils.ImageCache;
import com.jalvatra.movistarpdv.utils.JSONParser;
import com.jalvatra.movistarpdv.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverDataIsKeptInAFileUntilItIsOlderThanTheTimeout() throws Exception {
        String url = server.baseUrl() + "getData";
        // The first call with a one-hour timeout finds nothing saved, so it downloads, saves and
        // returns the data, with seven Sectores.
        assertEquals(7, DataUtils.refreshDataIfNeeded(context, url, "datos.json", 3600).getJSONArray("Sectores").length());
        assertEquals(3, DataUtils.getLocalData(context, "datos.json").getJSONArray("Segmentos").length());

        // Within the hour the saved file counts as fresh, so the call returns null and sends no
        // request.
        assertNull(DataUtils.refreshDataIfNeeded(context, url, "datos.json", 3600));
        assertEquals(1, server.received("getData").size());

        // A timeout of 0 makes any saved file stale and forces a second download.
        assertNotNull(DataUtils.refreshDataIfNeeded(context, url, "datos.json", 0));
        assertEquals(2, server.received("getData").size());

        // A failed download returns null and keeps the saved file, still with three Segmentos.
        assertNull(DataUtils.refreshDataIfNeeded(context, server.baseUrl() + "noExiste", "datos.json", 0));
        assertEquals(3, DataUtils.getLocalData(context, "datos.json").getJSONArray("Segmentos").length());

        DataUtils.deleteData(context, "datos.json");
        assertNull(DataUtils.getLocalData(context, "datos.json"));
    }

    @Test
    public void readingTheDataFileLeavesNoFileOpen() throws Exception {
        try (FileOutputStream out = context.openFileOutput("datos.json", Context.MODE_PRIVATE)) {
            out.write("{\"Segmentos\": []}".getBytes());
        }
        // /proc/self/fd lists this process's open descriptors on Linux; if each of the 50 reads
        // left its stream open, the count would grow by about 50, far past the margin of 10.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            DataUtils.getLocalData(context, "datos.json");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void escapedJsonDecodesEntitiesInNestedValues() throws Exception {
        // Entities sit at two depths, in an object and in an array, next to a number that must
        // stay an int.
        JSONObject escaped = new JSONObject()
                .put("Nombre", "Caf&eacute; &amp; T&eacute;")
                .put("Datos", new JSONObject().put("Lista", new JSONArray().put("&lt;b&gt;").put(5)));
        JSONObject json = JSONParser.escapedJSON(escaped);
        assertEquals("Café & Té", json.getString("Nombre"));
        assertEquals("<b>", json.getJSONObject("Datos").getJSONArray("Lista").getString(0));
        assertEquals(5, json.getJSONObject("Datos").getJSONArray("Lista").getInt(1));
    }

    @Test
    public void imageCacheDropsTheLeastRecentlyUsedPastFiftyAcrossInstances() {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ImageCache cache = new ImageCache(context);
        for (int i = 0; i < 50; i++) {
            cache.addImage(image, "url" + i);
        }
        // Reading url0 makes it the most recent entry, so url1 is now the oldest and goes when
        // url50 pushes the count to 51.
        assertNotNull(cache.getImage("url0"));
        cache.addImage(image, "url50");
        assertTrue(cache.hasImage("url0"));
        assertFalse(cache.hasImage("url1"));

        // A new instance sees the same 50 entries: url51 evicts url2, the oldest one left, and
        // url3 still comes back as the 4-pixel-wide bitmap.
        ImageCache reopened = new ImageCache(context);
        reopened.addImage(image, "url51");
        assertTrue(reopened.hasImage("url50"));
        assertTrue(reopened.hasImage("url0"));
        assertFalse(reopened.hasImage("url2"));
        assertEquals(4, reopened.getImage("url3").getWidth());
    }

    @Test
    public void prepareImageTurnsThePhotoUprightAndScalesItTo1024Wide() throws Exception {
        // Left half red, right half blue, 200 wide by 100 high.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                photo.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(context.getCacheDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // ROTATE_90 says the stored pixels need a quarter turn clockwise to stand upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Once turned, the photo is 100 by 200 with red on top. Scaling it to 1024 wide is a
        // factor of 10.24, making it 2048 high, so y 500 falls in the red half and y 1500 in the
        // blue.
        Bitmap upright = UiUtils.prepareImage(context, photo, file.getPath());
        assertEquals(1024, upright.getWidth());
        assertEquals(2048, upright.getHeight());
        assertEquals(Color.RED, upright.getPixel(512, 500));
        assertEquals(Color.BLUE, upright.getPixel(512, 1500));
    }

    @Test
    public void transformationsRoundTheCornersAndKeepTheCentre() {
        Bitmap source = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.GREEN);
        // With radius 20 and margin 10, (5,50) lies in the margin, and (12,12) is about 25.5 px
        // from the corner arc's centre at (30,30), beyond the radius, so both are transparent;
        // (15,50) lies inside the rounded rectangle.
        RoundedCornersTransformation rounded = new RoundedCornersTransformation(20, 10);
        Bitmap result = rounded.transform(source);
        // transform recycles its input, so the source bitmap can't be used after the call.
        assertTrue(source.isRecycled());
        assertEquals(0, Color.alpha(result.getPixel(12, 12)));
        assertEquals(0, Color.alpha(result.getPixel(5, 50)));
        assertEquals(Color.GREEN, result.getPixel(50, 50));
        assertEquals(Color.GREEN, result.getPixel(15, 50));
        // The key carries both parameters, so instances with different settings are told apart.
        assertEquals("rounded(radius=20, margin=10)", rounded.key());

        Bitmap tall = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.GREEN);
        Bitmap circle = new CircleTransform().transform(tall);
        // The circle is cut to the shorter side, 100, of the 100 by 200 source; the corner pixel
        // (2,2) lies outside it.
        assertEquals(100, circle.getWidth());
        assertEquals(0, Color.alpha(circle.getPixel(2, 2)));
        assertEquals(Color.GREEN, circle.getPixel(50, 50));
    }

    @Test
    public void fontsLoad() {
        assertNotNull(AppFonts.getRegular(context));
        assertNotNull(AppFonts.getBold(context));
        assertNotNull(AppFonts.getLight(context));
    }

    @Test
    public void termsPageOpensInADialogWithItsProgressUntilLoaded() {
        // A dialog needs an activity window, so a built LoginActivity is used rather than the
        // application context.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UiUtils.showWebViewWithUrl("https://example.com/terminos", activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.termsWebView);
        assertEquals("https://example.com/terminos", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.termsProgress).getVisibility());
        // Robolectric loads no page, so the finish is signalled by calling the WebViewClient
        // directly; the spinner must be gone afterwards.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://example.com/terminos");
        assertEquals(View.GONE, dialog.findViewById(R.id.termsProgress).getVisibility());
    }
}
