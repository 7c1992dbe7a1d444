// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	/**
	 * A fixed cap; in Google Maps the maximum zoom depends on the map type and place.
	 */
	private static final float MAX_ZOOM = 21;

	public static CameraUpdate zoomTo(final float zoom)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(CameraPosition camera, int width, int height)
			{
				return position(camera.target, zoom);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(CameraPosition camera, int width, int height)
			{
				return position(target, zoom);
			}
		};
	}

	/** Centres the bounds and zooms in as far as they fit in the view, less the padding on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingPx)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(CameraPosition camera, int width, int height)
			{
				if (width <= 2 * paddingPx || height <= 2 * paddingPx)
				{
					throw new IllegalStateException("Map view too small for the padding: " + width + "x" + height);
				}
				double west = Projection.x(bounds.southwest.longitude);
				double east = Projection.x(bounds.northeast.longitude);
				double north = Projection.y(bounds.northeast.latitude);
				double south = Projection.y(bounds.southwest.latitude);
				double scale = Math.min((width - 2 * paddingPx) / (east - west), (height - 2 * paddingPx) / (south - north));
				LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
				return position(centre, Math.log(scale / Projection.WORLD_SIZE_PX) / Math.log(2));
			}
		};
	}

	private static CameraPosition position(LatLng target, double zoom)
	{
		return new CameraPosition(target, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
	}
}
