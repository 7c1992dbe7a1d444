/*
 * Plays and controls media on a Cast receiver by acting as the receiver's remote media channel.
 * createChannel registers this player on the client that every later command uses, then requests
 * the receiver's status. setContent either loads the URL at once or stores it until that status
 * request succeeds. A status listener caches the player state, which pause uses to choose pause or
 * play, and pushes it to the last dialog passed in. changeChannel finds the neighbouring live
 * channel in the database, builds its request URL and sends it back through the dialog's play.
 */
package es.elralor.android.clicblue.chromecast;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.ChannelDbjo;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.net.api.ServerApi;

import java.io.IOException;

/**
 * A class for handling the media control to the video on the Chrome Cast device
 */
public class ChromeCastPlayer extends RemoteMediaPlayer {
    private static final String TAG = ChromeCastPlayer.class.getSimpleName();
    private ChromeCastChannel mChromeCastChannel;
    /**
     * Null until createChannel runs; every media command here is sent through it.
     */
    GoogleApiClient mApiClient;
    /**
     * Last dialog handed to pause, chUp or chLess; the status listener updates its button, and
     * changeChannel calls its play.
     */
    CustomMediaRouteControllerDialog mDialog;
    String mTitle;
    /**
     * URL kept for a deferred load when setContent runs before the status request has succeeded.
     */
    String mUrl;
    /**
     * Set by setContent; loadChannel reads its title, so it must be set before any load.
     */
    PlayerActivity.ContentInfo mContent;

    /**
     * Starts true, so setContent loads at once until a status request has failed.
     */
    private boolean readyToPlay = true;
    /**
     * Set by setContent when loading is deferred; cleared once the status callback has loaded
     * mUrl.
     */
    private boolean contentToPlay = false;

    /**
     * Stores the player state/status
     */
    int status = MediaStatus.PLAYER_STATE_IDLE;

    public ChromeCastPlayer(ChromeCastChannel channel) {
        super();
        mChromeCastChannel = channel;

        // Keeps the dialog's pause button in sync with the player state
        setOnStatusUpdatedListener(new OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                // No status has been received yet when this is null, so the cached state is left
                // as it was.
                MediaStatus mediaStatus = getMediaStatus();
                if (mediaStatus != null) {
                    Log.d(TAG, "OnStatusUpdated: " + mediaStatus.getPlayerState());
                    status = mediaStatus.getPlayerState();
                    if (mDialog != null) {
                        mDialog.setPauseButtonStatus(status);
                    }
                }
            }
        });

        // Logs the metadata whenever it is updated
        setOnMetadataUpdatedListener(new OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                MediaInfo mediaInfo = getMediaInfo();
                if (mediaInfo != null) {
                    Log.d(TAG, "OnMetadataUpdated: " + mediaInfo.getMetadata());
                }
            }
        });
    }


    /**
     * Registers this player as the media channel on the given client and requests
     * the current status of the receiver.
     */
    public void createChannel(GoogleApiClient apiClient, final boolean isLive) {
    	mApiClient = apiClient; 

        try {
            // A failure here is only logged, and the status request below still runs.
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, getNamespace(), this);
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating media channel", e);
        }

        requestStatus(mApiClient).setResultCallback(new ResultCallback<MediaChannelResult>() {
            @Override
            public void onResult(MediaChannelResult result) {
                if (!result.getStatus().isSuccess()) {
                    Log.e(TAG, "Failed to request status.: " + result.getStatus());
                    readyToPlay = false;
                } else {
                    Log.d(TAG, "OK to request status.");
                    readyToPlay = true;
                    if (contentToPlay) {
                        // The deferred load takes isLive from this method's argument, while an
                        // immediate load in setContent derives it from the content type.
                        loadChannel(mUrl, isLive);
                        contentToPlay = false;
                    }
                }
            }
        });
    }


    /**
     * Pauses the media if it is playing, otherwise resumes it, and notifies the
     * channel with the current content.
     */
    public void pause(CustomMediaRouteControllerDialog dialog) {
        mDialog = dialog;
        try {
            // Any state other than playing, such as paused, buffering or idle, leads to play.
            if (status == MediaStatus.PLAYER_STATE_PLAYING) {
                pause(mApiClient);
            } else {
                play(mApiClient);
            }
            // The channel gets the current content after either command.
            mChromeCastChannel.sendMessage(mContent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Problem occurred with media during pausing", e);
        } catch (Exception e) {
            Log.e(TAG, "Problem opening media during pausing", e);
        }
    }

    public void ff(CustomMediaRouteControllerDialog dialog) {
    }

    public void rew(CustomMediaRouteControllerDialog dialog) {
    }

    public void chUp(CustomMediaRouteControllerDialog dialog, Context ctx) {
        mDialog = dialog;
        //Recuperamos el nuevo webtv_channel y cargamos la información
        changeChannel(ctx,1);
    }

    public void chLess(CustomMediaRouteControllerDialog dialog, Context ctx) {
        mDialog = dialog;
        //Recuperamos el nuevo webtv_channel y cargamos la información
        changeChannel(ctx,-1);
    }

    /**
     * Offset is +1 for channel up and -1 for channel down, relative to the channel now cast.
     */
    public void changeChannel(Context ctx, int offset){
        Log.e(TAG, "Se ejecuta changeChannel");
        ClicBlueApp app = ClicBlueApp.fromContext(ctx);
        // The current channel id comes from the content stored at the last channel change.
        long currentChannel = app.getCurrentInfo().getChromeContentInfo().id;
        Log.e(TAG, "CurrentChannel es "+currentChannel);
        //Llamamos a la BBDD para que nos devuelva el nuevo channel
        long newChannel = DbManager.getChannelTable(ctx).queryLiveChannelIdByIdAndOffset(currentChannel, offset);
        Log.e(TAG,"New Channel es "+newChannel);
        ChannelDbjo canal = DbManager.getChannelTable(ctx).queryById(newChannel);
        Log.e(TAG, "Se ha obtenido el canal");

        // Built from the channel row as live content; the middle text fields are left empty.
        PlayerActivity.ContentInfo ci = new PlayerActivity.ContentInfo(PlayerActivity.ContentType.LIVE_CHANNEL, canal.getId().longValue(),canal.getChannelName(), "", "", "","","",canal.getUrl(), canal.getLogoFilePath());

        Log.e(TAG, "Se ha creado contentInfo");
        //Obtenemos la URL a partir de newChannel y de su REQDRM
        String reqDrm = ServerApi.buildAESDRMRequestData(PlayerActivity.ContentType.LIVE_CHANNEL, newChannel, ctx);
        // For example, a channel URL "u" and DRM data "d" give the request URL "ud".
        String requestUrl = canal.getUrl().concat(reqDrm);
        Log.e(TAG,"URL es "+requestUrl);
        // Stored before playing, so the next change counts its offset from this channel.
        app.getCurrentInfo().setChromeContentInfo(ci);

        Log.e(TAG, "Se llama a dialog.play");
        // mDialog must already be set; chUp and chLess assign it before calling here.
        mDialog.play(requestUrl, ci);
    }


    public void loadChannel(final String url, final boolean isLive) {
        Log.e(TAG, "isLive "+isLive);
        Log.e(TAG, "playChannel: "+ url +" : "+mContent.title);
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, mContent.title);
        String contentType  = "";
        // The "mp4" check comes first, so a URL containing both "mp4" and "m3u8" gets video/mp4. A
        // URL containing neither also falls back to video/mp4.
        if(url.contains("mp4")) {
            contentType = "video/mp4";
        } else if (url.contains("m3u8")){
            contentType = "application/x-mpegURL";
        } else {
            contentType = "video/mp4";
        }

        Log.e(TAG, "ContentType "+contentType);

        MediaInfo mediaInfo = null;

        // Live content is sent as a live stream and other content as a buffered one.
        if(isLive) {
            mediaInfo = new MediaInfo.Builder(url).setContentType(contentType).setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(metadata).build();
        }
        else{
            mediaInfo = new MediaInfo.Builder(url).setContentType(contentType).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata).build();
        }


        try {
            // The third argument starts playback as soon as the media loads; the result is only
            // logged.
            load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<MediaChannelResult>() {
                @Override
                public void onResult(MediaChannelResult result) {
                    if (result.getStatus().isSuccess()) {
                        Log.e(TAG, "Media loaded successfully");
                    } else {
                        Log.e(TAG, "Media not loaded successfully: "+result.getStatus());

                    }
                }
            });
        } catch (IllegalStateException e) {
            Log.e(TAG, "Problem occurred with media during loading", e);
        } catch (Exception e) {
            Log.e(TAG, "Problem opening media during loading", e);
        }
    }

    public void setContent(String url, PlayerActivity.ContentInfo info) {
        mContent = info;
        if (readyToPlay) {
            // Content counts as live only when its type is LIVE_CHANNEL.
            loadChannel(url, mContent.type == PlayerActivity.ContentType.LIVE_CHANNEL);
        } else {
            // Loaded once a status request succeeds
            mUrl = url;
            contentToPlay = true;
        }
    }

    public int getStatus() {
        return status;
    }

    public void stopMedia() {
        try {
            // Any failure, including one before createChannel has run, is logged and not rethrown.
            stop(mApiClient);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping media");
        }
    }

}
