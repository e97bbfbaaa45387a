// Stand-in for Google Maps' UiSettings (see GoogleMap): nothing is drawn or touched, so the gesture
// settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
