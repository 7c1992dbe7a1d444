// Stand-in for the v7 mediarouter (android.support.v7.app.MediaRouteControllerDialog), which is not
// served: shows the media control view with a button that unselects the route.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;

public class MediaRouteControllerDialog extends AlertDialog
{
	public MediaRouteControllerDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setView(onCreateMediaControlView(savedInstanceState));
		// The support dialog also has volume and playback controls; this stub adds only this
		// button.
		setButton(BUTTON_NEGATIVE, "Disconnect", (dialog, which) -> MediaRouter.getInstance(getContext()).unselect());
		super.onCreate(savedInstanceState);
	}

	/** The view of media controls shown above the disconnect button; none by default. */
	public View onCreateMediaControlView(Bundle savedInstanceState)
	{
		return null;
	}
}
