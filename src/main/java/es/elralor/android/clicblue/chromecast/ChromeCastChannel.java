/*
 * Sends content descriptions to the cast receiver and listens for its replies on one custom
 * namespace. The constructor registers the object as the message callback on that namespace;
 * incoming messages are only logged. sendMessage turns a ContentInfo into a small JSON object and
 * posts it asynchronously through the Cast API, and the result is reported only in the log.
 */
package es.elralor.android.clicblue.chromecast;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import es.elralor.android.clicblue.gui.PlayerActivity;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Google cast (remote playback) message serialization/deserialization support object
 */
class ChromeCastChannel implements Cast.MessageReceivedCallback
{
    private static final String TAG = ChromeCastChannel.class.getSimpleName();

    GoogleApiClient mApiClient;

    /**
     * Registration failures are logged and swallowed, so the object is still built and can send
     * messages even if callbacks were not registered.
     */
    public ChromeCastChannel(GoogleApiClient apiClient) {
        mApiClient = apiClient;
        try {
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, getNamespace(), this);
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating channel", e);
        }
    }

    /**
     * The same namespace string is used both for registering callbacks and for sending, which
     * keeps both directions on one channel.
     */
    public String getNamespace() {
        return "urn:x-cast:es.safeview.cast.mediaplayer";
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace,
                                  String message) {
        Log.d(TAG, "onMessageReceived: " + message);
    }

    /**
     * Maps the three known content types to Spanish display labels; any other value yields
     * "undefined".
     */
    private String getContentTypeStr(PlayerActivity.ContentType type){

        String mtype;
        switch (type) {
            case LIVE_CHANNEL:
                mtype = "Evento en vivo";
                //todo string resource
                break;
            case VOD_CONTENT:
                mtype = "Evento de VoD";
                // todo string resource
                break;
            case CATCHUP_EVENT:
                mtype = "Evento grabado";
                // todo string resource
                break;
            default:
                mtype = "undefined";
        }
        return mtype;
    }

    public void sendMessage(PlayerActivity.ContentInfo content) {

        Log.e(TAG, "SE ejecuta sendMessage en ChromeCastChannel");

        //todo completar para enviar el json con toda la información del contenido
        // Values are quoted and escaped so that they can't break the JSON message
        String message = "{\"type\":"+JSONObject.quote(getContentTypeStr(content.type))+",\"title\":"+JSONObject.quote(String.valueOf(content.title))+",\"time\":"+JSONObject.quote(String.valueOf(content.duration))+",\"description\":"+JSONObject.quote(content.synopsis.substring(0,Math.min(30, content.synopsis.length())))+"}";


        // Without a client nothing is sent, and the method returns silently.
        if (mApiClient != null) {
            Log.d(TAG, "sendMessage: "+message+". NameSpace: "+getNamespace());
            try {
                Cast.CastApi.sendMessage(mApiClient, getNamespace(), message)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status result) {
                                        if (!result.isSuccess()) {
                                            Log.d(TAG, "Sending message failed");
                                        }else{
                                            Log.d(TAG, "Sending message OK");

                                        }
                                    }
                                });
            } catch (Exception e) {
                Log.e(TAG, "Exception while sending message", e);
            }
        }
    }
}
