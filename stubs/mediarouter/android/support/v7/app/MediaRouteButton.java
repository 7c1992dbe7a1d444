// Stand-in for the v7 mediarouter (android.support.v7.app.MediaRouteButton), which is not served:
// opens the route chooser, or the controller while a route is selected, as framework dialog fragments.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MediaRouteButton extends ImageButton
{
	private static final String CHOOSER_FRAGMENT_TAG = "MediaRouteChooserDialogFragment";
	private static final String CONTROLLER_FRAGMENT_TAG = "MediaRouteControllerDialogFragment";

	private MediaRouteSelector mSelector;
	private MediaRouteDialogFactory mDialogFactory = new MediaRouteDialogFactory();

	public MediaRouteButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setRouteSelector(MediaRouteSelector selector)
	{
		mSelector = selector;
	}

	public void setDialogFactory(MediaRouteDialogFactory factory)
	{
		mDialogFactory = factory;
	}

	/** Without a selector there is nothing to choose, and the click only goes to the listener. */
	@Override
	public boolean performClick()
	{
		boolean handled = super.performClick();
		if (mSelector == null)
		{
			return handled;
		}
		// The support button needs the support fragment manager of a FragmentActivity; this stub
		// takes a framework Activity's instead.
		FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
		if (MediaRouter.getInstance(getContext()).getSelectedRoute() == null)
		{
			// Unlike the support button, this doesn't first look up an open dialog by its tag.
			MediaRouteChooserDialogFragment chooser = mDialogFactory.onCreateChooserDialogFragment();
			chooser.setRouteSelector(mSelector);
			chooser.show(fragmentManager, CHOOSER_FRAGMENT_TAG);
		}
		else
		{
			mDialogFactory.onCreateControllerDialogFragment().show(fragmentManager, CONTROLLER_FRAGMENT_TAG);
		}
		return true;
	}
}
