/*
 * Base fragment that looks up views inside the fragment's own view and, for subclasses that opt
 * in, registers with the event bus between attach and detach.
 */
package fr.zenrevan.chorus.abstracts;

import android.content.Context;
import android.view.View;

import com.trello.rxlifecycle2.components.support.RxFragment;

import fr.zenrevan.chorus.eventbus.BusProvider;

import timber.log.Timber;

public class AbstractFragment extends RxFragment {

	/**
	 * Returns null before onCreateView has produced a view or after the view is destroyed.
	 */
	public <T extends View> T findViewById(int id) {
		if (getView() != null) {
			return getView().findViewById(id);
		} else {
			return null;
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Subclasses opt in by overriding registerBus to return true; a registration error is
		// logged, not thrown.
		if(registerBus()) {
			try {
				BusProvider.getInstance().register(this);
			} catch (Exception e) {
				Timber.e(e, "Error");
			}
		}
	}

	@Override
	public void onDetach() {
		if(registerBus()) {
			try {
				BusProvider.getInstance().unregister(this);
			} catch (Exception e) {
				Timber.e(e, "Error");
			}
		}
		// Unregisters before super.onDetach, the reverse of the attach order.
		super.onDetach();
	}



	public boolean registerBus(){
		return false;
	}
}
