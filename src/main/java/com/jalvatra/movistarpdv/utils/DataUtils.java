/*
 * Helpers over the app's package info and its private files directory. getLocalData reads a named
 * file back as a JSONObject, and refreshDataIfNeeded fetches JSON from a URL through JSONParser
 * and overwrites that same file. While the file is younger than the given timeout,
 * refreshDataIfNeeded skips the fetch and returns null, so the caller then falls back to
 * getLocalData. deleteData removes a file, so the next refresh fetches whatever its timeout. The
 * version helpers wrap PackageManager lookups of the app's own package.
 */
package com.jalvatra.movistarpdv.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class DataUtils {

    public static String getAppVersionsName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown unchecked, so callers get a version or an
            // exception, never null.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static int getAppVersionsCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void deleteData(Context context, String file) {
        File files = context.getFilesDir();
        File theFile = new File(files, file);
        if (theFile.exists()) {
            theFile.delete();
        }
    }

    public static JSONObject getLocalData(Context context, String file) {
        try {
            File files = context.getFilesDir();
            if (new File(files, file).exists()) {
                FileInputStream fis = context.openFileInput(file);
                // available() is used as the file size and the whole file is read in one call; a
                // missing file, a read failure or invalid JSON all end in a null return.
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();
                String data = new String(buffer, "UTF-8");
                return new JSONObject(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static JSONObject refreshDataIfNeeded(Context context, String url, String fileName, int timeout) {
        // If the fileName is young don't even check with the server if it has to be updated
        if (timeout > 0) {
            try {
                File files = context.getFilesDir();
                File theFile = new File(files, fileName);
                if (theFile.exists()) {
                    // The file exists so check if it is too young to be updated
                    Calendar calendar = Calendar.getInstance();
                    // Get File last modification date
                    calendar.setTime(new Date(theFile.lastModified()));
                    // Both times are cut to whole seconds, so timeout is in seconds: a file
                    // written 90 s ago with timeout 300 gives 90 < 300 and returns null without
                    // any network call.
                    long lastUpdateTime = calendar.getTimeInMillis() / 1000;

                    calendar.setTime(new Date());
                    long actualDate = calendar.getTimeInMillis() / 1000;

                    if (actualDate - lastUpdateTime < timeout) {
                        return null;
                    }
                }
            } catch (Exception ex) {
                // If the age check itself fails, the method goes on to the network fetch.
                ex.printStackTrace();
            }
        }


        JSONParser jParser = new JSONParser();

        JSONObject data = jParser.getJSONFromUrl(url);

        // The file is rewritten only when the fetch returned data, so a failed request keeps the
        // last saved copy; a write failure is logged and the fetched data is still returned.
        if (data != null) {
            try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fos.write(data.toString().getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return data;

    }
}
