// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor): a
// marker image; the stand-in map draws no markers, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
}
