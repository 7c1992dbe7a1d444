/*
 * Answers location requests with the most accurate last known fix of the enabled providers, plus a
 * geocoded postal code, and always calls the listener on the main thread. Requests made through
 * getLocation before start() wait in mPendingListeners and are answered in order when start()
 * runs. After that each request is answered at once, and after stop() requests wait again. While
 * started, mUpdateListener keeps every enabled provider producing fixes so the last known
 * locations stay recent. The class itself only ever reads getLastKnownLocation, and mStarted and
 * the queue are guarded by the instance lock.
 */
package es.elralor.android.clicblue.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the device location through Android's location service. While started it keeps the
 * location updated; requests made before start() are answered when it starts. Listeners are
 * always called, on the main thread, even when no location is known.
 */
public class LocationManager
{
	private static final String TAG = LocationManager.class.getSimpleName();
	
	/**
	 * One minute between update requests to each provider; the minimum distance passed with it is
	 * 0, so only time limits them.
	 */
	private static final long UPDATE_INTERVAL_MS = 60 * 1000;
	private static final float METERS_PER_KM = 1000f;
	
	public interface LocationListener
	{
		void onLocationAvailable(LocationData loc, LocationManager locMan);
		
		void onLocationUnavailable(LocationManager locMan);
	}
	
	public static class LocationData
	{
		/**
		 * Boxed so unknown values stay null: radiusKm when the fix has no accuracy, postalCode
		 * when geocoding finds nothing or fails.
		 */
		public String postalCode;
		public Double latitude;
		public Double longitude;
		/** Accuracy radius of the location, in km rounded up */
		public Integer radiusKm;
		
		@Override
		public String toString()
		{
			return "LocationData[lat " + latitude + ", lon " + longitude + ", zip " + postalCode + ", radius " + radiusKm + " km]";
		}
	}
	
	private final Context mContext;
	private final android.location.LocationManager mSystemManager;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<LocationListener> mPendingListeners = new ArrayList<LocationListener>();
	private boolean mStarted = false;
	
	/**
	 * Only keeps the providers updating while started, so the last known location stays fresh.
	 */
	private final android.location.LocationListener mUpdateListener = new android.location.LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			Log.d(TAG, "Location updated: " + location);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
		
		@Override
		public void onProviderEnabled(String provider)
		{
		}
		
		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};
	
	public LocationManager(Context ctx)
	{
		mContext = ctx.getApplicationContext();
		mSystemManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Starts location updates and answers the requests made so far.
	 */
	public LocationManager start()
	{
		final List<LocationListener> pending;
		synchronized (this)
		{
			mStarted = true;
			// The queue is copied and cleared inside the lock but answered outside it, so
			// readLocation's provider and geocoder calls never hold the lock; a getLocation racing
			// with this sees mStarted true and answers itself instead of queueing a request nobody
			// would drain.
			pending = new ArrayList<LocationListener>(mPendingListeners);
			mPendingListeners.clear();
		}
		try
		{
			// Only providers enabled at this moment are registered; without location permission
			// the SecurityException is logged and the pending requests are still answered below.
			for (String provider : mSystemManager.getProviders(true))
			{
				mSystemManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, mUpdateListener, Looper.getMainLooper());
			}
		}
		catch (SecurityException e)
		{
			Log.w(TAG, "No permission for location updates", e);
		}
		for (LocationListener listener : pending)
		{
			answer(listener);
		}
		return this;
	}
	
	public void stop()
	{
		synchronized (this)
		{
			mStarted = false;
		}
		// Unregistering happens outside the lock; after stop, new getLocation calls queue until
		// the next start.
		mSystemManager.removeUpdates(mUpdateListener);
	}
	
	public void getLocation(LocationListener listener)
	{
		synchronized (this)
		{
			if (!mStarted)
			{
				mPendingListeners.add(listener);
				return;
			}
		}
		answer(listener);
	}
	
	private void answer(final LocationListener listener)
	{
		// The location is read on the calling thread, which may be any thread; only the callback
		// is posted, so each request gets exactly one callback on the main looper.
		final LocationData data = readLocation();
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (data != null)
				{
					listener.onLocationAvailable(data, LocationManager.this);
				}
				else
				{
					listener.onLocationUnavailable(LocationManager.this);
				}
			}
		});
	}
	
	/**
	 * The most accurate last known location of the enabled providers, or null.
	 */
	private LocationData readLocation()
	{
		Location best = null;
		try
		{
			for (String provider : mSystemManager.getProviders(true))
			{
				Location loc = mSystemManager.getLastKnownLocation(provider);
				// A smaller getAccuracy is a tighter radius in meters, so it wins; the strict
				// comparison keeps the earlier provider on a tie.
				if ((loc != null) && ((best == null) || (loc.getAccuracy() < best.getAccuracy())))
				{
					best = loc;
				}
			}
		}
		catch (SecurityException e)
		{
			Log.w(TAG, "No permission to read the location", e);
		}
		
		LocationData res = null;
		if (best != null)
		{
			res = new LocationData();
			res.latitude = best.getLatitude();
			res.longitude = best.getLongitude();
			if (best.hasAccuracy())
			{
				// Meters to whole km, always rounded up: 1200 m gives ceil(1.2) = 2, and 30 m
				// gives 1.
				res.radiusKm = (int) Math.ceil(best.getAccuracy() / METERS_PER_KM);
			}
			res.postalCode = readPostalCode(best);
		}
		return res;
	}
	
	private String readPostalCode(Location loc)
	{
		String res = null;
		if (Geocoder.isPresent())
		{
			try
			{
				// Asks for at most one address; no Geocoder backend, a network IOException or an
				// empty result all leave the postal code null.
				List<Address> addresses = new Geocoder(mContext).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if ((addresses != null) && !addresses.isEmpty())
				{
					res = addresses.get(0).getPostalCode();
				}
			}
			catch (IOException e)
			{
				Log.w(TAG, "Couldn't read the postal code", e);
			}
		}
		return res;
	}
}
