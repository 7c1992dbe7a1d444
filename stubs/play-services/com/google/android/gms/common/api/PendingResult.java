// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult): hands the
// answer of a call to its callback on the main thread, as the Play services app does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	/**
	 * Each call posts again; Play services allows one callback only.
	 */
	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		mHandler.post(() -> callback.onResult(mResult));
	}
}
