// Stand-in for Google Maps (com.google.android.gms.maps.model): a marker icon; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {}
}
