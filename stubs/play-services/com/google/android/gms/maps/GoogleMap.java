// Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMap): keeps the markers
// and the camera, and calls the listeners as a map does.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	private static final int MARKER_TOUCH_RADIUS_DP = 24;
	private static final int MARKER_CAMERA_ANIMATION_MS = 300;

	private final View mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private Runnable mAnimation;
	private CancelableCallback mAnimationCallback;

	GoogleMap(View view)
	{
		mView = view;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mMarkerClickListener = listener;
	}

	/** The stand-in map shows no location layer. */
	public void setMyLocationEnabled(boolean enabled)
	{
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/** The markers on the map, oldest first (stand-in only, for tests). */
	public List<Marker> getMarkers()
	{
		return new ArrayList<>(mMarkers);
	}

	public void clear()
	{
		mMarkers.clear();
	}

	public CameraPosition getCameraPosition()
	{
		return mCamera;
	}

	public Projection getProjection()
	{
		return new Projection(mCamera, mView.getWidth(), mView.getHeight());
	}

	public void moveCamera(CameraUpdate update)
	{
		cancelAnimation();
		setCamera(update.apply(mCamera, mView.getWidth(), mView.getHeight()));
	}

	/** The camera reaches its target when the animation ends; a later move or animation cancels it. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback)
	{
		final CameraPosition target = update.apply(mCamera, mView.getWidth(), mView.getHeight());
		cancelAnimation();
		mAnimationCallback = callback;
		mAnimation = () -> {
			mAnimation = null;
			// The camera jumps straight to the target when the delay runs out; the library moves
			// it gradually, so getCameraPosition meanwhile differs.
			setCamera(target);
			if (callback != null)
			{
				callback.onFinish();
			}
		};
		// Nothing checks durationMs here; the library throws IllegalArgumentException unless it is
		// strictly positive.
		mHandler.postDelayed(mAnimation, durationMs);
	}

	private void cancelAnimation()
	{
		if (mAnimation != null)
		{
			mHandler.removeCallbacks(mAnimation);
			mAnimation = null;
			if (mAnimationCallback != null)
			{
				mAnimationCallback.onCancel();
			}
		}
	}

	private void setCamera(CameraPosition camera)
	{
		mCamera = camera;
		if (mCameraChangeListener != null)
		{
			mCameraChangeListener.onCameraChange(camera);
		}
	}

	/**
	 * A tap on a marker (the newest one within reach) goes to the click listener; unless it
	 * consumes it, the marker shows its info window and the camera centres on it.
	 */
	void onTap(float x, float y)
	{
		float radius = MARKER_TOUCH_RADIUS_DP * mView.getResources().getDisplayMetrics().density;
		Projection projection = getProjection();
		for (int i = mMarkers.size() - 1; i >= 0; i--)
		{
			Marker marker = mMarkers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			// A fixed circle around the marker's point counts as a hit; the library tests the
			// drawn icon.
			if (Math.hypot(p.x - x, p.y - y) <= radius)
			{
				if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker))
				{
					marker.showInfoWindow();
					animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom),
							MARKER_CAMERA_ANIMATION_MS, null);
				}
				return;
			}
		}
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback
	{
		void onFinish();

		void onCancel();
	}
}
