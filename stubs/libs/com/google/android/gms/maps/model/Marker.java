// Stand-in for Google Maps (com.google.android.gms.maps.model): a marker kept in memory by GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final boolean draggable;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
