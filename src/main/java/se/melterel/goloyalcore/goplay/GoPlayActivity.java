/*
 * Hosts the GoPlay screen. On creation it checks the launch intent, shows a loading fragment and
 * spinner, waits for the theme (loading it if needed), then signs the user in and swaps in the
 * start fragment. Sign-in reuses a session id stored for the username; otherwise it calls the
 * login endpoint, and on an unauthorized error it creates or reuses an anonymous session,
 * registers the customer, and logs in once more with no further fallback. The toolbar scan button
 * opens a QR scanner, and a successful scan sends a spend request that ends in reward popups for
 * pending challenges, or in a plain success popup when there are none. The session id set on the
 * shared core object carries state between these steps.
 */
package se.melterel.goloyalcore.goplay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.util.List;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.guide.GuideActivity;
import se.melterel.goloyalcore.goplay.models.Coupon;
import se.melterel.goloyalcore.goplay.qr.FeedbackDialogFragment;
import se.melterel.goloyalcore.goplay.qr.FeedbackViewBonusReceived;
import se.melterel.goloyalcore.goplay.qr.FeedbackViewCoupon;
import se.melterel.goloyalcore.goplay.qr.FeedbackViewQrSuccess;
import se.melterel.goloyalcore.goplay.qr.QrScannerActivity;
import se.melterel.goloyalcore.goplay.start.LoadingFragment;
import se.melterel.goloyalcore.goplay.start.StartFragment;
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.models.Customer;
import se.melterel.goloyalcore.models.CustomerInfo;
import se.melterel.goloyalcore.models.LoginBody;
import se.melterel.goloyalcore.models.SpendBody;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.qr.Qr;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.responses.LoginResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Constants;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

public class GoPlayActivity extends GoPlayBaseActivity {

	private static final String TAG = GoPlayActivity.class.getSimpleName();
	public static final String ARG_SKIP_LOGIN = "arg_skip_login";

	/**
	 * These three keys must all be present unless ARG_SKIP_LOGIN is true; if any is missing the
	 * activity logs and finishes.
	 */
	static final String ARG_CUSTOMER_INFO = "arg_customer_info";
	static final String ARG_USER_NAME = "arg_user_name";
	static final String ARG_PASSWORD = "arg_password";

	/**
	 * onActivityResult matches this code to recognise results coming back from the QR scanner.
	 */
	private static final int REQUEST_CODE_QR_SCANNER = 12345;

	/**
	 * These are filled from the intent only when login is not skipped, and logIn and register read
	 * them. With skipped login they stay null.
	 */
	private CustomerInfo mCustomerInfo;
	private String mUsername;
	private String mPassword;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// The layout is set before super.onCreate because the base onCreate finds the toolbar
		// views with findViewById, which needs the layout already inflated.
		setContentView(R.layout.goplay_activity_main);
		super.onCreate(savedInstanceState);

		// The base onCreate returns early in this same case and leaves its view fields null, so
		// finishing here keeps the code below from using them. The zero transitions close the
		// screen without animation.
		if (!GoPlay.getInstance().isInited()) {
			finish();
			overridePendingTransition(0, 0);
			return;
		}

		// A restart intent clears every stored session id and closes without showing anything.
		if (getIntent().getBooleanExtra("arg_is_restart", false)) {
			GoPlay.getInstance().clearUserSessionIds();
			finish();
			return;
		}

		final boolean skipLogin = getIntent().getBooleanExtra(ARG_SKIP_LOGIN, false);
		if (!skipLogin) {
			final Intent intent = getIntent();
			mCustomerInfo = (CustomerInfo) intent.getSerializableExtra(ARG_CUSTOMER_INFO);
			mUsername = intent.getStringExtra(ARG_USER_NAME);
			mPassword = intent.getStringExtra(ARG_PASSWORD);

			if (mCustomerInfo == null || mUsername == null || mPassword == null) {
				Log.e(TAG, "onCreate: ARG_CUSTOMER_INFO, ARG_USER_NAME and ARG_PASSWORD must be not set on intent");
				finish();
				return;
			}

			// The customer info is handed to the GoPlay singleton only on the login path.
			GoPlay.getInstance().setCustomerInfo(mCustomerInfo);
		}

		mGoLoyalCore.setUserLoggedIn(true);

		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startQrScanPurchase();
			}
		});
		// This replaces the base listener, which called finish, so back now goes through
		// onBackPressed and pops a fragment back-stack entry first when one exists.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GoPlayActivity.this, GuideActivity.class));
			}
		});

		// The loading fragment sits on a cleared stack while the spinner covers the theme load.
		setFragment(LoadingFragment.newInstance(), true);
		displayProgressDialog(true, null, getString(R.string.goplay_loading, GoPlay.getInstance().getProductName()));
		// The toolbar keeps the primary colour only until the theme is ready, when onThemeLoaded
		// makes it transparent.
		mToolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.goPlayPrimary));
		if (GoPlay.getInstance().isThemeLoaded()) {
			onThemeLoaded(!skipLogin);
		} else {
			GoPlay.getInstance().loadTheme(new GoPlay.LoadThemeCallback() {
				@Override
				public void onSuccess() {
					onThemeLoaded(!skipLogin);
				}

				@Override
				public void onError(int code, String msg) {
					// Update-required and invalid-theme errors keep their code so the handler can
					// treat them specifically. Every other failure shows the generic unavailable
					// message with the product name.
					if (code == Constants.ERR_NEED_TO_UPDATE_APP || code == Constants.ERR_THEME_INVALID) {
						mErrorHandler.handle(code, msg);
					} else {
						mErrorHandler.handle(getString(R.string.goplay_error_unavailable,
								GoPlay.getInstance().getProductName()));
					}
				}
			});
		}
	}

	public void startQrScanPurchase() {
		final Intent qrScannerIntent = new Intent(GoPlayActivity.this, QrScannerActivity.class);
		qrScannerIntent.putExtra("arg_title", getString(R.string.goplay_title_scan_purchase));
		// The result arrives in onActivityResult under REQUEST_CODE_QR_SCANNER.
		startActivityForResult(qrScannerIntent, REQUEST_CODE_QR_SCANNER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_QR_SCANNER) {
			if (resultCode == RESULT_OK) {
				Qr qr = null;
				// The scanned code travels as the serializable "qr_extra". If it is missing or
				// null, handling ends without any message.
				if (data.getExtras() != null) {
					qr = (Qr) data.getExtras().getSerializable("qr_extra");
				}
				if (qr != null) {
					spendOnStore(qr);
				}
			} else if (resultCode == RESULT_CANCELED && data != null) {
				final String message = data.getStringExtra("message_extra");
				if (message != null) {
					mErrorHandler.handle(message);
				}
			}
		}
	}

	private void spendOnStore(Qr qr) {
		// The fragment is captured before the request, so the same instance gets onSpendComplete
		// even if the shown fragment changes while the request runs. The instanceof test already
		// excludes null.
		final Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null && currentFragment instanceof StartFragment) {
			((StartFragment) currentFragment).onSpendStarted();
		}

		displayProgressDialog(true, null, getString(R.string.goplay_generic_loading));
		mGoLoyalCore.getWebApi().spend(qr.getStoreId(), new SpendBody("qr", qr.getCode(), GoPlayActivity.this),
				new ResponseCallback<BasicResponse>() {
					@Override
					public void onSuccess(BasicResponse response) {
						displayProgressDialog(false);
						// checkChallengesToNotify returns true only when it showed at least one
						// reward popup, and the generic success popup appears only when it did
						// not.
						if (!checkChallengesToNotify())
							showQrSuccessPopup();
						if (currentFragment != null && currentFragment instanceof StartFragment) {
							((StartFragment) currentFragment).onSpendComplete();
						}
					}
					@Override
					public void onError(int code, String msg) {
						// On failure the start fragment gets onSpendStarted but never
						// onSpendComplete.
						displayProgressDialog(false);
						mErrorHandler.handle(code, msg);
					}
				});
	}

	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.content_main);
	}

	/**
	 * The title font, spinner colour and background all read the loaded theme, so they run only
	 * here. A false logIn goes straight to the start screen without any network login.
	 */
	private void onThemeLoaded(boolean logIn) {
		mToolBar.setBackgroundColor(Color.TRANSPARENT);

		mTitle.setTypeface(GoPlay.getInstance().theme.font.regular);
		setProgressDialogColor();
		loadBackground();
		if (logIn) {
			logIn(true);
		} else {
			onSuccessfulLogin();
		}
	}

	/**
	 * tryRegisterOnError is true on the first attempt. register passes false, so a second
	 * unauthorized error goes to the error handler and the login and register cycle stops.
	 */
	private void logIn(final boolean tryRegisterOnError) {
		// The core session is cleared first, so a stale id is never left in place while the lookup
		// or the login call runs.
		mGoLoyalCore.setSessionId("");
		final String savedSessionId = GoPlay.getInstance().sessionIdForUser(mUsername);
		// A stored non-empty id is used without asking the server whether it is still valid.
		if (savedSessionId != null && !savedSessionId.isEmpty()) {
			Log.d(TAG, "logIn: found session id for user.");
			mGoLoyalCore.setSessionId(savedSessionId);
			onSuccessfulLogin();
		} else {
			mGoLoyalCore.getWebApi().logIn(new LoginBody(mUsername, mPassword), new ResponseCallback<LoginResponse>() {
				@Override
				public void onSuccess(LoginResponse response) {
					mGoLoyalCore.setSessionId(response.getSessionId());
					// The id is stored per username, so the next launch for the same user skips
					// the login request.
					GoPlay.getInstance().saveSessionIdForUser(response.getSessionId(), mUsername);
					Log.d(TAG, "logIn: user successfully logged in.");
					onSuccessfulLogin();
				}

				@Override
				public void onError(int code, String msg) {
					if (code == Constants.ERR_UNAUTHORIZED && tryRegisterOnError) {
						createUser();
					} else {
						mErrorHandler.handle(code, msg);
					}
				}
			});
		}
	}

	/**
	 * The scan and info buttons become visible only here. The start fragment replaces the loading
	 * fragment and the back stack is cleared.
	 */
	private void onSuccessfulLogin() {
		mScanButton.setVisibility(View.VISIBLE);
		mInfoButton.setVisibility(View.VISIBLE);
		setFragment(StartFragment.newInstance(), true);
		displayProgressDialog(false);
	}

	/**
	 * The anonymous id serves as the session id for registering. It is kept in Preferences so a
	 * retry reuses it instead of creating another, and an empty stored value means there is none.
	 */
	private void createUser() {
		String anonymousId = Preferences.getAnonymousId();
		if (anonymousId.isEmpty()) {
			mGoLoyalCore.getWebApi().createAnonymous(new ResponseCallback<String>() {
				@Override
				public void onSuccess(String sessionId) {
					mGoLoyalCore.setSessionId(sessionId);
					Preferences.setAnonymousId(sessionId);
					register();
				}
				@Override
				public void onError(int code, String msg) {
					mErrorHandler.handle(code, msg);
				}
			});
		} else {
			mGoLoyalCore.setSessionId(anonymousId);
			register();
		}
	}

	@Override
	public void displayProgressDialog(boolean display, final String title, final String msg) {
		// mIsLoading follows the requested state even when the dialog is only being hidden.
		mIsLoading = display;
		if (mProgressDialog == null) {
			// The dialog is created once and reused. onThemeLoaded colours it again after the
			// theme arrives.
			mProgressDialog = new ProgressDialog(this, getProgressStyle());
			setProgressDialogColor();
		}
		if (display) {
			// Title and message are reset on every show, so a null argument clears text left over
			// from an earlier call.
			mProgressDialog.setTitle(null);
			mProgressDialog.setMessage(null);
			CalligraphyTypefaceSpan typeface = new CalligraphyTypefaceSpan(GoPlay.getInstance().theme.font.regular);
			if (title != null) {
				final SpannableString spannedTitle = new SpannableString(title);
				// The span covers the whole string: for "Loading" it runs from 0 to 7, so every
				// character uses the theme's regular font.
				spannedTitle.setSpan(typeface, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mProgressDialog.setTitle(spannedTitle);
			}
			if (msg != null) {
				final SpannableString spannedMsg = new SpannableString(msg);
				spannedMsg.setSpan(typeface, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mProgressDialog.setMessage(spannedMsg);
			}
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Cancelling with the back key both hides the dialog and performs a back press, which
			// may pop a fragment or close the activity.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					displayProgressDialog(false);
					onBackPressed();
				}
			});
			mProgressDialog.show();
		} else {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public boolean checkChallengesToNotify() {
		super.checkChallengesToNotify();
		// Each voucher in each reward group of each challenge gets its own popup. For example, two
		// challenges with rewards [[a,b],[c]] and [[d]] give four popups. The returned list is
		// then cleared in place. The result is false when no challenge had a voucher.
		List<Challenge> listChallenges = mGoLoyalCore.getChallengesToNotify();
		boolean shownReward = false;
		if (listChallenges.size() > 0) {
			for (Challenge challenge : listChallenges) {
				List<List<Voucher>> listRewards = challenge.getRewards();
				for (List<Voucher> listVouchers : listRewards) {
					for (Voucher voucher : listVouchers) {
						showRewardPopup(voucher);
						shownReward = true;
					}
				}
			}
			listChallenges.clear();
			return shownReward;
		}
		return false;
	}

	/**
	 * This overload fetches the coupon by id, reporting failures through mErrorHandler. The Coupon
	 * overload below sets the data directly.
	 */
	public void showCouponPopup(int couponId) {
		FeedbackViewCoupon feedbackView = new FeedbackViewCoupon(this);
		feedbackView.loadData(couponId, mErrorHandler);
		showFeedbackDialogWithView(feedbackView);
	}

	public void showCouponPopup(Coupon coupon) {
		FeedbackViewCoupon feedbackView = new FeedbackViewCoupon(this);
		feedbackView.setData(coupon);
		showFeedbackDialogWithView(feedbackView);
	}

	public void showQrSuccessPopup() {
		FeedbackViewQrSuccess feedbackViewQrSuccess = new FeedbackViewQrSuccess(this);
		showFeedbackDialogWithView(feedbackViewQrSuccess);
	}

	private void showRewardPopup(Voucher voucher) {
		FeedbackViewBonusReceived feedbackView = new FeedbackViewBonusReceived(this);
		feedbackView.setData(voucher);
		showFeedbackDialogWithView(feedbackView);
	}

	/**
	 * The transaction is added to the back stack, so back dismisses the dialog. Every popup shares
	 * the tag "dialog", so several can open on top of each other.
	 */
	private void showFeedbackDialogWithView(View view) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(null);
		FeedbackDialogFragment dialog = FeedbackDialogFragment.newInstance();
		dialog.setContentView(view);
		dialog.show(ft, "dialog");
	}

	private void setProgressDialogColor() {
		if (mProgressDialog != null) {
			// The default indeterminate drawable is borrowed from a throwaway ProgressBar. mutate
			// keeps the tint off other spinners sharing its state, and SRC_IN repaints its pixels
			// in the theme colour. Nothing happens before the dialog exists.
			final ProgressBar dummyProgressBar = new ProgressBar(GoPlayActivity.this);
			final Drawable progressBarDrawable = dummyProgressBar.getIndeterminateDrawable().mutate();
			progressBarDrawable.setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_IN);
			mProgressDialog.setIndeterminateDrawable(progressBarDrawable);
		}
	}

	private void register() {
		Gson gson = new Gson();

		// The JSON round trip copies the fields whose names match from CustomerInfo into a new
		// Customer.
		Customer customer = gson.fromJson(gson.toJson(mCustomerInfo), Customer.class);
		customer.setUsername(mUsername);
		customer.setPassword(mPassword);

		// The request runs under the anonymous session id that createUser set.
		GoLoyalCore.getInstance().getWebApi().register(customer, "autoverify", new ResponseCallback<BasicResponse>() {
			@Override
			public void onSuccess(BasicResponse response) {
				// logIn(false) stops another register attempt. Clearing the anonymous id means a
				// later createUser asks for a new one.
				logIn(false);
				Preferences.setAnonymousId("");
			}

			@Override
			public void onError(int code, String msg) {
				mErrorHandler.handle(code, msg);
				displayProgressDialog(false);
			}
		});
	}

	public void setFragment(Fragment fragment, boolean clearStack) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Clearing pops every entry right away, before the replace. Otherwise the replace becomes
		// a back-stack entry that back can undo.
		if (clearStack) {
			// clear backstack
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			// add to backstack
			fragmentTransaction.addToBackStack(null);
		}

		fragmentTransaction.replace(R.id.content_main, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
