/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment that the user cannot dismiss, with an
 * optional message taken from the arguments.
 */
package es.elralor.android.clicblue.gui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import es.elralor.android.cleartv.R;

public class LoadingDialog extends DialogFragment {

    public static final String ARG_MESSAGE = "LoadingDialog.message";

    /**
     * Uses the app's loading string resource as the message.
     */
    public static LoadingDialog newInstance(Context ctx) {
        return newInstance(ctx.getString(R.string.loading));
    }

    public static LoadingDialog newInstance(String message) {
        LoadingDialog res = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        res.setArguments(args);
        return res;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Indeterminate progress dialog that cannot be cancelled by the user
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Bundle args = getArguments();
        // Without arguments or this key, the progress dialog is shown with no message.
        if (args != null && args.containsKey(ARG_MESSAGE)) {
            dialog.setMessage(args.getString(ARG_MESSAGE));
        }
        return dialog;
    }
}
