/*
 * Sends the user's login and password as a POST body to the login URL and reports the outcome to a
 * LoginListener. The parser delivers the decoded response through onElementParsed, which keeps the
 * last element received. onPostExecute then decides between success and failure from the HTTP
 * result together with that element.
 */
package es.elralor.android.clicblue.net;

import android.content.Context;
import android.util.Log;

import es.elralor.android.clicblue.database.dbjo.LoginDbjo;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.net.api.parser.LoginParser;
import es.elralor.android.clicblue.util.Toolbox;

import java.net.HttpURLConnection;

/**
 * Async task to access web service login information 
 */
public class LoginAsyncTask extends HttpPostAsyncTask<LoginDbjo>
{
	public interface LoginListener
	{
		void onSuccessfulLogin(LoginDbjo loginData);
		
		void onFailedLogin(LoginDbjo loginData);
	}
	
    private static final String TAG = LoginAsyncTask.class.getSimpleName();

    private final LoginListener mListener;
    private LoginDbjo mLoginData = null;
    private final String mLogin;
    private final String mPassword;
    
    public LoginAsyncTask(Context context, String login, String password, LoginListener listener)
    {
        // The login always goes over HTTPS, whatever the configured server's scheme.
        super(context, ServerApi.buildSecureLoginUrl(context), new LoginParser());
        mLogin = login;
        mPassword = password;
        mListener = listener;
    }
    
    @Override
    protected HttpURLConnection getConnection(String url) throws Exception
    {
    	HttpURLConnection res = null;
    	// Secure URLs get a dedicated HTTPS POST connection; any other URL falls back to the base
    	// class's connection.
    	if(ServerApi.isUrlSecure(url))
    	{
    		Log.d(TAG, "Opening HTTPS POST connection to " + url);
    		res = Toolbox.createHttpsPostConnection(url);
    	}
    	else
    	{
    		res = super.getConnection(url);
    	}
    	
    	return res;
    }
    
    @Override
    protected String getPostBody(Context context)
    {
        return ServerApi.buildLoginPostBody(context, mLogin, mPassword );
    }

    @Override
    public void onElementParsed(LoginDbjo element)
    {
    	Log.d(TAG, "Received login response: " + element);
        mLoginData = element;
    }

    @Override
    protected void onPostExecute(Integer res)
    {
        // Success needs all three: a result, a 200 code and a parsed response. A 200 with nothing
        // parsed still counts as a failure, and onFailedLogin may then receive null.
        if(res == null || res.intValue() != HttpURLConnection.HTTP_OK || mLoginData == null)
        {
        	Log.w(TAG, "Login failed. Response code: " + res + ", login response: " + mLoginData);
            mListener.onFailedLogin(mLoginData);
        }
        else
        {
            Log.d(TAG, "Login succeeded. Response code: " + res);
            mListener.onSuccessfulLogin(mLoginData);
        }
    }
}
