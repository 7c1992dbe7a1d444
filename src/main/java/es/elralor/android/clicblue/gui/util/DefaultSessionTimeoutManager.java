/*
 * Reacts to a server session timeout by showing a message dialog, with title and text from string
 * resources, on the activity given at construction; web links in the text are made clickable.
 */
package es.elralor.android.clicblue.gui.util;

import android.app.Activity;
import android.text.util.Linkify;
import android.util.Log;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.gui.dialog.MessageDialog;
import es.elralor.android.clicblue.net.IOnSessionTimeoutManager;

import java.lang.ref.WeakReference;

/** Default implementation for the server session timeout manager 
 */
public class DefaultSessionTimeoutManager implements IOnSessionTimeoutManager {

	private static final String TAG = DefaultSessionTimeoutManager.class.getSimpleName(); 
	
	/**
	 * Weak reference, so holding this manager does not keep the activity from being garbage
	 * collected.
	 */
	private final WeakReference<Activity> mParentAct;
	
	public DefaultSessionTimeoutManager(Activity act) {
		mParentAct = new WeakReference<Activity>(act);
	}

	@Override
	public void onSessionTimeout() {
		Activity a = mParentAct.get();
		// Null once the activity has been collected; then no dialog is shown and only a warning is
		// logged.
		if (a != null) {
			Log.d(TAG, "Showing session timeout dialog");
			MessageDialog dialog = MessageDialog.newInstance(
					a.getString(R.string.err_sesstimeout_title),
					a.getString(R.string.err_sesstimeout_text),
					Linkify.WEB_URLS);
			dialog.show(a.getFragmentManager(), null);
		}
		else {
			Log.w(TAG, "Associated activity was released, cannot show session timeout");
		}
		
	}

}
