/*
 * Gets one device location, with a two-second limit. getLocation stores the callback and checks
 * which of the GPS and network providers are enabled and whether fine-location permission is
 * granted. It then registers a listener on each enabled provider and starts a timer. If a listener
 * gets a fix first, it cancels the timer, reports that location and removes both listeners. If the
 * timer fires first, it removes both listeners and reports the newer last known location of the
 * enabled providers, or null. gotLocation is therefore called either from a listener or from the
 * timer's background thread.
 */
package com.jalvatra.movistarpdv.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
    /**
     * Delay in milliseconds before falling back to the last known locations.
     */
    private final int TIMER = 2000; // ms
    Timer timer1;
    LocationManager lm;
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Activity activity;

    public MyLocation(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when listeners were registered. With no provider enabled, it reports null
     * through the callback and returns false. With permission missing, it asks for permission and
     * returns false without calling back, so the caller has to call again after the grant.
     */
    public boolean getLocation(Context context, LocationResult result) {
        //I use LocationResult callback class to pass location value from
        // MyLocation to user code.
        locationResult = result;
        // The LocationManager is fetched once and reused by later calls.
        if (lm == null)
            lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

        // exceptions will be thrown if provider is not permitted.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) { }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) { }

        // don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled) {
            locationResult.gotLocation(null);
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The activity's permission result will arrive with request code 1001.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            return false;
        }

        // A minimum time and distance of zero ask for updates as soon as the provider has them.
        if (gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        // A lookup still pending is superseded, and its timer thread ends.
        if (timer1 != null)
            timer1.cancel();
        timer1 = new Timer();
        timer1.schedule(new GetLastLocation(), TIMER);
        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Stops the pending fallback task, reports this fix and removes both listeners, so
            // neither provider keeps sending updates.
            timer1.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // Ends the timer's thread once this task is done.
            timer1.cancel();
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            }

            Location net_loc = null, gps_loc = null;
            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // getTime is in epoch milliseconds: with GPS at 1000 and network at 1500 the
                // network fix is reported, and equal times also pick the network fix.
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            // Neither enabled provider has a last known location, so the caller gets null.
            locationResult.gotLocation(null);
        }
    }

    /**
     * Callers subclass this to receive the result; the argument is null when no location was
     * found.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
