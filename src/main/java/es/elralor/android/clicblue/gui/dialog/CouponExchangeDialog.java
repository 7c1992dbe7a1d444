/*
 * Shows the exchange details of one coupon: on view creation it reads the coupon id from the
 * fragment arguments, loads that coupon from the local database, and fills the layout with title,
 * expiration date, exchange code and a 2D code image. Two buttons act on the coupon. The
 * conditions button opens the coupon's conditions URL externally. The map button opens
 * CouponExchangeMapDialog when Google Play Services are available, and otherwise opens the
 * coupon's map URL externally. Instances must come from newInstance, because without the id
 * argument onCreateView returns a null view.
 */
package es.elralor.android.clicblue.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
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
import es.elralor.android.clicblue.database.dbjo.CouponDbjo;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.util.Toolbox;

import java.text.DateFormat;

/**
 * Shows coupon exchange info, such as exchange code, bar code, exchange conditions and so on
 */
public class CouponExchangeDialog extends DialogFragment {

    /**
     * Serves as the log tag and as the prefix of the argument key, so the key carries the class
     * name.
     */
    public static final String TAG = CouponExchangeDialog.class.getSimpleName();

    private static final String ARG_COUPON_ID = TAG + ".couponId";


    /**
     * @param couponId id of coupon to show details for
     * @return a new CouponExchangeDialog for the specified coupon
     */
    public static CouponExchangeDialog newInstance(long couponId) {
        // The id goes into the arguments Bundle rather than a field, so it is still there when the
        // framework recreates the fragment.
        CouponExchangeDialog res = new CouponExchangeDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_COUPON_ID, couponId);
        res.setArguments(args);
        return res;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the standard dialog frame, so the inflated layout supplies all
        // the visible chrome.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog_MinWidth);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.setCancelable(true);
        return dlg;
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = null;
        // The -1 default marks a missing argument. Any negative id, including one passed
        // explicitly to newInstance, takes the "not passed" branch and yields a null view.
        long couponId = getArguments().getLong(ARG_COUPON_ID, -1l);
        if (couponId >= 0) {
            final Context ctx = inflater.getContext();

            // just double-check that the coupon exists
            CouponDbjo coupon = DbManager.getCouponTable(ctx).queryById(couponId);
            if (coupon != null) {
                Log.d(TAG, "Creating dialog view for coupon: " + couponId);
                // attachToRoot is false because the DialogFragment attaches the returned view
                // itself.
                res = inflater.inflate(R.layout.dialog_coupon_exchange, container, false);

                // UI references
                TextView textHeadView = res.findViewById(R.id.exchTextHead);
                TextView textSubheadView = res.findViewById(R.id.exchTextSubhead);
                TextView textCodeView = res.findViewById(R.id.exchTextCode);
                ImageView image2dCodeView = res.findViewById(R.id.exchImage2dCode);
                Button buttConditionsView = res.findViewById(R.id.exchButtonConditions);
                Button buttMapView = res.findViewById(R.id.exchButtonMap);

                // title info
                textHeadView.setText(coupon.getCouponTitle());
                // The subhead is the localized prefix, a space, and the expiration date in the
                // default locale's date format.
                textSubheadView.setText(ctx.getString(R.string.exchange_expiration_date_prefix) + " "
                        + DateFormat.getDateInstance().format(coupon.getExpDate()));

                // coupon code
                textCodeView.setText(coupon.getQrData());

                // 2D code
                ImageManager imgManager = ClicBlueApp.fromContext(ctx).getImageManager();
                // The 2D code is drawn from the coupon's QR value by the app-wide ImageManager,
                // which may fill the ImageView after this method has returned.
                imgManager.setOrLoadAsyncImage(coupon.getQR(), image2dCodeView, false);

                // conditions button action
                final String conditionsUrl = coupon.getCouponConditions();
                buttConditionsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Clicked on conditions button, opening " + conditionsUrl);
                        Toolbox.openExternalUrl(getActivity(), conditionsUrl);
                    }
                });


                // show map button action. Launch a map dialog if maps are supported. Else launch url
                final String couponTitle = coupon.getCouponTitle();
                final String mapUrl = coupon.getCouponMap();
                buttMapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity ctxAct = getActivity();
                        if (CouponExchangeMapDialog.isSupported(ctxAct)) {
                            Log.d(TAG, "Clicked on map button, opening map dialog");
                            // The map dialog is shown through the activity's FragmentManager, so
                            // it is a separate dialog stacked above this one rather than a child
                            // of it.
                            DialogFragment dlg = CouponExchangeMapDialog.newInstance(couponId, couponTitle);
                            FragmentTransaction trn = ctxAct.getFragmentManager().beginTransaction();
                            dlg.show(trn, null);
                        } else {
                            Log.w(TAG, "Clicked on map button, but GMaps isn't supported. Opening external URL: " + mapUrl);
                            Toolbox.openExternalUrl(ctxAct, mapUrl);
                        }
                    }
                });

                // done. Close cursor
                coupon.close();
            } else {
                Log.e(TAG, "ERROR: Coupon ID not found in DB: " + couponId);
            }
        } else {
            Log.e(TAG, "ERROR: Coupon ID not passed to dialog, returning null view");
        }
        // Null when the id is missing or absent from the database, in which case the dialog has no
        // content.
        return res;
    }


}
