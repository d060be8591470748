/*
 * Builds and shows a non-cancelable alert with up to three buttons and passes each press to a
 * single listener. newInstance packs the texts into the fragment arguments and keeps the listener
 * in a static field, so all instances share the listener of the most recently created dialog.
 * onCreateDialog reads the arguments back and builds the AlertDialog, and when the GoPlay flag is
 * set it restyles the text and buttons as the dialog appears. show() depends on the dialog built
 * in onCreateDialog, and onDestroy drops the static listener only for the instance that set it.
 */
package se.melterel.goloyalcore.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;

public class GenericAlertDialog extends BaseDialogFragment {

    /**
     * Static, so a second newInstance call replaces the listener for every existing dialog, not
     * just the new one.
     */
    private static OnDialogFragmentClickListener mCallback;
    /**
     * The instance whose newInstance call set mCallback; onDestroy compares against it before
     * clearing.
     */
    private static GenericAlertDialog sCallbackOwner;
    /**
     * Button titles are kept after onCreateDialog so show() can tell which ones were given as
     * null.
     */
    private String mPositiveTitle;
    private String mNegativeTitle;
    private String mNeutralTitle;
    private AlertDialog mAlertDialog;

    public interface OnDialogFragmentClickListener {
        public void onOkClicked(GenericAlertDialog dialog);
        public void onCancelClicked(GenericAlertDialog dialog);
        public void onNeutralClicked(GenericAlertDialog dialog);
    }

    public static GenericAlertDialog newInstance(OnDialogFragmentClickListener listener, String title, String message, String ok, String cancel, String neutral) {
        GenericAlertDialog frag = new GenericAlertDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateDialog; a null argument is stored as
        // null and reaches the builder unchanged.
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", ok);
        args.putString("negative", cancel);
        args.putString("neutral", neutral);
        frag.setArguments(args);
        mCallback = listener;
        sCallbackOwner = frag;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        mPositiveTitle = getArguments().getString("positive");
        mNegativeTitle = getArguments().getString("negative");
        mNeutralTitle = getArguments().getString("neutral");

        // setCancelable(false) keeps back presses and outside taps from dismissing the alert
        // itself.
        mAlertDialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_GenericAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mPositiveTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener may already have been cleared by onDestroy, so each button
                        // checks it before calling.
                        if (mCallback != null) {
                            mCallback.onOkClicked(GenericAlertDialog.this);
                        }
                    }
                })
                .setNegativeButton(mNegativeTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onCancelClicked(GenericAlertDialog.this);
                        }
                    }
                })
                .setNeutralButton(mNeutralTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onNeutralClicked(GenericAlertDialog.this);
                        }
                    }
                })
                .create();

        // Style dialog if this is GoPlay
        if (GoLoyalCore.getInstance().getProperties().isGoPlay()) {
            // Styling waits for the show event because the message, title and button views are
            // looked up from the shown dialog; any of them may be absent, hence the null checks.
            mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    TextView message = (TextView) mAlertDialog.findViewById(android.R.id.message);
                    TextView title = (TextView) mAlertDialog.findViewById(android.R.id.title);

                    if (message != null && title != null) {
                        message.setTypeface(GoPlay.getInstance().theme.font.regular);
                        title.setTypeface(GoPlay.getInstance().theme.font.regular);
                    }

                    Button negativeButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button neutralButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (negativeButton != null) {
                        negativeButton.setTypeface(GoPlay.getInstance().theme.font.bold);
                        negativeButton.setTextColor(GoPlay.getInstance().theme.color_2.primary);
                    }
                    if (positiveButton != null) {
                        positiveButton.setTypeface(GoPlay.getInstance().theme.font.bold);
                        positiveButton.setTextColor(GoPlay.getInstance().theme.color_2.primary);
                    }
                    if (neutralButton != null) {
                        // The neutral button gets the regular font, while the positive and
                        // negative buttons get the bold one; all three share the same colour.
                        neutralButton.setTypeface(GoPlay.getInstance().theme.font.regular);
                        neutralButton.setTextColor(GoPlay.getInstance().theme.color_2.primary);
                    }
                }
            });
        }

        return mAlertDialog;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Example: dialog A is created, then dialog B; when A is destroyed, sCallbackOwner is B,
        // so B's listener stays in place.
        if (sCallbackOwner == this) {
            mCallback = null;
            sCallbackOwner = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported through onCancelClicked, so the listener cannot tell it apart from
        // a negative button press.
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancelClicked(GenericAlertDialog.this);
        }
    }

    @Override
    public void show() {

        // Needs onCreateDialog to have run first, since mAlertDialog is created there; the buttons
        // are looked up only after the dialog is shown.
        mAlertDialog.show();

        // Disable the buttons that have no title
        if (mPositiveTitle == null) {
            // A button whose title was null is disabled, so it cannot fire the listener.
            mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        if (mNegativeTitle == null) {
            mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        }
        if (mNeutralTitle == null) {
            mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        }
    }
}
