// Stand-in for Google Play services Cast (com.google.android.gms.cast.CastMediaControlIntent): the
// media route categories of Cast receiver applications.
package com.google.android.gms.cast;

public final class CastMediaControlIntent
{
	public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	public static String categoryForCast(String applicationId)
	{
		return CATEGORY_CAST + "/" + applicationId;
	}
}
