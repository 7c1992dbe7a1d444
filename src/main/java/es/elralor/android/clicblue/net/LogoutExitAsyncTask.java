/*
 * Posts the same logout request as the plain logout task but, on a 200 response, shows a
 * confirmation and ends the app's own process instead of returning to login. Any other result is
 * only logged and the app keeps running.
 */
package es.elralor.android.clicblue.net;

import android.content.Context;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.net.api.ServerApi;

import java.net.HttpURLConnection;

/**
 * Async task to access the logout web service
 */
public class LogoutExitAsyncTask extends HttpPostAsyncTask<Void>
{
    /**
     * Logs under the plain logout task's tag, so entries from both tasks appear under one name.
     */
    private static final String TAG = LogoutAsyncTask.class.getSimpleName();

    private Context mContext = null;

    /**
     * Default class constructor
     */
    public LogoutExitAsyncTask(Context context)
    {
        super(context, ServerApi.buildLogoutUrl(context), null );

        mContext = context;
    }
    
    @Override
    protected String getPostBody(Context context)
    {
        return ServerApi.buildLogoutPostBody(context);
    }

    @Override
    public void onElementParsed(Void element)
    {
    	// No return data in logout
    }

    @Override
    protected void onPostExecute(Integer res)
    {
        if(res == null || res.intValue() != HttpURLConnection.HTTP_OK)
        {
            Log.w(TAG, "Logout failed. Response code: " + res);
        }
        else
        {
            Log.d(TAG, "Logout succeeded");
            
            if(mContext != null)
            {
		        Toast.makeText(mContext, R.string.logout_success, Toast.LENGTH_SHORT ).show();
		        
		        // Leaving the App after logout
		        Log.d(TAG, "Logout at exit");
		        System.runFinalization ();
		        // Killing its own process stops all activities and threads at once, so nothing
		        // after this line runs.
		        Process.killProcess (Process.myPid());
            }
        }
    }
}
