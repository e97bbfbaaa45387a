// Stand-in for Google Maps' UiSettings (see GoogleMap): keeps the gesture setting.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomGesturesEnabled = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
