/*
 * Shows the back side of a deal passed in the launching intent and lets the user use it, toggle it
 * in preferences, share it or view its shops on a map. onCreate reads the parcelable deal, binds
 * every view, then initGui fills the layout by deal kind and wires the bottom bar by whether
 * bounded shops exist. Network actions go through the Actions singleton with
 * ExtendedRequestListener callbacks, sharing mRequestOnGoing and the progress bar, which unlockUI
 * resets. Confirming a single-usage deal records its id locally, returns RESULT_OK with a
 * "dealUsed" flag, posts a home refresh and finishes after the counter request ends either way.
 */
package fr.zenrevan.chorus.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.wnafee.vector.compat.VectorDrawable;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.ExtendedRequestListener;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.model.detailed.GoodDealDetailed;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.services.RSiBeaconKlepierreSharedArea;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.AnalyticsUtils.KLATClick;
import fr.zenrevan.chorus.views.ObservableScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoodDealVersoActivity extends FullScreenOnScrollActivity implements View.OnClickListener, CustomActionBar {

	/**
	 * Extras key under which the launcher must put the GoodDealDetailed parcelable; onCreate
	 * throws when it is absent.
	 */
	public static final String GOOD_DEAL_DETAILED_KEY = "good_deal_detailed_key";

	/**
	 * Set only when the intent carries "good_deal_deeplink"; while null, analytics clicks are
	 * recorded under the non-beacon variants.
	 */
	private DeepLink deeplink = null;

	private ObservableScrollView mScrollView;
	private FrameLayout mControlsView;
	private TextView mTextViewTitle;
	private TextView mTextViewAddPref;
	private TextView mTextViewCguHelp;
	private TextView mTextViewBpTitle;
	private TextView mTextViewShare;
	private ImageView mShopImg;
	private ImageView mQrCodeImg;
	private ImageButton mImageButtonShare;
	private ImageButton mImageButtonMap;
	private ImageButton mImageButtonAddToCourse;
	private View mLayoutShopActions;
	/**
	 * Deal being shown; assigned once in onCreate and read by every handler below.
	 */
	private GoodDealDetailed mGoodDealDetailed;
	private ImageView mConsumeButton;
	private ImageView mCoeur;
	private LinearLayout mShopsSettingsView;
	private SmoothProgressBar mProgress;

	private LayoutInflater mInflater;
	/**
	 * Last dialog returned by displayShopOnMap, kept so onDestroy can dismiss it if it is still
	 * showing.
	 */
	private Dialog mDialog;
	/**
	 * Shops loaded in initGui; null or empty switches the bottom bar to share-only mode.
	 */
	private List<ShopLight> mShopLightList;

	/**
	 * Mirrors the heart icon: true after checkFavoriteShop, false after unCheckFavoriteShop;
	 * onAddFavoriteClick uses it to choose between add and remove.
	 */
	private boolean mIsChecked = false;
	/**
	 * Blocks overlapping preference requests; set from the boolean each Actions call returns and
	 * cleared only by unlockUI inside the callbacks.
	 */
	private boolean mRequestOnGoing = false;

	/**
	 * Reference to the activity usable inside anonymous listeners, where this means the listener.
	 */
	private final GoodDealVersoActivity me = this;

	/**
	 * Handles both buttons of the confirmation dialog built in onUseDeal.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { // confirm use bon plan
                                                                                                    // dialog listener
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				// The id is checked before adding, so confirming the same deal twice leaves a
				// single entry in the stored list.
				ArrayList<Integer> usedDealsSettings = SharedPreferencesStorage.getUsedDealsSettings();
				if (!usedDealsSettings.contains(mGoodDealDetailed.getId())) {
					usedDealsSettings.add(mGoodDealDetailed.getId());
					SharedPreferencesStorage.setUsedDealsSettings(usedDealsSettings);
				}
				dialog.cancel();
				// Reuses the launching intent as result data, so the caller gets the original
				// extras plus the dealUsed flag.
				Intent intent = getIntent();
				intent.putExtra("dealUsed", true);
				setResult(Activity.RESULT_OK, intent);
				if (deeplink != null && deeplink.isFromBeacon()) {
					AnalyticsUtils.getInstance().click(KLATClick.KLATClick_Utiliser_le_bon_plan_beacon_TITLE_oui,
							AnalyticsUtils.buildParam("TITLE", mGoodDealDetailed.getTitle()));
				} else {
					AnalyticsUtils.getInstance().click(KLATClick.KLATClick_Utiliser_le_bon_plan_nonbeacon_TITLE_oui,
							AnalyticsUtils.buildParam("TITLE", mGoodDealDetailed.getTitle()));
				}

				// Posted before the network call, so the home refresh happens whatever the counter
				// request returns.
				BusProvider.getInstance().post(new Event.RefreshAndResetHome());

				// Any exception from the cast or the call is only printed, and the flow still
				// reaches the counter increment.
				try {
					((RSiBeaconKlepierreSharedArea) App.getBeaconManager().getSharedAreaDatasource())
							.markDealAsUsed(mGoodDealDetailed.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Progress stays visible while the counter request runs; every callback hides it
				// through unlockUI and then finishes, so the screen closes on success, failure or
				// no network alike.
				mProgress.setVisibility(View.VISIBLE);
				Actions.getInstance().incrementDealCounter(me, mGoodDealDetailed, new ExtendedRequestListener() {
					@Override
					public void onRequestNonetwork() {
						Toast.makeText(GoodDealVersoActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT)
								.show();
						unlockUI();
						finish();
					}

					@Override
					public void onRequestFailure(SpiceException exception) {
						Toast.makeText(GoodDealVersoActivity.this, R.string.insertion_failed, Toast.LENGTH_SHORT).show();
						unlockUI();
						finish();
					}

					@Override
					public void onRequestSuccess(Boolean result) {
						unlockUI();
						finish();
					}
				});
				break;
			case DialogInterface.BUTTON_NEGATIVE:

				// Declining only closes the dialog and logs the analytics click; no stored state
				// or result changes.
				dialog.cancel();
				if (deeplink != null && deeplink.isFromBeacon()) {
					AnalyticsUtils.getInstance().click(KLATClick.KLATClick_Utiliser_le_bon_plan_beacon_TITLE_non,
							AnalyticsUtils.buildParam("TITLE", mGoodDealDetailed.getTitle()));
				} else {
					AnalyticsUtils.getInstance().click(KLATClick.KLATClick_Utiliser_le_bon_plan_nonbeacon_TITLE_non,
							AnalyticsUtils.buildParam("TITLE", mGoodDealDetailed.getTitle()));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		// A missing extras bundle or deal parcelable aborts creation before any view is bound.
		if (bundle == null || bundle.getParcelable(GOOD_DEAL_DETAILED_KEY) == null) {
			throw new IllegalArgumentException("A GoodDeal have to be passed in parameters of GoodDealActivity");
		} else if (bundle.containsKey("good_deal_deeplink")) {
			deeplink = bundle.getParcelable("good_deal_deeplink");
		}
		mGoodDealDetailed = bundle.getParcelable(GoodDealVersoActivity.GOOD_DEAL_DETAILED_KEY);

		setContentView(R.layout.activity_good_deal_verso);
		mProgress = (SmoothProgressBar) findViewById(R.id.progress);
		// Tints the progress bar with the center's main color, as the icons set later are tinted.
		mProgress.setSmoothProgressDrawableColor(SharedPreferencesStorage.getCenter().getMainColor());
		mScrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
		mControlsView = (FrameLayout) findViewById(R.id.layout_bottom_bar);

		mTextViewTitle = (TextView) findViewById(R.id.text_view_title);
		mTextViewBpTitle = (TextView) findViewById(R.id.text_view_bp_title);
		mTextViewAddPref = (TextView) findViewById(R.id.text_view_add_pref);
		mTextViewCguHelp = (TextView) findViewById(R.id.text_view_cgu_text_help);
		mShopImg = (ImageView) findViewById(R.id.image_view_shop);
		mQrCodeImg = (ImageView) findViewById(R.id.image_view_qrcode);
		mConsumeButton = (ImageView) findViewById(R.id.button_consume_bp);
		mCoeur = (ImageView) findViewById(R.id.image_view_coeur);
		mShopsSettingsView = (LinearLayout) findViewById(R.id.layout_add_shop_settings);
		mLayoutShopActions = findViewById(R.id.layout_shop_actions);
		mTextViewShare = (TextView) findViewById(R.id.text_view_share);
		mImageButtonShare = (ImageButton) findViewById(R.id.image_button_share);
		mImageButtonMap = (ImageButton) findViewById(R.id.image_button_map);
		mImageButtonAddToCourse = (ImageButton) findViewById(R.id.image_button_add_to_course);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Must run after all findViewById calls, because initGui and its helpers read these
		// fields.
		initGui();

		// Same view id as mControlsView; only its background is tinted here.
		View layoutBottomBar = findViewById(R.id.layout_bottom_bar);
		if (layoutBottomBar != null) {
			layoutBottomBar.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing avoids leaking the map dialog window when the activity is destroyed while it
		// is open.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public ObservableScrollView getObservableScrollView() {
		return mScrollView;
	}

	@Override
	public View getControlsView() {
		return mControlsView;
	}

	@Override
	public void onClick(View v) {
		// mControlsView receives clicks only in the share-only bar set up by initBottomBar, so
		// both routes open the share intent.
		if (v == mImageButtonShare || v == mControlsView) {
			Actions.getInstance().displayShareIntent(this, mGoodDealDetailed);
		} else if (v == mImageButtonMap) {
			// The returned dialog may be null and is shown only when present; the field keeps it
			// for onDestroy.
			mDialog = Actions.getInstance().displayShopOnMap(this, mShopLightList);
			if (mDialog != null) {
				mDialog.show();
			}
		} else if (v == mImageButtonAddToCourse) {
			// Taps are ignored while any preference request is pending.
			if (!mRequestOnGoing) {
				// The returned boolean says whether a request started; when false, the flag stays
				// false and no progress is shown, so a later tap can retry.
				mRequestOnGoing = Actions.getInstance().addGoodDealToPreference(GoodDealVersoActivity.this,
						mGoodDealDetailed, new ExtendedRequestListener() {
							@Override
							public void onRequestNonetwork() {
								Toast.makeText(GoodDealVersoActivity.this, R.string.network_unavailable,
										Toast.LENGTH_SHORT).show();
								unlockUI();
							}

							@Override
							public void onRequestFailure(SpiceException exception) {
								Toast.makeText(GoodDealVersoActivity.this, R.string.insertion_failed,
										Toast.LENGTH_SHORT).show();
								unlockUI();
							}

							@Override
							public void onRequestSuccess(Boolean result) {
								Toast.makeText(GoodDealVersoActivity.this, R.string.insertion_succeeded,
										Toast.LENGTH_SHORT).show();
								unlockUI();
							}
						});
				if (mRequestOnGoing) {
					mProgress.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * The information layout is set first, then shops are loaded, then the bottom bar, which
	 * depends on that list.
	 */
	private void initGui() {
		initInformationLayout();
		mShopLightList = DataHandler.getInstance().loadShopsList(
				DataHandler.ShopsListType.FOR_LIST_BOUNDEDTOSHOP, mGoodDealDetailed);
		initBottomBar();
	}

	private void initInformationLayout() {
		// Brand ids of the deal's bounded shops; with none, the favorite row is hidden with
		// INVISIBLE, keeping its space, and mIsChecked stays false.
		Integer[] shopsBrand = mGoodDealDetailed.getBoundedShopsFavoriteBrandIds();
		if (shopsBrand == null || shopsBrand.length == 0) {
			mShopsSettingsView.setVisibility(View.INVISIBLE);
		} else {
			ArrayList<Integer> favoriteBrandIds = SharedPreferencesStorage.getFavoriteShopsAsArrayOfBrandsIds();
			// Checked when any shop brand is among stored favorites: brands [3,7] with favorites
			// [7,9] share 7, so checked; with favorites [1], or null favorites, unchecked.
			if (favoriteBrandIds == null || Collections.disjoint(Arrays.asList(shopsBrand), favoriteBrandIds)) {
				unCheckFavoriteShop();
			} else {
				checkFavoriteShop();
			}
		}

		mTextViewTitle.setText(mGoodDealDetailed.getTitle());

		// Branches are tested in this order, so a partner deal gets the download layout whatever
		// its other flags; only the partner and single-usage branches show the consume button.
		if (mGoodDealDetailed.isPartner()) {
			Drawable downdrawable = VectorDrawable.getDrawable(this, R.drawable.ic_download);
			downdrawable.setColorFilter(new PorterDuffColorFilter(SharedPreferencesStorage.getCenter().getMainColor(),
					PorterDuff.Mode.SRC_IN));
			mConsumeButton.setImageDrawable(downdrawable);
			mConsumeButton.setVisibility(View.VISIBLE);
			// Partner deals show the partner logo in the shop image slot instead of the shop
			// image.
			ImageLoader.getInstance().displayImage(mGoodDealDetailed.getPartnerLogo(), mShopImg);
			mTextViewBpTitle.setText(getResources().getString(R.string.good_deal_download_partner));
		} else if (mGoodDealDetailed.isSingleUsage()) {
			mTextViewBpTitle.setText(getResources().getString(R.string.good_deal_present_at_cashier));
			ImageLoader.getInstance().displayImage(mGoodDealDetailed.getShopImageUrl(), mShopImg);
			Drawable checkdrawable = VectorDrawable.getDrawable(this, R.drawable.ic_button_ok);
			checkdrawable.setColorFilter(new PorterDuffColorFilter(SharedPreferencesStorage.getCenter().getMainColor(),
					PorterDuff.Mode.SRC_IN));
			mConsumeButton.setImageDrawable(checkdrawable);
			mConsumeButton.setVisibility(View.VISIBLE);
			// Only the single-usage layout shows the terms help text.
			mTextViewCguHelp.setVisibility(View.VISIBLE);
		} else if (mGoodDealDetailed.isQrCode()) {
			ImageLoader.getInstance().displayImage(mGoodDealDetailed.getShopImageUrl(), mShopImg);
			mQrCodeImg.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(mGoodDealDetailed.getQRCode(), mQrCodeImg);
		} else {
			ImageLoader.getInstance().displayImage(mGoodDealDetailed.getShopImageUrl(), mShopImg);
			mTextViewBpTitle.setText(getResources().getString(R.string.good_deal_cgu_text1));
			mQrCodeImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps icon, label and mIsChecked in step; the filled heart is tinted with the center's main
	 * color.
	 */
	private void checkFavoriteShop() {
		Drawable heartFull = VectorDrawable.getDrawable(this, R.drawable.ic_heart_fill);
		heartFull.setColorFilter(new PorterDuffColorFilter(SharedPreferencesStorage.getCenter().getMainColor(),
				PorterDuff.Mode.SRC_IN));
		mCoeur.setImageDrawable(heartFull);
		mTextViewAddPref.setText(R.string.remove_shop_from_favorite);
		mIsChecked = true;
	}

	/**
	 * Counterpart of checkFavoriteShop: bordered heart tinted dark gray, add label, flag cleared.
	 */
	private void unCheckFavoriteShop() {
		Drawable heartGrey = VectorDrawable.getDrawable(this, R.drawable.ic_heart_border);
		heartGrey.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.dark_gray),
				PorterDuff.Mode.SRC_IN));
		mCoeur.setImageDrawable(heartGrey);
		mTextViewAddPref.setText(R.string.add_shop_settings);
		mIsChecked = false;
	}

	private void initBottomBar() {
		// With no bounded shops the whole bar becomes one share target with a foreground drawable;
		// otherwise the separate share, map and add buttons are made visible and wired.
		if (mShopLightList == null || mShopLightList.isEmpty()) {
			mControlsView.setOnClickListener(this);
			mControlsView.setForeground(getResources().getDrawable(R.drawable.bkg_default));
			mTextViewShare.setVisibility(View.VISIBLE);
		} else {
			mLayoutShopActions.setVisibility(View.VISIBLE);
			mImageButtonShare.setOnClickListener(this);
			mImageButtonMap.setOnClickListener(this);
			mImageButtonAddToCourse.setOnClickListener(this);
		}
	}

	/**
	 * Called from every request callback; hides progress and releases the request lock so new taps
	 * are accepted.
	 */
	private void unlockUI() {
		mProgress.setVisibility(View.INVISIBLE);
		mRequestOnGoing = false;
	}

	/**
	 * Signature taking a View fits the android:onClick layout attribute.
	 */
	public void onAddFavoriteClick(View v) {
		if (mRequestOnGoing) {
			return;
		}
		// The heart is toggled right after the request is issued; failure and no-network callbacks
		// restore the previous state, while success only unlocks.
		if (!mIsChecked) {
			mRequestOnGoing = Actions.getInstance().addGoodDealToPreference(GoodDealVersoActivity.this,
					mGoodDealDetailed, new ExtendedRequestListener() {
						@Override
						public void onRequestNonetwork() {
							Toast.makeText(GoodDealVersoActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT)
									.show();
							unlockUI();
							unCheckFavoriteShop();
						}

						@Override
						public void onRequestFailure(SpiceException exception) {
							Toast.makeText(GoodDealVersoActivity.this, R.string.add_shop_failed, Toast.LENGTH_SHORT)
									.show();
							unlockUI();
							unCheckFavoriteShop();
						}

						@Override
						public void onRequestSuccess(Boolean result) {
							Toast.makeText(GoodDealVersoActivity.this, R.string.add_shop_success, Toast.LENGTH_SHORT)
									.show();
							unlockUI();
						}
					});
			checkFavoriteShop();
		} else {
			// Mirror of the add branch: unchecked at once, rechecked if the removal fails or no
			// network is available.
			mRequestOnGoing = Actions.getInstance().removeGoodDealFromPreference(GoodDealVersoActivity.this,
					mGoodDealDetailed, new ExtendedRequestListener() {
						@Override
						public void onRequestNonetwork() {
							Toast.makeText(GoodDealVersoActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT)
									.show();
							unlockUI();
							checkFavoriteShop();
						}

						@Override
						public void onRequestFailure(SpiceException exception) {
							Toast.makeText(GoodDealVersoActivity.this, R.string.remove_shop_failed, Toast.LENGTH_SHORT)
									.show();
							unlockUI();
							checkFavoriteShop();
						}

						@Override
						public void onRequestSuccess(Boolean result) {
							Toast.makeText(GoodDealVersoActivity.this, R.string.remove_shop_success, Toast.LENGTH_SHORT)
									.show();
							unlockUI();
						}
					});
			unCheckFavoriteShop();
		}
		// Progress appears only when one of the calls reports that a request started.
		if (mRequestOnGoing) {
			mProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only single-usage and partner deals act here; single usage is tested first, and other deals
	 * do nothing.
	 */
	public void onUseDeal(View v) {
		if (mGoodDealDetailed.isSingleUsage()) {
			AnalyticsUtils.getInstance().click(KLATClick.KLATClick_J_en_profite_OK_TITLE,
					AnalyticsUtils.buildParam("TITLE", mGoodDealDetailed.getTitle()));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Both buttons share dialogClickListener, which tells them apart by the which
			// argument.
			builder.setMessage(R.string.confirm_use_deal_message)
					.setPositiveButton(R.string.message_yes, dialogClickListener)
					.setNegativeButton(R.string.message_no, dialogClickListener).show();
		} else if (mGoodDealDetailed.isPartner()) {
			String gpLink = mGoodDealDetailed.getGooglePlayLink();
			// A null or empty Google Play link shows a toast instead of opening the browser.
			if (!TextUtils.isEmpty(gpLink)) {
				AnalyticsUtils.getInstance().click(KLATClick.KLATClick_Telecharger_PARTNER_TITLE,
						AnalyticsUtils.buildParam("TITLE", mGoodDealDetailed.getTitle(), "PARTNER",
								mGoodDealDetailed.getPartnerXitiName()));
				Actions.getInstance().startBrowserIntent(this, gpLink);
			} else {
				Toast.makeText(this, R.string.partner_link_unavailable, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public AbstractCustomActionBar createCustomActionBar() {
		// Builds the action bar titled with the good deals string; going back runs the base
		// handling, then onBackPressed.
		return new AbstractCustomActionBar(false, true, null, getString(R.string.good_deals)){

			@Override
			public void goBack() {
				super.goBack();
				GoodDealVersoActivity.this.onBackPressed();
			}};
	}

}
