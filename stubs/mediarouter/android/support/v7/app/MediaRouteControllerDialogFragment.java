// Stand-in for the v7 mediarouter (android.support.v7.app.MediaRouteControllerDialogFragment), which
// is not served: shows the controller dialog of the selected route.
package android.support.v7.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

/**
 * Extends the framework DialogFragment, unlike the support class.
 */
public class MediaRouteControllerDialogFragment extends DialogFragment
{
	public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState)
	{
		return new MediaRouteControllerDialog(context);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return onCreateControllerDialog(getActivity(), savedInstanceState);
	}
}
