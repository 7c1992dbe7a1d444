/*
 * Runs work on its own looper thread: start() launches it, blocks until the looper exists, builds
 * mHandler on it and wakes threads waiting on mHandlerLock.
 */
package es.elralor.android.clicblue.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own Looper whose Handler (mHandler) runs the manager's work. The Handler is
 * ready when start() returns; anyone waiting on mHandlerLock is then notified.
 */
public class ManagerThread extends HandlerThread
{
	protected final String TAG;
	protected volatile Handler mHandler = null;
	protected final Object mHandlerLock = new Object();
	
	/**
	 * @param osPriority an android.os.Process thread priority
	 */
	public ManagerThread(String name, int osPriority)
	{
		super(name, osPriority);
		TAG = name;
	}
	
	@Override
	public synchronized void start()
	{
		super.start();
		// getLooper() waits until the looper is prepared
		mHandler = new Handler(getLooper());
		synchronized (mHandlerLock)
		{
			// mHandler is set before this notify, so a waiter that checks it under mHandlerLock
			// and then waits cannot miss the wake-up.
			mHandlerLock.notifyAll();
		}
	}
}
