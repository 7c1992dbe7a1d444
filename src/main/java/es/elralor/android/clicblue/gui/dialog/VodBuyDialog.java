/*
 * Shows one VOD content, read from the local database by the id in the fragment's arguments, with
 * a single action button. For a purchased content the button opens the player and closes the
 * dialog. Otherwise it posts a purchase request to the server. A 200 answer marks the content
 * purchased in the database and starts playback, while any other answer brings up a failure
 * message. The database is written even when the dialog has gone by the time the answer arrives.
 */
package es.elralor.android.clicblue.gui.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.elralor.android.cleartv.R;
import es.elralor.android.clicblue.ClicBlueApp;
import es.elralor.android.clicblue.database.DbManager;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;
import es.elralor.android.clicblue.gui.PlayerActivity;
import es.elralor.android.clicblue.gui.util.DefaultSessionTimeoutManager;
import es.elralor.android.clicblue.net.SimpleHttpGetAsyncTask;
import es.elralor.android.clicblue.net.SimpleHttpPostAsyncTask;
import es.elralor.android.clicblue.net.api.ServerApi;

/**
 * Shows a VOD content with a button to play it if it is purchased, or to buy it otherwise.
 */
public class VodBuyDialog extends DialogFragment {

    public static final String TAG = VodBuyDialog.class.getSimpleName();

    private static final String ARG_VOD_CONTENT_ID = TAG + ".vodContentId";

    /**
     * HTTP status of a purchase that went through. Any other answer leaves the content unpaid.
     */
    private static final int HTTP_STATUS_PURCHASED = 200;

    /**
     * @param vodContentId id of the VOD content to show
     * @return a new VodBuyDialog for the specified content
     */
    public static VodBuyDialog newInstance(long vodContentId) {
        // The id goes in the arguments rather than a field, so it is still there when the
        // framework recreates the fragment.
        VodBuyDialog res = new VodBuyDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_VOD_CONTENT_ID, vodContentId);
        res.setArguments(args);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the style and theme to take
        // effect.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = null;
        // -1 is read when the argument is missing.
        final long vodId = getArguments().getLong(ARG_VOD_CONTENT_ID, -1l);
        final Context ctx = inflater.getContext();

        // When the content is not in the database, no view is inflated and null is returned, so
        // the dialog has no content view.
        VodDbjo vod = DbManager.getVodTable(ctx).queryFullVod(vodId);
        if (vod != null) {
            Log.d(TAG, "Creating dialog view for VOD: " + vodId);
            res = inflater.inflate(R.layout.dialog_vod_buy, container, false);

            ClicBlueApp.fromContext(ctx).getImageManager().setOrLoadAsyncImage(vod.getLogoFilePath(),
                    (ImageView) res.findViewById(R.id.vodBuyCoverImg), true);
            ((TextView) res.findViewById(R.id.vodBuyTitleTxt)).setText(vod.getTitle());
            ((TextView) res.findViewById(R.id.vodBuyDurationTxt)).setText(ctx.getString(R.string.vodbuy_duration, vod.getDuration()));
            ((TextView) res.findViewById(R.id.vodBuyCastTxt)).setText(ctx.getString(R.string.vodbuy_cast, vod.getCast()));
            String desc = vod.getLongDescription();
            // An empty or null long description falls back to the short one.
            if (TextUtils.isEmpty(desc)) {
                desc = vod.getShortDescription();
            }
            ((TextView) res.findViewById(R.id.vodBuyDescriptionTxt)).setText(desc);

            Button actionButton = res.findViewById(R.id.vodBuyActionBtn);
            // Only the value 1 counts as purchased; any other value shows the buy button.
            if (vod.getPurchased() == 1) {
                actionButton.setText(R.string.vodbuy_play);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Clicked on play button of VOD " + vodId);
                        playVod(vodId);
                    }
                });
            } else {
                actionButton.setText(R.string.vodbuy_buy);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Clicked on buy button of VOD " + vodId);
                        buyVod(vodId);
                    }
                });
            }

            // Closed once every field has been copied into the views; the click listeners keep
            // only the id, not the VodDbjo.
            vod.close();
        } else {
            Log.e(TAG, "ERROR: VOD ID not found in DB: " + vodId);
        }
        return res;
    }

    private void playVod(long vodId) {
        PlayerActivity.openVideoPlayer(PlayerActivity.ContentType.VOD_CONTENT, vodId, getActivity());
        // Dismissed after the player is opened, both from the play button and after a successful
        // purchase.
        dismiss();
    }

    private void buyVod(final long vodId) {
        Activity act = getActivity();
        // The purchase is stored even if the dialog has gone when the answer comes
        final Context appCtx = act.getApplicationContext();
        // The request carries the purchase URL built from the activity and a body built from the
        // content id; the answer comes back on the listener below.
        SimpleHttpPostAsyncTask task = new SimpleHttpPostAsyncTask(ServerApi.buildPurchaseVodUrl(act), ServerApi.buildPurchasePostBody(vodId));
        task.setListener(new SimpleHttpGetAsyncTask.IOnHttpResponseListener() {
            @Override
            public void onHttpResponseStatus(Integer status) {
                Log.d(TAG, "Received server status response of purchase of VOD " + vodId + ": " + status);
                // A null status counts as a failure, as does any status but 200; for example, 201
                // leaves the content unpaid.
                final boolean purchased = status != null && status == HTTP_STATUS_PURCHASED;
                if (purchased) {
                    DbManager.getVodTable(appCtx).setVodPurchased(vodId, true);
                }
                // Read again because the dialog may have been detached while the request ran; with
                // no activity, neither the player nor the failure message is shown.
                Activity act = getActivity();
                if (act == null) {
                    Log.w(TAG, "WARNING: Dialog detached before receiving purchase response " + status);
                } else if (purchased) {
                    playVod(vodId);
                } else {
                    // The failure is shown in a separate dialog, and this one is not dismissed, so
                    // its buy button stays available.
                    MessageDialog.newInstance(act.getString(R.string.vodbuy_failed_title), act.getString(R.string.vodbuy_failed_text))
                            .show(act.getFragmentManager(), null);
                }
            }
        });
        task.setSessionTimeoutManager(new DefaultSessionTimeoutManager(act));
        // Runs asynchronously; the listener fires later, possibly after the dialog is gone.
        task.execute();
    }
}
