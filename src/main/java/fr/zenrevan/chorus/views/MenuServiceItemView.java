/*
 * Lays out a picto and a title built in code, with no layout file: 12dp padding around and between
 * them and a 24dp square picto. Selection swaps the picto's image URL, loaded through ImageLoader;
 * clicks do nothing until both a service and a callback are set.
 */
package fr.zenrevan.chorus.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.model.Service;

/**
 * Entry of the navigation drawer for one of the centre's menu services: its picto (the selected
 * one while selected) and its title. A tap hands the service to the callback (MainActivity).
 */
public class MenuServiceItemView extends LinearLayout {

	public interface Callback {
		void onMenuServiceClicked(Service service);
	}

	private final ImageView mPicto;
	private final TextView mTitle;
	private Service mService;
	private Callback mCallback;

	public MenuServiceItemView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// dp are converted to pixels with the screen density: at density 2, 12dp become 24px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		setPadding(padding, padding, padding, padding);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
		mPicto = new ImageView(context);
		addView(mPicto, new LayoutParams(size, size));
		mTitle = new TextView(context);
		mTitle.setPadding(padding, 0, 0, 0);
		addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(v -> {
			if (mCallback != null && mService != null) {
				mCallback.onMenuServiceClicked(mService);
			}
		});
	}

	public void setData(Service service) {
		mService = service;
		// service must not be null here, since its title is read at once.
		mTitle.setText(service.getTitle());
		showPicto();
	}

	public Service getData() {
		return mService;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public void setSelected(boolean selected) {
		// Compared before the super call, since afterwards isSelected() already returns the new
		// value; the picto is reloaded only on a real change.
		boolean changed = selected != isSelected();
		super.setSelected(selected);
		if (changed) {
			showPicto();
		}
	}

	private void showPicto() {
		// Before setData there is no URL to load.
		if (mService != null) {
			String url = isSelected() ? mService.getPictoMenuSelectedUrl() : mService.getPictoMenuUrl();
			ImageLoader.getInstance().displayImage(url, mPicto);
		}
	}
}
