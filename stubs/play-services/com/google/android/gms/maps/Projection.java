// Stand-in for Google Play services Maps (com.google.android.gms.maps.Projection): Web Mercator
// between the map's view pixels and points, from the camera and the view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
	/** Width in pixels of the whole world at zoom 0. */
	static final int WORLD_SIZE_PX = 256;

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height)
	{
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng point)
	{
		double scale = scale(mCamera.zoom);
		return new Point((int) Math.round((x(point.longitude) - x(mCamera.target.longitude)) * scale + mWidth / 2.0),
				(int) Math.round((y(point.latitude) - y(mCamera.target.latitude)) * scale + mHeight / 2.0));
	}

	public LatLng fromScreenLocation(Point point)
	{
		double scale = scale(mCamera.zoom);
		return new LatLng(latitude(y(mCamera.target.latitude) + (point.y - mHeight / 2.0) / scale),
				longitude(x(mCamera.target.longitude) + (point.x - mWidth / 2.0) / scale));
	}

	public VisibleRegion getVisibleRegion()
	{
		return new VisibleRegion(fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, mHeight)),
				fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(mWidth, 0)));
	}

	static double scale(float zoom)
	{
		// Counts 256 pixels at zoom 0 whatever the screen density; the library's world is about
		// 256 dp wide there, so screen positions differ on dense screens.
		return WORLD_SIZE_PX * Math.pow(2, zoom);
	}

	/** The world spans 0 to 1 on both axes, west to east and north to south. */
	static double x(double longitude)
	{
		return (longitude + 180) / 360;
	}

	static double y(double latitude)
	{
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitude(double x)
	{
		return x * 360 - 180;
	}

	static double latitude(double y)
	{
		return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
	}
}
