/*
 * SimpleHttpGetAsyncTask calls this from onPostExecute when the status is HTTP_PRECON_FAILED.
 */
package es.elralor.android.clicblue.net;

/**
 * Told when the server answers that the session has expired (HTTP 412). Called on the task's
 * background thread.
 */
public interface IOnSessionTimeoutManager {
	void onSessionTimeout();
}
