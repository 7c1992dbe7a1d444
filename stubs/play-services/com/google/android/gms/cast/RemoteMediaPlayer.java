// Stand-in for Google Play services Cast (com.google.android.gms.cast.RemoteMediaPlayer): plays the
// stand-in device's media; each command changes its status, reported on the main thread.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaStatus mMediaStatus;
	private MediaInfo mMediaInfo;
	private OnStatusUpdatedListener mStatusListener;
	private OnMetadataUpdatedListener mMetadataListener;

	public String getNamespace()
	{
		return "urn:x-cast:com.google.cast.media";
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener)
	{
		mStatusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener)
	{
		mMetadataListener = listener;
	}

	/** Null until the receiver has reported a status. */
	public MediaStatus getMediaStatus()
	{
		return mMediaStatus;
	}

	/** Null until media has been loaded. */
	public MediaInfo getMediaInfo()
	{
		return mMediaInfo;
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay)
	{
		return report(client, mediaInfo, autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client)
	{
		return report(client, null, MediaStatus.PLAYER_STATE_PLAYING);
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client)
	{
		return report(client, null, MediaStatus.PLAYER_STATE_PAUSED);
	}

	public PendingResult<MediaChannelResult> stop(GoogleApiClient client)
	{
		return report(client, null, MediaStatus.PLAYER_STATE_IDLE);
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client)
	{
		return report(client, null,
				mMediaStatus == null ? MediaStatus.PLAYER_STATE_IDLE : mMediaStatus.getPlayerState());
	}

	/** The stand-in receiver reports its status directly, not in messages. */
	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message)
	{
	}

	/** Sets the new state (and media, when not null) and posts the updates to the listeners. */
	private PendingResult<MediaChannelResult> report(GoogleApiClient client, MediaInfo mediaInfo, int playerState)
	{
		Cast.checkConnected(client);
		final boolean mediaChanged = mediaInfo != null;
		if (mediaChanged)
		{
			mMediaInfo = mediaInfo;
		}
		// The state changes at once, before the result or listener arrives, whereas Play services
		// changes it only when the receiver's status message comes back.
		mMediaStatus = new MediaStatus(playerState);
		mHandler.post(() -> {
			if (mediaChanged && mMetadataListener != null)
			{
				mMetadataListener.onMetadataUpdated();
			}
			if (mStatusListener != null)
			{
				mStatusListener.onStatusUpdated();
			}
		});
		return new PendingResult<MediaChannelResult>(() -> new Status(Status.SUCCESS));
	}

	public interface OnStatusUpdatedListener
	{
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener
	{
		void onMetadataUpdated();
	}

	public interface MediaChannelResult extends Result
	{
	}
}
