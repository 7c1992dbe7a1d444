/*
 * Shows a custom Cast route controller whose buttons pass playback commands to the
 * ChromeCastPlayer held by a ChromeCastController. Each button listener checks that the controller
 * and its player exist, then calls the player with this dialog, so the player can later update the
 * pause icon or call play back. setChromeCastController has to run before the control view is
 * built, because button visibility reads it then. The send button builds a request URL for the
 * session's current program and hands it to the controller through play.
 */
package es.elralor.android.clicblue.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.net.api.ServerApi;
import es.elralor.android.clicblue.util.CurrentInfo;

public class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {

    private static final String TAG = CustomMediaRouteControllerDialog.class.getSimpleName();

    // External resources
    private ImageButton mPauseButton;
    private ImageButton mFfwdButton;
    private ImageButton mRewButton;
    private ImageButton mChPlusButton;
    private ImageButton mChLessButton;
    private ImageButton mSendVideoButton;
    private ProgressBar mProgress;
    private TextView    mTextView;

    // Internal resources (programmatically added)
    private ChromeCastController  mController;

    /**
     * Used to reach the application object and the database tables.
     */
    private Context mContext;

    // Event callbacks
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick mPauseListener");
            if (mController != null) {
            	Log.d(TAG, "onClick mPauseListener2");
                if (mController.getPlayer() != null) {
                	Log.d(TAG, "onClick mPauseListener: Pause the channel");
                    pauseChannel();
                }
            }
        }
    };

    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick mFfwdListener");
            if (mController != null) {
                Log.d(TAG, "onClick mFfwdListener2");
                if (mController.getPlayer() != null) {
                    Log.d(TAG, "onClick mFfwdListener: FF the channel");
                    ffChannel();
                }
            }
        }
    };

    private View.OnClickListener mRewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick mRewListener");
            if (mController != null) {
                Log.d(TAG, "onClick mRewListener2");
                if (mController.getPlayer() != null) {
                    Log.d(TAG, "onClick mRewListener: RW the channel");
                    rewChannel();
                }
            }
        }
    };

    /**
     * Only reaches the player when the controller and its player both exist.
     */
    private View.OnClickListener mChPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG, "onClick mChPlusListener");
            if (mController != null) {
                Log.e(TAG, "onClick mChPlusListener2");
                if (mController.getPlayer() != null) {
                    Log.e(TAG, "onClick mChPlusListener: chplus the channel");
                    chPlusChannel();
                }
            }
        }
    };

    private View.OnClickListener mChLessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG, "onClick mChLessListener");
            if (mController != null) {
                Log.e(TAG, "onClick mChLessListener2");
                if (mController.getPlayer() != null) {
                    Log.e(TAG, "onClick mChLessListener: chless the channel");
                    chLessChannel();
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
        }

        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    /**
     * Loads the session's current program onto the receiver, then dismisses the dialog.
     */
    private View.OnClickListener mSendVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG, "onClick mSendVideoListener");
            if (mController != null) {
                Log.e(TAG, "onClick mSendVideoListener");
                if (mController.getPlayer() != null) {
                    Log.e(TAG, "onClick mSendVideoListener: loadNewVideo");
                    loadNewVideo();
                }
            }
        }
    };

    public CustomMediaRouteControllerDialog(Context context){
        super(context);
        mContext = context;
        Log.e(TAG,"*********************Se crea el customMediaRouteControllerDialog");
    }

    /**
     * Must run before onCreateMediaControlView for the live-only buttons to be shown.
     */
    public void setChromeCastController(ChromeCastController controller){
    	Log.e(TAG,"-------------------------------------->setPlayer");
        mController = controller;
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateMediaControlView");
        View customView = getLayoutInflater()
                .inflate(R.layout.custom_media_router_controller_dialog_fragment, null);
        initControllerView(customView);
        return customView;
    }

    private void initControllerView(View v) {
        // The status text is hidden and never updated here.
        mTextView = v.findViewById(R.id.chrome_controller_time);
        mTextView.setText("Ahora reproduciendo");
        mTextView.setVisibility(View.GONE);

        mPauseButton = v.findViewById(R.id.chrome_controller_pause);
        if(mPauseButton!=null) {
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mFfwdButton = v.findViewById(R.id.chrome_controller_ffwd);
        if (mFfwdButton != null) {
            mFfwdButton.setOnClickListener(mFfwdListener);
            // Hidden whether or not the video is live.
            if (mController != null && !mController.isVideoLive()) {
                mFfwdButton.setVisibility(View.GONE);
            }
            else{
                mFfwdButton.setVisibility(View.GONE);
            }
        }

        mRewButton = v.findViewById(R.id.chrome_controller_rew);
        if (mRewButton != null) {
            mRewButton.setOnClickListener(mRewListener);
            if (mController != null && !mController.isVideoLive()) {
                mRewButton.setVisibility(View.GONE);
            }
            else{
                mRewButton.setVisibility(View.GONE);
            }
        }

        mChPlusButton = v.findViewById(R.id.chrome_controller_chplus);
        if (mChPlusButton != null) {
            mChPlusButton.setOnClickListener(mChPlusListener);
            // Channel buttons appear only when a controller is set and it reports live video.
            if (mController != null && mController.isVideoLive()) {
                mChPlusButton.setVisibility(View.VISIBLE);
            }
            else{
                mChPlusButton.setVisibility(View.GONE);
            }
        }

        mChLessButton = v.findViewById(R.id.chrome_controller_chless);
        if (mChLessButton != null) {
            mChLessButton.setOnClickListener(mChLessListener);
            if (mController != null && mController.isVideoLive()) {
                mChLessButton.setVisibility(View.VISIBLE);
            }
            else{
                mChLessButton.setVisibility(View.GONE);
            }
        }

        mProgress = v.findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // Range 0 to 1000, though the bar is hidden.
            mProgress.setMax(1000);
            mProgress.setVisibility(View.GONE);
        }

        mSendVideoButton = v.findViewById(R.id.chrome_controler_send_video);
        // The current program's URL is compared with the URL now being cast.
        ClicBlueApp app = ClicBlueApp.fromContext(mContext);
        CurrentInfo info = app.getCurrentInfo();
        String url = app.getSessionData().getCurrentProgram().url;
        // The send button is hidden when the current program is already being cast
        if(info.getCurrentChromeVideoUrl().startsWith(url))
        {
            mSendVideoButton.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden.
        mSendVideoButton.setOnClickListener(mSendVideoListener);

    }

    /**
     * Called from the player's status listener; only the playing state shows the pause icon, and
     * every other state shows play.
     */
    public void setPauseButtonStatus(int status) {
        if (status == MediaStatus.PLAYER_STATE_PLAYING) {
        	mPauseButton.setImageResource(R.drawable.ic_media_pause);
        } else {
        	mPauseButton.setImageResource(R.drawable.ic_media_play);
        }
    }


    /**
     * Passing this dialog lets the player store it and push later state changes back here.
     */
    public void pauseChannel() {
        mController.getPlayer().pause(this);
    }
    
    public void ffChannel() {
        mController.getPlayer().ff(this);
    }
    
    public void rewChannel() {
        mController.getPlayer().rew(this);
    }
    
    public void chPlusChannel() {
        // The context is passed on so the player can reach the database and the application
        // object.
        mController.getPlayer().chUp(this, mContext);
    }
    
    public void chLessChannel() {
        mController.getPlayer().chLess(this, mContext);
    }

    /**
     * For a catch-up event, the channel id comes from the event's row; otherwise the program's own
     * id is used.
     */
    public void loadNewVideo(){
        ClicBlueApp app = ClicBlueApp.fromContext(mContext);
        PlayerActivity.ContentType type = app.getSessionData().getCurrentProgram().type;
        long id = 0;
        if(type == PlayerActivity.ContentType.CATCHUP_EVENT)
        {
            id = DbManager.getEventTable(mContext).queryById(app.getSessionData().getCurrentProgram().id).getIdChannel();
        }
        else{
            id = app.getSessionData().getCurrentProgram().id;
        }
        //Obtenemos la URL a partir del programa actual y de su REQDRM
        String reqDrm = ServerApi.buildAESDRMRequestData(type, id, mContext);
        String requestUrl = app.getSessionData().getCurrentProgram().url.concat(reqDrm);

        play(requestUrl, app.getSessionData().getCurrentProgram());
        // Dismissed right after the content is handed to the controller.
        dismiss();
    }
    
    /**
     * Also called by ChromeCastPlayer.changeChannel, so both a channel change and the send button
     * go through the controller.
     */
    public void play(String url, PlayerActivity.ContentInfo info) {
        mController.setContent(url, info);
    }



}
