/*
 * Posts a logout request and, only on a 200 response, clears the session data, shows a
 * confirmation and replaces the calling activity's task with the splash screen. There is no
 * parser, so onElementParsed has nothing to do. A failed logout is only logged and leaves the
 * session untouched.
 */
package es.elralor.android.clicblue.net;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.gui.BaseActivity;
import es.elralor.android.clicblue.gui.SplashActivity;
import es.elralor.android.clicblue.net.api.ServerApi;

import java.net.HttpURLConnection;

/**
 * Async task to access the logout web service
 */
public class LogoutAsyncTask extends HttpPostAsyncTask<Void>
{
    private static final String TAG = LogoutAsyncTask.class.getSimpleName();

    private BaseActivity mCallingAct = null;
    
    /**
     * Default class constructor
     */
    public LogoutAsyncTask(BaseActivity context)
    {
        super(context, ServerApi.buildLogoutUrl(context), null );
        mCallingAct = context;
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
            
            // Session data is reset only while the context held by the base class is still alive;
            // otherwise only the error is logged.
            Context context = mWeakContext.get();
            if(context != null)
            {
		        ClicBlueApp.fromContext(context).resetSessionData();
		        Toast.makeText(context, R.string.logout_success, Toast.LENGTH_SHORT ).show();
		        
		        // Going back to splash activity (login)
		        Log.d(TAG, "Going back to login screen");
	            if (mCallingAct != null)
	            {
	                mCallingAct.finish();
	
	                Intent goToLogin = new Intent(mCallingAct, SplashActivity.class);
	                // NEW_TASK with CLEAR_TASK removes every activity in the old task, so Back
	                // cannot return to screens of the ended session. Clearing mCallingAct
	                // afterwards stops a second callback from launching the splash again and drops
	                // the reference.
	                goToLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                mCallingAct.startActivity(goToLogin);
	                mCallingAct = null;
	            }
            }
            else
            {
            	Log.e(TAG, "ERROR: Context was released before nulling session data");
            }
        }
    }
}
