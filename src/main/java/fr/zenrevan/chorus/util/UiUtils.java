package fr.zenrevan.chorus.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UiUtils {

	/**
	 * Hides the input method from window with given {@link EditText} as token
	 * @param context The context from which to get the {@link android.view.inputmethod.InputMethodManager} service
	 * @param editText The {@link EditText} used as token for the method
	 */
	public static void hideKeyboard(Context context, EditText editText) {
		// Fails fast with a bare NullPointerException when either argument is missing.
		if (context == null || editText == null){
			throw new NullPointerException();
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 hide the keyboard even if it was shown explicitly.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

}
