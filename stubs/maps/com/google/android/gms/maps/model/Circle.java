// Stand-in for Google Maps (Play services renders the real map and cannot run here): keeps what the app gives it.
package com.google.android.gms.maps.model;

public final class Circle {
	private final LatLng center;
	private final double radius;
	private final int strokeColor;
	private boolean visible = true;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public boolean isVisible() {
		return visible;
	}

	public void remove() {
		visible = false;
	}
}
