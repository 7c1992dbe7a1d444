// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaMetadata): the
// descriptive values of a media item.
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadata
{
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final String KEY_TITLE = "title";

	private final int mMediaType;
	private final Map<String, String> mValues = new HashMap<>();

	public MediaMetadata(int mediaType)
	{
		mMediaType = mediaType;
	}

	/**
	 * Any key is accepted; Play services rejects keys not of string type.
	 */
	public void putString(String key, String value)
	{
		mValues.put(key, value);
	}

	public String getString(String key)
	{
		return mValues.get(key);
	}

	@Override
	public String toString()
	{
		return "MediaMetadata{type=" + mMediaType + ", " + mValues + "}";
	}
}
