/*
 * Wraps one private SharedPreferences file holding the signed-in user's profile, catalog lists
 * stored as JSON text, a saved address, a one-shot barcode result and the last login day. Writers
 * open an editor, put values and call apply, so changes persist asynchronously. Readers return ""
 * for absent strings, except getKey, which returns null. The JSON getters parse stored text and
 * throw JSONException when nothing was saved, because the "" default is not valid JSON. isEmpty
 * and requiresLogin decide whether a session exists and whether it is still from today.
 */
package com.jalvatra.movistarpdv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {

  private SharedPreferences mPrefs;
  private static final String PREFERENCE_KEY = "com.jalvatra.movistarpdv.PREFERENCES_KEY";

  public static final String KEY_USER_ID = "USER_CODE";
  public static final String KEY_NOMBRE = "NOMBRE";
  public static final String KEY_APELLIDO1 = "APELLIDO1";
  public static final String KEY_APELLIDO2 = "APELLIDO2";
  public static final String KEY_EMAIL = "EMAIL";
  public static final String KEY_TELEFONO = "TELEFONO";
  public static final String KEY_ROL = "SELECTED_ROL";
  public static final String KEY_USERNAME = "USERNAME";
  public static final String KEY_DIRECCION = "DIRECCION";
  public static final String KEY_BARCODE = "BARCODE";
  public static final String KEY_LAST_LOGIN = "LAST_LOGIN";
  public static final String KEY_LISTAMDN = "LISTA_MDN";
  public static final String KEY_NEEDREFRESH = "REFRESH";

  public static final String KEY_SECTORES = "SECTORES";
  public static final String KEY_SEGMENTOS = "SEGMENTOS";
  public static final String KEY_OPERADORES = "OPERADORES";
  public static final String KEY_CANALES = "CANALES";
  public static final String KEY_DISTRIBUIDORES = "DISTRIBUIDORES";
  public static final String KEY_SUPERVISORES = "SUPERVISORES";
  public static final String KEY_GESTORES = "GESTORES";
  public static final String KEY_VISITAS = "VISITAS";

  public UserPreferences(Context context) {
    mPrefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
  }

  public void removeKey(String key) {
    SharedPreferences.Editor editor = mPrefs.edit();
    try {
      editor.remove(key);
    }catch (Exception ex) {
      ex.printStackTrace();
    }
    editor.apply();
  }

  public void clear() {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.clear();
    editor.apply();
  }

  /**
   * A session counts as present only when the user id key is stored, regardless of other keys.
   */
  public boolean isEmpty() {
    return !mPrefs.contains(KEY_USER_ID);
  }

  public void saveKey(String key, String value) {
    SharedPreferences.Editor editor = mPrefs.edit();
    try {
      editor.putString(key, value);
    }catch (Exception ex) {
      ex.printStackTrace();
    }
    editor.apply();
  }

  /**
   * Copies seven fields from the server user object. getString throws on a missing field, and the
   * catch still reaches apply. So if "EMAIL" is absent, ID, NOMBRE and both APELLIDO fields are
   * saved, while EMAIL, TELEFONO and ROL are not.
   */
  public void saveUser(JSONObject user) {
    SharedPreferences.Editor editor = mPrefs.edit();
    try {
      editor.putString(KEY_USER_ID, user.getString("ID"));
      editor.putString(KEY_NOMBRE, user.getString("NOMBRE"));
      editor.putString(KEY_APELLIDO1, user.getString("APELLIDO1"));
      editor.putString(KEY_APELLIDO2, user.getString("APELLIDO2"));
      editor.putString(KEY_EMAIL, user.getString("EMAIL"));
      editor.putString(KEY_TELEFONO, user.getString("TELEFONO"));
      editor.putString(KEY_ROL, user.getString("ROL"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    editor.apply();
  }

  /**
   * Stores each catalog as its JSON text so the getters can re-parse it. A missing key stops later
   * puts in the same way as saveUser. Supervisores and Gestores are read back through getKeyJA.
   */
  public void saveData(JSONObject data) {
    SharedPreferences.Editor editor = mPrefs.edit();
    try {
      editor.putString(KEY_SECTORES, data.get("Sectores").toString());
      editor.putString(KEY_SEGMENTOS, data.get("Segmentos").toString());
      editor.putString(KEY_OPERADORES, data.get("Operadores").toString());
      editor.putString(KEY_CANALES, data.get("Canales").toString());
      editor.putString(KEY_DISTRIBUIDORES, data.get("Distribuidores").toString());
      editor.putString(KEY_SUPERVISORES, data.get("Supervisores").toString());
      editor.putString(KEY_GESTORES, data.get("Gestores").toString());
      editor.putString(KEY_LISTAMDN, data.get("ListaMDN").toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    editor.apply();
  }

  public void saveDireccion(JSONObject direccion) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putString(KEY_DIRECCION, direccion.toString());
    editor.apply();
  }

  /**
   * Returns null both when no address is stored and when the stored text fails to parse.
   */
  public JSONObject getSavedDireccion() {
    String address = mPrefs.getString(KEY_DIRECCION, "");
    if(address.isEmpty())
      return null;
    try {
      return new JSONObject(address);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  public void removeDireccion() {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.remove(UserPreferences.KEY_DIRECCION);
    editor.apply();
  }

  /**
   * Records only the day of the year, with no year, for comparison in requiresLogin.
   */
  public void saveLastLogin() {
    Calendar calendar = Calendar.getInstance();
    int today = calendar.get(Calendar.DAY_OF_YEAR);
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putInt(KEY_LAST_LOGIN, today);
    editor.apply();
  }

  public void saveUsername(String username) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putString(KEY_USERNAME, username);
    editor.apply();
  }

  public void saveBarcodeResult (String code) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putString(KEY_BARCODE, code);
    editor.apply();
  }

  /**
   * True whenever the stored day differs from today's. With nothing stored, the default 0 never
   * matches, because DAY_OF_YEAR starts at 1.
   */
  public boolean requiresLogin() {
    Calendar calendar = Calendar.getInstance();
    int today = calendar.get(Calendar.DAY_OF_YEAR);
    int savedDate = mPrefs.getInt(KEY_LAST_LOGIN, 0);
    return savedDate != today;
  }

  public void removeBarcode() {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.remove(KEY_BARCODE);
    editor.apply();
  }

  /**
   * Reads and deletes in one call, so a second call returns "" until a new scan is saved.
   */
  public String getBarcodeResult () {
    String code = mPrefs.getString(KEY_BARCODE, "");
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.remove(KEY_BARCODE);
    editor.apply();
    return code;
  }

  public String getUsername () {
    return mPrefs.getString(KEY_USERNAME, "");
  }

  public String getUserId() {
    return mPrefs.getString(KEY_USER_ID, "");
  }

  public String getNombre() {
    return mPrefs.getString(KEY_NOMBRE, "");
  }

  /**
   * Joins with single spaces even when parts are empty, so a missing APELLIDO2 leaves a trailing
   * space.
   */
  public String getNombreCompleto() {
    return getNombre() + " " + getApellido1() + " " + getApellido2();
  }

  public String getApellido1() {
    return mPrefs.getString(KEY_APELLIDO1, "");
  }

  public String getApellido2() {
    return mPrefs.getString(KEY_APELLIDO2, "");
  }

  public String getEmail() {
    return mPrefs.getString(KEY_EMAIL, "");
  }

  public JSONArray getSectores() throws JSONException {
    return new JSONArray(mPrefs.getString(KEY_SECTORES, ""));
  }

  public JSONArray getSegmentos() throws JSONException {
    return new JSONArray(mPrefs.getString(KEY_SEGMENTOS, ""));
  }

  public JSONArray getOperadores() throws JSONException {
    return new JSONArray(mPrefs.getString(KEY_OPERADORES, ""));
  }

  public JSONArray getDistribuidores() throws JSONException {
    return new JSONArray(mPrefs.getString(KEY_DISTRIBUIDORES, ""));
  }

  public JSONArray getCanales() throws JSONException {
    return new JSONArray(mPrefs.getString(KEY_CANALES, ""));
  }

  public String getTelefono() {
    return mPrefs.getString(KEY_TELEFONO, "");
  }

  /**
   * Unlike the named getters, an absent key yields null here.
   */
  public String getKey(String key) {
    return mPrefs.getString(key, null);
  }

  public JSONObject getKeyJO(String key) throws JSONException {
    return new JSONObject (mPrefs.getString(key, ""));
  }

  public JSONArray getKeyJA(String key) throws JSONException {
    return new JSONArray (mPrefs.getString(key, ""));
  }

  /**
   * Avoids repeating the manufacturer when the model already starts with it, and the check is
   * case-sensitive. Manufacturer "abc" with model "X1" gives "Abc X1", which URL-encodes to
   * "Abc+X1".
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      return urlEncode(capitalize(model));
    } else {
      return urlEncode(capitalize(manufacturer) + " " + model);
    }
  }

  /**
   * Returns "" if encoding fails, so callers never receive null.
   */
  private static String urlEncode(String url) {
    try {
      url = URLEncoder.encode(url, "utf-8");
    }  catch(Exception ex) {
      return  "";
    }
    return url;
  }

  /**
   * Uppercases only the first character; null or empty input gives "".
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }
}
