/*
 * Builds a simple alert from the title, message and link mask kept in the fragment's arguments, so
 * a recreated fragment shows the same text. onCreateDialog turns the message into linked spans.
 * Once the dialog's views exist, onStart makes those links respond to taps.
 */
package es.elralor.android.clicblue.gui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Dialog with a title, a message and an OK button. Links in the message can be made clickable.
 */
public class MessageDialog extends DialogFragment {

    public static final String ARG_TITLE = "MessageDialog.title";
    public static final String ARG_MESSAGE = "MessageDialog.message";
    public static final String ARG_LINKIFY_MASK = "MessageDialog.linkifyMask";

    public static MessageDialog newInstance(String title, String message) {
        // A mask of 0 makes Linkify add no links, so the message shows as plain text.
        return newInstance(title, message, 0);
    }

    /**
     * @param linkifyMask Kinds of links made clickable in the message, as in {@link Linkify}
     *        (e.g. Linkify.EMAIL_ADDRESSES); 0 for none.
     */
    public static MessageDialog newInstance(String title, String message, int linkifyMask) {
        MessageDialog res = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_LINKIFY_MASK, linkifyMask);
        res.setArguments(args);
        return res;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A Spannable is needed because Linkify adds its links as spans to the text it is given.
        SpannableString message = new SpannableString(args.getString(ARG_MESSAGE));
        Linkify.addLinks(message, args.getInt(ARG_LINKIFY_MASK));
        // A null listener leaves the OK button only closing the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The message view exists once the dialog is shown; links only answer taps with this
        ((TextView) getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
