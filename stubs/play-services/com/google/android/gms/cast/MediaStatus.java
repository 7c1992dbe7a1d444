// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaStatus): the player state
// the receiver reports.
package com.google.android.gms.cast;

public final class MediaStatus
{
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;

	private final int mPlayerState;

	MediaStatus(int playerState)
	{
		mPlayerState = playerState;
	}

	public int getPlayerState()
	{
		return mPlayerState;
	}
}
