// Stand-in for Google Maps (Play services renders the real map and cannot run here): keeps what the app gives it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
