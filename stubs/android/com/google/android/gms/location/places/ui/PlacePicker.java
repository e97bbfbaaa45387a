// Stand-in for Google Places' PlacePicker (see Place): reads the picked place from the result
// intent, where the picker puts its name under EXTRA_PLACE.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;

public class PlacePicker {
    public static final String EXTRA_PLACE = "selected_place";

    public static Place getPlace(Context context, Intent intent) {
        final String name = intent.getStringExtra(EXTRA_PLACE);
        return () -> name;
    }
}
