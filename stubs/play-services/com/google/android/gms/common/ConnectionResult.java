// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult), which is
// served only as an AAR that talks to the Play services app on a device. The outcome of a connection.
package com.google.android.gms.common;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;
}
