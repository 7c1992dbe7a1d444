// Stand-in for the v7 mediarouter (android.support.v7.media.MediaRouter), which is not served: its
// only route is the stand-in Cast device, found when discovery is asked for with a Cast category.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class MediaRouter
{
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

	private static MediaRouter sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
	private final RouteInfo mCastRoute;
	private final List<RouteInfo> mRoutes = new ArrayList<>();
	private RouteInfo mSelectedRoute;

	private MediaRouter(Context context)
	{
		mContext = context;
		Bundle extras = new Bundle();
		CastDevice device = new CastDevice("Stand-in Cast device");
		device.putInBundle(extras);
		mCastRoute = new RouteInfo(device.getFriendlyName(), extras);
	}

	/** One router per application. */
	public static MediaRouter getInstance(Context context)
	{
		Context application = context.getApplicationContext();
		// Unlike the support router, this may be called from any thread.
		if (sInstance == null || sInstance.mContext != application)
		{
			sInstance = new MediaRouter(application);
		}
		return sInstance;
	}

	/** Adding a callback again replaces its selector. Discovery reports a new route later, on the main thread. */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags)
	{
		mCallbacks.put(callback, selector);
		if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0 && mRoutes.isEmpty() && mCastRoute.matchesSelector(selector))
		{
			mRoutes.add(mCastRoute);
			mHandler.post(() -> dispatch(mCastRoute, cb -> cb.onRouteAdded(this, mCastRoute)));
		}
	}

	public void removeCallback(Callback callback)
	{
		mCallbacks.remove(callback);
	}

	public List<RouteInfo> getRoutes()
	{
		// The support router's list always holds its default route; here the list stays empty
		// until discovery adds the Cast route.
		return new ArrayList<>(mRoutes);
	}

	/** Null while no route is selected. */
	public RouteInfo getSelectedRoute()
	{
		// The support router always has a selected route, its default one, where this stub gives
		// null.
		return mSelectedRoute;
	}

	public void selectRoute(final RouteInfo route)
	{
		if (route != mSelectedRoute)
		{
			unselect();
			mSelectedRoute = route;
			dispatch(route, cb -> cb.onRouteSelected(this, route));
		}
	}

	public void unselect()
	{
		final RouteInfo route = mSelectedRoute;
		if (route != null)
		{
			mSelectedRoute = null;
			dispatch(route, cb -> cb.onRouteUnselected(this, route));
		}
	}

	/** Tells the callbacks whose selector the route matches. */
	private void dispatch(RouteInfo route, Consumer<Callback> event)
	{
		for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<>(mCallbacks.entrySet()))
		{
			if (route.matchesSelector(entry.getValue()))
			{
				event.accept(entry.getKey());
			}
		}
	}

	public abstract static class Callback
	{
		public void onRouteAdded(MediaRouter router, RouteInfo route)
		{
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route)
		{
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route)
		{
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route)
		{
		}
	}

	/** A Cast device route: it takes any Cast receiver application's category. */
	public static final class RouteInfo
	{
		private final String mName;
		private final Bundle mExtras;

		RouteInfo(String name, Bundle extras)
		{
			mName = name;
			mExtras = extras;
		}

		public String getName()
		{
			return mName;
		}

		public Bundle getExtras()
		{
			return mExtras;
		}

		public boolean matchesSelector(MediaRouteSelector selector)
		{
			for (String category : selector.mControlCategories)
			{
				if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST))
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public String toString()
		{
			return "RouteInfo{" + mName + "}";
		}
	}
}
