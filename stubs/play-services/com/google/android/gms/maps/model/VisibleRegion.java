// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.VisibleRegion): the
// corners of the map's view, "near" being its bottom edge.
package com.google.android.gms.maps.model;

public final class VisibleRegion
{
	public final LatLng nearLeft;
	public final LatLng nearRight;
	public final LatLng farLeft;
	public final LatLng farRight;

	/**
	 * Has no latLngBounds, unlike the library's VisibleRegion, whose constructor also takes one.
	 */
	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight)
	{
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farLeft = farLeft;
		this.farRight = farRight;
	}

	@Override
	public String toString()
	{
		return "VisibleRegion{nearLeft=" + nearLeft + ", nearRight=" + nearRight + ", farLeft=" + farLeft
				+ ", farRight=" + farRight + "}";
	}
}
