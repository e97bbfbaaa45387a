/*
 * Builds the form fields for each server action and sends them through RestClient.post to a
 * relative endpoint; the handler passed in deals with the outcome. ResponseHandler is the shared
 * handler base. On success it first checks the body for an ERROR key and shows an alert if there
 * is one. Otherwise it parses the body as JSON, passes it through JSONParser.escapedJSON and hands
 * the result to processResult. On any failure it shows a server-error alert. Every success and
 * failure path ends in hideProgress, so subclasses can hide their loading UI there.
 */
package com.jalvatra.movistarpdv.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.movistarpdv.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static wrappers that post form fields to relative endpoints through RestClient. Calls that pass
 * retry=false are sent once.
 */
public class ServerClient {
    /**
     * Endpoint names are appended to RestClient's base URL.
     */
    private static final String LOGIN_URL = "login";
    private static final String GET_DATA = "getData";
    private static final String GET_PROMEDIOS = "getPromedios";
    private static final String GET_PDV = "getPdv";
    private static final String SAVE_PDV = "savePdv";
    private static final String UPDATE_PDV = "updatePdv";
    private static final String GET_RUTAS = "getRutas";
    private static final String GET_MIRUTA = "getMiRuta";
    private static final String UPLOAD_IMG_URL = "uploadImg";
    private static final String VALIDATE_QR_CODE = "validateQrCode";

    /**
     * Sends the scanned code in the codigo field, with retries on.
     */
    public static void validateQrCode(String codigo, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("codigo", codigo);

        RestClient.post(VALIDATE_QR_CODE, params, responseHandler, true);
    }

    public static void UploadImg(Bitmap img, String codigoPdv, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // Preparar datos
        try {
            // The code is URL-encoded before it goes into the form; the fixed fallback is sent
            // only if UTF-8 is reported as unsupported.
            params.put("codigopdv", URLEncoder.encode(codigoPdv, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            params.put("codigopdv", "sampleCode");
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap goes in the attachment field as JPEG at quality 60, turned into Base64 text
        // with Base64.DEFAULT, which breaks lines every 76 characters.
        img.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] imgBytes = baos.toByteArray();
        params.put("attachment", Base64.encodeToString(imgBytes, Base64.DEFAULT));

        RestClient.post(UPLOAD_IMG_URL, params, responseHandler, true);
    }

    /**
     * Posts to the same upload endpoint but names the image by usuario and dia instead of a point
     * code; these values are sent as given, without URL-encoding.
     */
    public static void UploadImg(Bitmap img, String usuario, String dia, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // Preparar datos
        params.put("usuario", usuario);
        params.put("dia", dia);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] imgBytes = baos.toByteArray();
        params.put("attachment", Base64.encodeToString(imgBytes, Base64.DEFAULT));

        RestClient.post(UPLOAD_IMG_URL, params, responseHandler, true);
    }

    public static void getRutas(String user, String pdv, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // Preparar datos
        params.put("usuario", user);
        // The second argument is sent as the rol field, as in getMiRuta.
        params.put("rol", pdv);

        RestClient.post(GET_RUTAS, params, responseHandler, true);
    }

    public static void getMiRuta(String user, String pdv, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // Preparar datos
        params.put("usuario", user);
        params.put("rol", pdv);

        RestClient.post(GET_MIRUTA, params, responseHandler, true);
    }

    public static void savePdv(JSONArray array, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        // The whole array goes as its JSON text in a single datos field.
        params.put("datos", array.toString());

        RestClient.post(SAVE_PDV, params, responseHandler, false);
    }

    public static void updatePdv(String id, JSONArray array, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("datos", array.toString());
        params.put("id", id);

        RestClient.post(UPDATE_PDV, params, responseHandler, false);
    }

    /**
     * The three getPdv overloads post to the same endpoint and differ only in the key that names
     * the point: datos with a JSON object, qrcode, or a numeric id.
     */
    public static void getPdv(JSONObject data, String userId, String userRole, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("datos", data.toString());
        params.put("userId", userId);
        params.put("rol", userRole);

        RestClient.post(GET_PDV, params, responseHandler, true);
    }

    public static void getPdv(String qrCode, String userId, String userRole, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("qrcode", qrCode );
        params.put("userId", userId);
        params.put("rol", userRole);

        RestClient.post(GET_PDV, params, responseHandler, true);
    }

    public static void getPdv(int pdvId, String userId, String userRole, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("id", pdvId);
        params.put("userId", userId);
        params.put("rol", userRole);

        RestClient.post(GET_PDV, params, responseHandler, true);
    }

    public static void getPromedios(String id, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("pdvid", id);

        RestClient.post(GET_PROMEDIOS, params, responseHandler, true);
    }

    public static void getData(AsyncHttpResponseHandler responseHandler) {
        // Posts with no form fields at all.
        RequestParams params = new RequestParams();

        RestClient.post(GET_DATA, params, responseHandler, true);
    }

    public static void login(String username, String passw, String deviceToken, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("usuario", username);
        params.put("passw", passw);
        params.put("device", deviceToken);

        // Credentials and the device token are sent as plain form fields. Retries are on, so one
        // login call can be sent up to four times.
        RestClient.post(LOGIN_URL, params, responseHandler, true);
    }

    /**
     * Returns true when the body parses as a JSON object without an ERROR key. An ERROR value is
     * shown after Html.fromHtml strips its markup. A body that is not a JSON object, or an ERROR
     * value that is not a string, ends in the catch and shows the generic server error.
     */
    private static boolean validateResponse(Context ctx, byte[] response) {
        try {

            String result = new String(response, StandardCharsets.UTF_8);

            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
            Map<String, Object> map = gson.fromJson(result, type);

            if (map.containsKey("ERROR")) {
                UiUtils.showErrorAlert(ctx, "Error", Html.fromHtml((String)map.get("ERROR")).toString());
                return false;
            }

            return true;
        } catch (Exception ex) {
            Log.e("Exception on validate", ex.toString());
            UiUtils.showErrorAlert(ctx, R.string.error_label, R.string.server_error_msg);
            return false;
        }
    }

    /**
     * Subclasses supply processResult and hideProgress; context is used only to show alerts.
     */
    public static abstract class ResponseHandler extends AsyncHttpResponseHandler {
        public Context context;

        protected ResponseHandler(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            Log.e("DEBUG - ResponseHandler", "StatusCode: (" + statusCode + ") - Success");

            // validateResponse has already shown its own alert, so this path only hides the
            // progress.
            if (!validateResponse(this.context, response)) {
                hideProgress();
                return;
            }

            try {
                // JSON Object
                String result = new String(response, StandardCharsets.UTF_8);
                Log.e("DEBUG -ResponseHandler", "Resultado: " + result);
            	JSONObject obj = new JSONObject(result);
            	JSONObject unescaped = JSONParser.escapedJSON(obj);

                // hideProgress runs after processResult returns. If processResult throws, the
                // catch shows the server-error alert and hides the progress instead.
                processResult(unescaped);
                hideProgress();

            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.label_ERROR, R.string.error_msg_server);
                hideProgress();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            // Only e.getMessage() is logged; the error response body is not used.
            Log.e("DEBUG - ResponseHandler", "StatusCode: (" + statusCode + ") - Failure response = " + e.getMessage());
            hideProgress();

            UiUtils.showErrorAlert(context, R.string.label_ERROR, R.string.error_msg_server);
        }

        /**
         * Receives the object after escapedJSON, and is called only for responses that passed
         * validateResponse.
         */
        public abstract void processResult(JSONObject result);
        public abstract void hideProgress();
    }
}
