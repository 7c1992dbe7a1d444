/*
 * Manages one Cast session and feeds it the content to play. connect builds a GoogleApiClient for
 * the chosen device and connects asynchronously. On the first onConnected it launches the receiver
 * application, and on success it creates the message channel and the player bound to it.
 * setContent may run before or after that point: if the player does not exist yet, the content is
 * stored and marked pending, and initializeApplication delivers it once the player is built.
 * Disconnection and failure callbacks lead to teardown, which only logs.
 */
package es.elralor.android.clicblue.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.gui.PlayerActivity;

public class ChromeCastController {

    private ChromeCastPlayer mChromeCastPlayer;
    private ChromeCastChannel mChromeCastChannel;

    private Context mContext;
    private Cast.Listener mCastClientListener;
    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;
    private Cast.CastOptions.Builder apiOptionsBuilder;
    private GoogleApiClient mApiClient;
    private boolean mWaitingForReconnect;


    private static final String TAG = ChromeCastController.class.getSimpleName();

    /**
     * Set when setContent arrives before the player exists, and cleared once initializeApplication
     * hands the stored content over.
     */
    boolean pendingContent;
    public ChromeCastController()
    {
        pendingContent = false;
    }

    /**
     * Replaces any previous listener, options and client, then starts an asynchronous connection;
     * the work continues in ConnectionCallbacks.onConnected. It must be called before setContent,
     * because setContent resolves the application from the context stored here.
     */
    public void connect(Context ctx,CastDevice selectedDevice) {

        mContext = ctx;

        mCastClientListener = new Cast.Listener() {
            @Override
            public void onApplicationStatusChanged() {
                Log.d(TAG, "onApplicationStatusChanged");
            }

            @Override
            public void onVolumeChanged() {
                Log.d(TAG, "onVolumeChanged");
                if (mApiClient != null) {
                    Log.d(TAG, "onVolumeChanged: " + Cast.CastApi.getVolume(mApiClient));
                }
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Log.d(TAG, "onApplicationDisconnected");
                teardown();
            }
        };

        apiOptionsBuilder = Cast.CastOptions.builder(selectedDevice, mCastClientListener);
        mConnectionCallbacks = new ConnectionCallbacks();
        mConnectionFailedListener =new ConnectionFailedListener();

        mApiClient = new GoogleApiClient.Builder(ctx)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();

        mApiClient.connect();
    }

    protected void teardown() {
        Log.d(TAG, "teardown");
    }


    /**
     * Records the URL and content both here and in the app-wide CurrentInfo, so other screens can
     * read what is being cast. It then forwards them to the player or defers them until the player
     * is created.
     */
    public void setContent(String url, PlayerActivity.ContentInfo content) {
        Log.e(TAG, "SE ejecuta setContent en chromeCastController");
        mUrl = url;
        ClicBlueApp.fromContext(mContext).getCurrentInfo().setCurrentChromeVideoUrl(url);
        ClicBlueApp.fromContext(mContext).getCurrentInfo().setChromeContentInfo(content);
        Log.e(TAG, "mUrl es "+mUrl);
        mContent = content;
        Log.e(TAG, "mContent es "+content.title);
        Log.e(TAG, "mChromeCastPlayer es null? ");

        if(mChromeCastPlayer != null)
        {
            Log.e(TAG, "setContent: setContent: "+mUrl+" : "+mContent.title);
            mChromeCastPlayer.setContent(mUrl, mContent);
        }else{
            pendingContent = true;
        }
        Log.e(TAG, "Finaliza setContent");
    }
    String mUrl;
    PlayerActivity.ContentInfo mContent;

    public ChromeCastPlayer getPlayer()
    {
        Log.d(TAG,"------------------> GetPlayer");
        return mChromeCastPlayer;
    }

    /**
     * True only when content has been set and its type is LIVE_CHANNEL.
     */
    public boolean isVideoLive()
    {
        return (mContent != null ) && (mContent.type == PlayerActivity.ContentType.LIVE_CHANNEL);
    }
    /**
     * Google Play services callbacks
     */
    private class ConnectionCallbacks implements
            GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "onConnected");

            // After a suspension the receiver application is not relaunched; instead
            // reconnectChannels runs, and it only logs.
            if (mWaitingForReconnect) {
                mWaitingForReconnect = false;
                reconnectChannels();
            } else {
                try {
                    Cast.CastApi.launchApplication(mApiClient, "CC1AD845", false)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                                        @Override
                                        public void onResult(Cast.ApplicationConnectionResult result) {
                                            Status status = result.getStatus();
                                            Log.d(TAG, "onResult: " + status);
                                            if (status.isSuccess()) {
                                                initializeApplication(result);
                                            } else {
                                                //todo mostrar mensaje de error
                                                teardown();
                                            }
                                        }
                                    });
                } catch (Exception e) {
                    Log.e(TAG, "Failed to launch application", e);
                }
            }
        }

        /**
         * The player's channel is created as live only if content was already set and is a live
         * channel; with no content yet it defaults to non-live.
         */
        private void initializeApplication(Cast.ApplicationConnectionResult result) {
            Log.e(TAG, "Se ejecuta initializeApplication");
            mChromeCastChannel = new ChromeCastChannel(mApiClient);
            mChromeCastPlayer = new ChromeCastPlayer(mChromeCastChannel);
            if(mContent!= null)
                mChromeCastPlayer.createChannel(mApiClient,mContent.type == PlayerActivity.ContentType.LIVE_CHANNEL);
            else
                mChromeCastPlayer.createChannel(mApiClient, false);

            // Deliver content that was set before the player existed
            if(pendingContent)
            {
                pendingContent = false;
                Log.d(TAG, "initializeApplication: setContent: "+mUrl);
                if(mContent != null)
                    Log.d(TAG, "initializeApplication: setContent: "+mContent.title);
                mChromeCastPlayer.setContent(mUrl,mContent);

            }
        }

        private void reconnectChannels() {
            Log.d(TAG, "reconnectChannels");
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended");
            // Marks the next onConnected as a reconnection, so the receiver application is not
            // launched a second time.
            mWaitingForReconnect = true;
        }
    }

    private class ConnectionFailedListener implements
            GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "onConnectionFailed");
            teardown();
        }
    }
}
