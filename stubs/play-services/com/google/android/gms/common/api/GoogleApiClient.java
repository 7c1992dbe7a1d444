// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): a
// connection to the stand-in Cast device, which always accepts it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> mConnectionCallbacks;
	private boolean mConnected;

	private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks)
	{
		mConnectionCallbacks = connectionCallbacks;
	}

	public void connect()
	{
		mHandler.post(() -> {
			mConnected = true;
			for (ConnectionCallbacks callbacks : mConnectionCallbacks)
			{
				callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		/**
		 * The connection never drops here, so this is never called, unlike Play services, which
		 * calls it when the service connection is lost.
		 */
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

		public Builder(Context context)
		{
		}

		public <O> Builder addApi(Api<O> api, O options)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mConnectionCallbacks.add(callbacks);
			return this;
		}

		/** The stand-in device never refuses a connection, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(mConnectionCallbacks);
		}
	}
}
