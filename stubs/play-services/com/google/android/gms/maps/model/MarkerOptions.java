// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.MarkerOptions).
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	private LatLng mPosition;
	private String mTitle;

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		mTitle = title;
		return this;
	}

	/** The stand-in map draws no markers, so the icon is not kept. */
	public MarkerOptions icon(BitmapDescriptor icon)
	{
		return this;
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public String getTitle()
	{
		return mTitle;
	}
}
