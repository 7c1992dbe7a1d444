// Stand-in for the v7 mediarouter (android.support.v7.app.MediaRouteChooserDialogFragment), which is
// not served: lists the routes that match the selector; picking one selects it.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteChooserDialogFragment extends DialogFragment
{
	private static final String ARG_SELECTOR = "selector";

	public void setRouteSelector(MediaRouteSelector selector)
	{
		// Unlike the support fragment, this drops any other arguments and stores the selector
		// serialized rather than as its bundle.
		Bundle args = new Bundle();
		args.putSerializable(ARG_SELECTOR, selector);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final MediaRouter router = MediaRouter.getInstance(getActivity());
		MediaRouteSelector selector = (MediaRouteSelector) getArguments().getSerializable(ARG_SELECTOR);
		final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (MediaRouter.RouteInfo route : router.getRoutes())
		{
			if (route.matchesSelector(selector))
			{
				routes.add(route);
				names.add(route.getName());
			}
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle("Cast to")
				.setItems(names.toArray(new String[0]), (dialog, which) -> router.selectRoute(routes.get(which)))
				.create();
	}
}
