// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate): a camera move,
// worked out against the camera and the view's size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate
{
	abstract CameraPosition apply(CameraPosition camera, int width, int height);
}
