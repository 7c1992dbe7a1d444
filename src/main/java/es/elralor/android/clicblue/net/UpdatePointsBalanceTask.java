package es.elralor.android.clicblue.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.dbjo.UserPointsDbjo;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.UserPointsParser;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Task to retrieve the current user point balance and update the user session data.
 * This class does no caching: it always retrieves the balance from the server
 * and displays it in the registered text views.
 */
public class UpdatePointsBalanceTask extends HttpItemDownloadTask<UserPointsDbjo>
{
    private static final String TAG = UpdatePointsBalanceTask.class.getSimpleName();
    
    /**
     * Used as a weak set: values are always null, and a view that is collected drops out without
     * being unregistered.
     */
    private final WeakHashMap<TextView, Void> mTextViewMap = new WeakHashMap<TextView, Void>();
    /**
     * Held weakly so the task never keeps the application alive; received items are ignored once
     * it is gone.
     */
    private final WeakReference<ClicBlueApp> mWeakApp;
    
    /**
     * Creates a new {@link UpdatePointsBalanceTask}
     */
    public UpdatePointsBalanceTask(Context ctx)
    {
    	super(ServerApi.buildGetUserPointsUrl(ctx), new UserPointsParser());
    	mWeakApp = new WeakReference<ClicBlueApp>(ClicBlueApp.fromContext(ctx));
    	// The listener is set here so callers neither supply nor replace it.
    	super.setListener(new UpdatePointsListener());
    }
    
    /**
     * Registers a new text view
     */
    public UpdatePointsBalanceTask registerTextView(TextView txtView)
    {
    	mTextViewMap.put(txtView, null);
    	
    	return this;
    }
    
    /**
     * Unregisters a text view
     */
    public UpdatePointsBalanceTask unregisterTextView(TextView txtView)
    {
    	// Removing a view that was never registered has no effect.
    	mTextViewMap.remove(txtView);
    	
    	return this;
    }
    
    /**
     * Implementation of the listener interface (private) in order to keep the API clean
     */
    private class UpdatePointsListener implements IItemRxListener<UserPointsDbjo>
    {
    	@Override
    	public void onItemReceived(UserPointsDbjo obj)
    	{
    		ClicBlueApp app = mWeakApp.get();
    		if(app != null)
    		{
    			Log.d(TAG, "User balance received: " + obj + ", setting in session");
    			// Updating session
    			app.getSessionData().setUserBalance(obj.getPoints());
    			// The session balance is already updated at this point, even when no views are
    			// registered.
    			Set<TextView> keys = mTextViewMap.keySet();
				Log.d(TAG, "Setting user balance to " + keys.size() + " registered views");
    			for(TextView txtView: keys)
    			{
    				// registerTextView(null) stores a null key, which this check skips.
    				if(txtView != null)
    				{
						// Displaying balance in registered views
						txtView.setText(txtView.getContext().getString(R.string.topbar_clics_template, obj.getPoints()));
    				}
    			}
    		}
    		else
    		{
    			Log.e(TAG, "Application object already released. Noop");
    		}
    	}
    	
    	@Override
    	public void onFinishReceivingItems(boolean success, int itemCount, AsyncTask<?, ?, ?> task)
    	{
    		// An empty result is only logged: the session and views keep their previous balance.
    		if(itemCount > 0)
    		{
    			Log.d(TAG, "User balance update task finished. Number of items processed: " + itemCount + ", success?: " + success);
    		}
    		else
    		{
    			Log.w(TAG, "User balance update task finished with no items procesed: " + itemCount);
    		}
    	}
    }
}
