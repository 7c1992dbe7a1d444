// Stand-in for Google Play services Cast (com.google.android.gms.cast.CastDevice): a Cast device,
// carried in a media route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice
{
	private static final String EXTRA_FRIENDLY_NAME = "castDeviceFriendlyName";

	private final String mFriendlyName;

	public CastDevice(String friendlyName)
	{
		mFriendlyName = friendlyName;
	}

	public String getFriendlyName()
	{
		return mFriendlyName;
	}

	/**
	 * Only the friendly name travels; Play services bundles the whole device.
	 */
	public void putInBundle(Bundle bundle)
	{
		bundle.putString(EXTRA_FRIENDLY_NAME, mFriendlyName);
	}

	/** Returns null when the bundle carries no device. */
	public static CastDevice getFromBundle(Bundle bundle)
	{
		String friendlyName = bundle.getString(EXTRA_FRIENDLY_NAME);
		return friendlyName == null ? null : new CastDevice(friendlyName);
	}
}
