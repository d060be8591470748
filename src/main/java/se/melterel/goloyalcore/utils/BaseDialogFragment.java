package se.melterel.goloyalcore.utils;

import android.app.DialogFragment;

/**
 * Base of the library's dialogs (framework fragments). show() shows the dialog that is already
 * created; subclasses adjust it first.
 */
public class BaseDialogFragment extends DialogFragment {

    public void show() {
        if (getDialog() != null) {
            getDialog().show();
        }
    }
}
