// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaInfo): a media item as
// sent to the receiver.
package com.google.android.gms.cast;

public final class MediaInfo
{
	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;

	private final String mContentId;
	private String mContentType;
	private int mStreamType;
	private MediaMetadata mMetadata;

	private MediaInfo(String contentId)
	{
		mContentId = contentId;
	}

	public String getContentId()
	{
		return mContentId;
	}

	public String getContentType()
	{
		return mContentType;
	}

	public int getStreamType()
	{
		return mStreamType;
	}

	public MediaMetadata getMetadata()
	{
		return mMetadata;
	}

	public static final class Builder
	{
		private final MediaInfo mMediaInfo;

		public Builder(String contentId)
		{
			mMediaInfo = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType)
		{
			mMediaInfo.mContentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType)
		{
			mMediaInfo.mStreamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata)
		{
			mMediaInfo.mMetadata = metadata;
			return this;
		}

		/**
		 * Unlike Play services, this build accepts an empty content type and an unset stream type
		 * without throwing.
		 */
		public MediaInfo build()
		{
			return mMediaInfo;
		}
	}
}
