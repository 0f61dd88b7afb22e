// Stand-in for Google Maps (com.google.android.gms.maps.model): what a new marker looks like.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
