// Stand-in for the v7 mediarouter (android.support.v7.app.MediaRouteDialogFactory), which is not
// served: makes the dialogs a MediaRouteButton opens.
package android.support.v7.app;

public class MediaRouteDialogFactory
{
	public MediaRouteChooserDialogFragment onCreateChooserDialogFragment()
	{
		return new MediaRouteChooserDialogFragment();
	}

	public MediaRouteControllerDialogFragment onCreateControllerDialogFragment()
	{
		return new MediaRouteControllerDialogFragment();
	}
}
