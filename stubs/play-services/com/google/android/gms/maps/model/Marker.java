// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker): a marker on the
// map, which may show its info window.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng mPosition;
	private final String mTitle;
	private boolean mInfoWindowShown;

	public Marker(MarkerOptions options)
	{
		mPosition = options.getPosition();
		mTitle = options.getTitle();
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void showInfoWindow()
	{
		// Other markers keep their windows shown here; the library shows only one info window at a
		// time.
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown()
	{
		return mInfoWindowShown;
	}

	@Override
	public String toString()
	{
		return "Marker{" + mTitle + " at " + mPosition + "}";
	}
}
