// Stand-in for Google Maps (Play services renders the real map and cannot run here): nothing is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
