// Stand-in for Google Maps' MarkerOptions (see GoogleMap).
package com.google.android.gms.maps.model;

public class MarkerOptions {
    /**
     * Position and alpha are stored, but no Marker here reads them, unlike Google Maps.
     */
    LatLng position;
    String title;
    BitmapDescriptor icon;
    float alpha = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }
}
