// Stand-in for Google Play services Cast (com.google.android.gms.cast.Cast), served only as an AAR
// that talks to the Play services app: the stand-in device launches any receiver and accepts any message.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast
{
	public static final Api<CastOptions> API = new Api<>();

	public static final CastApi CastApi = new CastApi()
	{
		/** The stand-in receiver sends no messages of its own, so nothing is kept. */
		@Override
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
				MessageReceivedCallback callbacks)
		{
			checkConnected(client);
		}

		@Override
		public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message)
		{
			checkConnected(client);
			return new PendingResult<>(new Status(Status.SUCCESS));
		}

		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
				String applicationId, boolean relaunchIfRunning)
		{
			checkConnected(client);
			// The result carries only a status, with no session ID or application metadata as in
			// Play services.
			return new PendingResult<ApplicationConnectionResult>(() -> new Status(Status.SUCCESS));
		}

		/** The stand-in device plays at full volume. */
		@Override
		public double getVolume(GoogleApiClient client)
		{
			checkConnected(client);
			return 1.0;
		}
	};

	static void checkConnected(GoogleApiClient client)
	{
		if (!client.isConnected())
		{
			throw new IllegalStateException("Not connected to a Cast device");
		}
	}

	public interface CastApi
	{
		void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
				MessageReceivedCallback callbacks) throws IOException;

		PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
				String applicationId, boolean relaunchIfRunning);

		double getVolume(GoogleApiClient client);
	}

	public interface MessageReceivedCallback
	{
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult extends Result
	{
	}

	public abstract static class Listener
	{
		public void onApplicationStatusChanged()
		{
		}

		public void onVolumeChanged()
		{
		}

		public void onApplicationDisconnected(int statusCode)
		{
		}
	}

	public static final class CastOptions
	{
		/**
		 * Device and listener are dropped, so no Listener method is ever called, whereas Play
		 * services calls them on receiver status, volume or connection changes.
		 */
		public static Builder builder(CastDevice castDevice, Listener castListener)
		{
			return new Builder();
		}

		public static final class Builder
		{
			public CastOptions build()
			{
				return new CastOptions();
			}
		}
	}
}
