// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): the
// stand-ins in stubs/ play the Play services app, so it reports itself available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
