// Stand-in for Google Places' Place: no registry here serves the place picker. A place has a name.
package com.google.android.gms.location.places;

public interface Place {
    CharSequence getName();
}
