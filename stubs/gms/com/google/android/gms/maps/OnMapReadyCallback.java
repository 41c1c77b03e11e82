// Stand-in for Google Maps for Android (not served for android.support): the callback of getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
