/*
 * Base fragment that adds no options menu items. When the host is MainActivity, it asks that
 * activity to close its navigation drawer each time the fragment is created.
 */
package fr.zenrevan.chorus.abstracts;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

import fr.zenrevan.chorus.activities.MainActivity;

import timber.log.Timber;

public class AbstractFragmentWithDefaultTopBarre extends AbstractFragment {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Timber.d("onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		
		FragmentActivity fragmentActivity = getActivity();
		// instanceof is already false for null, so hosts that are not a MainActivity skip the
		// drawer call.
		if (fragmentActivity != null && fragmentActivity instanceof MainActivity) {
			((MainActivity) fragmentActivity).shouldCloseDrawer();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
}
