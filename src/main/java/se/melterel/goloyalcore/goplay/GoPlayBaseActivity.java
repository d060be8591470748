/*
 * Gives GoPlay screens a shared toolbar shell. onCreate binds the toolbar views, installs an error
 * handler that reports version-check failures back to this activity, and lays the content under a
 * translucent status bar with the toolbar pushed down by the status bar height. Subclasses must
 * set their content view before calling super.onCreate, because the view lookups use findViewById.
 * A failed version check shows an update dialog whose buttons open the store listing or close the
 * activity.
 */
package se.melterel.goloyalcore.goplay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.GenericAlertDialog;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class GoPlayBaseActivity extends BaseActivity implements ErrorHandler.OnVersionCheckFailListener, GenericAlertDialog.OnDialogFragmentClickListener {

	private static final String TAG = GoPlayBaseActivity.class.getSimpleName();
	private static final String DIALOG_UPDATE = "dialog_update";
	/**
	 * The market scheme opens the store app. The https form is the fallback when no app handles
	 * that scheme.
	 */
	private static final String DETAIL_URL = "market://details?id=%s";
	private static final String PLAY_URL = "https://play.google.com/store/apps/details?id=%s";

	public Toolbar mToolBar;
	public TextView mTitle;
	public View mLine;

	public ImageButton mHomeButton;
	public ImageButton mBackButton;
	public ImageButton mScanButton;
	public ImageButton mInfoButton;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning here leaves every view field and mErrorHandler null, so subclasses must test
		// the same condition before using them.
		if (!GoPlay.getInstance().isInited()) {
			return;
		}

		mToolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolBar);

		mHomeButton = (ImageButton) findViewById(R.id.toolbar_home_button);
		mScanButton = (ImageButton) findViewById(R.id.toolbar_scan_button);
		mInfoButton = (ImageButton) findViewById(R.id.toolbar_info_button);

		mBackButton = (ImageButton) findViewById(R.id.toolbar_back_button);
		mTitle = (TextView) findViewById(R.id.toolbar_title);
		mLine = findViewById(R.id.toolbar_line);

		// By default back simply finishes the activity. GoPlayActivity replaces this listener.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mErrorHandler = new ErrorHandler(this);
		mErrorHandler.setOnVersionCheckFailListener(this);

		// Draw under a translucent status bar and push the toolbar down below it
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		// The cast requires the toolbar's parent to be a RelativeLayout. The margin keeps the
		// toolbar below the status bar that the translucent flag lets content draw under.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolBar.getLayoutParams();
		params.topMargin = getStatusBarHeight();
	}

	//Helper method to get statusbar height
	private int getStatusBarHeight() {
		int result = 0;
		// The platform dimension is looked up by name. If it is not found the result stays 0 and
		// the toolbar gets no offset.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void loadBackground() {
		ImageView backgroundView = (ImageView) findViewById(R.id.goplay_background);
		GlideImageLoader.load(this, GoPlay.getInstance().theme.image.background, backgroundView, true);
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null title hides both the title and the divider line. A non-null title uses the
		// theme's bold font.
		if (title != null) {
			mTitle.setText(title);
			mTitle.setTypeface(GoPlay.getInstance().theme.font.bold);
			mTitle.setVisibility(View.VISIBLE);
			mLine.setVisibility(View.VISIBLE);
		} else {
			mTitle.setText("");
			mTitle.setVisibility(View.GONE);
			mLine.setVisibility(View.GONE);
		}
	}

	public void showBackButton(boolean show) {
		// The back and home buttons are shown one at a time, never together.
		if (show) {
			mBackButton.setVisibility(View.VISIBLE);
			mHomeButton.setVisibility(View.GONE);
		} else {
			mBackButton.setVisibility(View.GONE);
			mHomeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void sessionIdLoaded() {
	}

	/**
	 * The base shows no reward popups and reports none. GoPlayActivity overrides this.
	 */
	@Override
	public boolean checkChallengesToNotify() {
		return false;
	}

	@Override
	public void onVersionCheckFailed() {
		GenericAlertDialog dialog = GenericAlertDialog.newInstance(
				this,
				getString(R.string.goplay_version_check_fail_title),
				getString(R.string.goplay_version_check_fail_message, GoPlay.getInstance().getProductName()),
				getString(R.string.goplay_version_check_fail_update),
				getString(R.string.goplay_version_check_fail_cancel),
				null
		);

		// The DIALOG_UPDATE tag is how onOkClicked and onCancelClicked recognise this dialog among
		// others.
		dialog.show(getFragmentManager(), DIALOG_UPDATE);
	}

	@Override
	public void onOkClicked(GenericAlertDialog dialog) {
		if (dialog.getTag().equals(DIALOG_UPDATE)) {
			// ErrorHandler.reset runs on both the update and cancel paths before the activity
			// finishes.
			ErrorHandler.reset();

			String appPackageName = getPackageName();
			try {
				// The store app's URI is tried first. ActivityNotFoundException means no app
				// handles it, so the web listing opens instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(DETAIL_URL, appPackageName))));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(PLAY_URL, appPackageName))));
			}

			finish();
		}
	}

	@Override
	public void onCancelClicked(GenericAlertDialog dialog) {
		if (dialog.getTag().equals(DIALOG_UPDATE)) {
			ErrorHandler.reset();
			finish();
		}
	}

	@Override
	public void onNeutralClicked(GenericAlertDialog dialog) {

	}

}
