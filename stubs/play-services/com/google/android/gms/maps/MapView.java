// Stand-in for Google Play services Maps (com.google.android.gms.maps.MapView): a view holding the
// stand-in map; a tap goes to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The library's MapView is a FrameLayout.
 */
public class MapView extends View
{
	private GoogleMap mMap;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		mMap = new GoogleMap(this);
	}

	/** Null before onCreate. */
	public GoogleMap getMap()
	{
		return mMap;
	}

	// The stand-in map draws nothing and holds no resources, so these have nothing to do.
	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}

	public void onLowMemory()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any finger lift, even after a drag, counts as a tap; nothing pans or zooms.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && mMap != null)
		{
			mMap.onTap(event.getX(), event.getY());
		}
		return true;
	}
}
