/*
 * Shows the front page of a good deal: it resolves a light deal from the intent, fills in its
 * detailed content on a worker thread, and then renders text, image, dates, conditions and a
 * bottom bar on the UI thread. When the deal has shops, the bottom bar offers share, map and
 * add-to-shopping-list buttons; otherwise the whole bar becomes a single share target. Pressing
 * the use button opens the back page for a result, and a reported use is passed on to this
 * activity's caller. The parent class uses the scroll view and bottom bar returned here to hide
 * and show the controls while scrolling.
 */
package fr.zenrevan.chorus.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.DataHandlerService;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.data.ShoppingCourseExtendedRequestListener;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.model.detailed.GoodDealDetailed;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.DateUtils;
import fr.zenrevan.chorus.util.TextFormatUtils;
import fr.zenrevan.chorus.views.ObservableScrollView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GoodDealRectoActivity extends FullScreenOnScrollActivity implements View.OnClickListener, CustomActionBar {

    private static final String TAG = "GoodDealRectoActivity";

    public static final String GOOD_DEAL_LIGHT_KEY = "good_deal_light_key";
    public static final String GOOD_DEAL_LIGHT_ID_KEY = "good_deal_light_id_key";
    public static final String GOOD_DEAL_DEEPLINK = "good_deal_deeplink";

    /**
     * Request code for the back page; it is the only one of these codes that this activity starts
     * or checks.
     */
    public static final int ON_BACK_VERSO = 1000;
    public static final int ON_BACK_LIST_DEALS = 1001;
    public static final int ON_BACK_LIST_DEALS_COURSES = 1002;
    public static final int ON_BACK_LIST_DEALS_RESTAURANT = 1003;
    public static final int ON_BACK_LIST_DEALS_SEARCH = 1004;
    public static final int ON_BACK_LIST_DEALS_SHOPS = 1005;
    public static final int ON_BACK_LIST_DEALS_SHOP = 1006;

    /**
     * Created while the activity is constructed on the main thread, so work posted here from the
     * loader thread or the image callbacks runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private ProgressBar mProgressMain;
    private FrameLayout mControlsView;
    private TextView mTextViewCategory;
    private TextView mTextViewDate;
    private TextView mTextViewTitle;
    private ProgressBar mProgressImage;
    private ImageView mImageView;
    private TextView mTextViewDescription;
    private ImageButton mImageButtonShare;
    private ImageButton mImageButtonMap;
    private ImageButton mImageButtonAddToCourse;
    private TextView mButtonCgu;
    private Button mButtonUseGoodDeal;
    private List<ShopLight> mShopLightList;
    private GoodDealDetailed mGoodDealDetailed;
    private TextView mCgu;
    private View mLayoutShopActions;
    private ObservableScrollView mScrollView;
    private TextView mTextViewShare;
    private ViewGroup mLayoutImage;
    /**
     * Passed in by the caller and forwarded to the back page; when it is from a beacon, it also
     * picks the analytics page tag.
     */
    private DeepLink deeplink = null;

    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so an ID of 0 counts as "no ID" and the
        // parcelable deal must then be present.
        if (bundle == null || (bundle.getParcelable(GOOD_DEAL_LIGHT_KEY) == null && bundle.getInt(GOOD_DEAL_LIGHT_ID_KEY) == 0)) {
            throw new IllegalArgumentException("A GoodDeal or an ID have to be passed in parameters of GoodDealActivity");
        }

        final GoodDealLight goodDealLight;
        // When both are supplied the ID wins and the deal is loaded from the data handler; the
        // parcelable is used only when the ID is 0.
        if (bundle.getInt(GOOD_DEAL_LIGHT_ID_KEY) == 0) {
            goodDealLight = bundle.getParcelable(GOOD_DEAL_LIGHT_KEY);
        } else {
            goodDealLight = DataHandler.getInstance().loadGoodDealLight(bundle.getInt(GOOD_DEAL_LIGHT_ID_KEY));
        }
        
        if (bundle.containsKey(GOOD_DEAL_DEEPLINK)) {
            deeplink = bundle.getParcelable(GOOD_DEAL_DEEPLINK);
        }

        setContentView(R.layout.activity_good_deal_recto);

        mScrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        mControlsView = (FrameLayout) findViewById(R.id.layout_bottom_bar);

        mTextViewCategory = (TextView) findViewById(R.id.text_view_category);
        mTextViewDate = (TextView) findViewById(R.id.text_view_date);
        mTextViewTitle = (TextView) findViewById(R.id.text_view_title);

        mLayoutImage = (ViewGroup) findViewById(R.id.layout_image);
        Log.w(TAG, "DISPLAY TYPE = " + goodDealLight.getDisplayType());
        // Display type 0 gets a 20dp top padding and a 100dp image area; on a screen with density
        // 2.0 that is 40px of padding and a 200px height.
        if (goodDealLight.getDisplayType() == 0) {
            int marginInDpTop = 20;
            int marginInDpHeight = 100;
            mLayoutImage.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDpTop, getResources().getDisplayMetrics()), 0, 0);
            mLayoutImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDpHeight, getResources().getDisplayMetrics());
        }

        mProgressImage = (ProgressBar) findViewById(android.R.id.progress);
        mProgressMain = (ProgressBar) findViewById(R.id.progress_main);
        mImageView = (ImageView) findViewById(R.id.image_view);

        mTextViewDescription = (TextView) findViewById(R.id.text_view_description);
        mTextViewDescription.setMovementMethod(LinkMovementMethod.getInstance());

        mButtonUseGoodDeal = (Button) findViewById(R.id.button_use_good_deal);

        mLayoutShopActions = findViewById(R.id.layout_shop_actions);
        mTextViewShare = (TextView) findViewById(R.id.text_view_share);
        mImageButtonShare = (ImageButton) findViewById(R.id.image_button_share);
        mImageButtonMap = (ImageButton) findViewById(R.id.image_button_map);
        mImageButtonAddToCourse = (ImageButton) findViewById(R.id.image_button_add_to_course);
        mCgu = (TextView) findViewById(R.id.text_view_cgu);
        mButtonCgu = (TextView) findViewById(R.id.text_view_cgu_button);

        mButtonUseGoodDeal.setOnClickListener(this);
        mButtonCgu.setOnClickListener(this);

        // Until the detailed content is loaded, only the main spinner is visible; the content,
        // bottom bar and image spinner stay hidden.
        mProgressMain.setVisibility(View.VISIBLE);
        mControlsView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.GONE);
        mProgressImage.setVisibility(View.GONE);

        loadDetailedDealAsync(goodDealLight);

        View lBottomBar = findViewById(R.id.layout_bottom_bar);
        if (lBottomBar != null) {
            lBottomBar.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a positive "dealUsed" from the back page counts; the launching intent is reused as
        // the result so the caller gets its own extras back plus the flag, and this page closes.
        if (requestCode == ON_BACK_VERSO
                && resultCode == RESULT_OK
                && data.getExtras().containsKey("dealUsed")
                && data.getBooleanExtra("dealUsed", false)) {
            Intent result = getIntent();
            result.putExtra("dealUsed", true);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the map dialog's window is not left attached to a
        // destroyed activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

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
    public void onClick(View view) {
        // mControlsView is only registered as a click target when there are no shops, so a tap on
        // it means share in that mode.
        if (view == mImageButtonShare || view == mControlsView) {
            Actions.getInstance().displayShareIntent(this, mGoodDealDetailed);
        } else if (view == mImageButtonMap) {
            // The returned dialog is kept so onDestroy can dismiss it; no dialog is shown when the
            // call returns null.
            mDialog = Actions.getInstance().displayShopOnMap(this, mShopLightList);
            if (mDialog != null) {
                mDialog.show();
            }
        } else if (view == mImageButtonAddToCourse) {
            Actions.getInstance().addGoodDealToPreference(this, mGoodDealDetailed, new ShoppingCourseExtendedRequestListener(this));
        } else if (view == mButtonUseGoodDeal) {
            AnalyticsUtils.getInstance().click(
                    AnalyticsUtils.KLATClick.KLATClick_J_en_profite_TITLE,
                    AnalyticsUtils.buildParam("TITLE", mGoodDealDetailed.getTitle()));

            // The back page gets the detailed deal and any deep link, and reports back through
            // onActivityResult under ON_BACK_VERSO.
            final Intent intent = new Intent(this, GoodDealVersoActivity.class);
            intent.putExtra("good_deal_detailed_key", mGoodDealDetailed);
            if (deeplink != null) {
                intent.putExtra(GOOD_DEAL_DEEPLINK, deeplink);
            }
            startActivityForResult(intent, ON_BACK_VERSO);
        }
    }

    /**
     * The data-handler calls run off the UI thread; the views are touched only inside the posted
     * runnable, which switches the spinner to the content once loading ends.
     */
    private void loadDetailedDealAsync(final GoodDealLight goodDealLight) {
        new Thread() {
            @Override
            public void run() {
                mGoodDealDetailed = new GoodDealDetailed(goodDealLight);
                boolean isUpdated = DataHandlerService.updateDetailedContent(getApplicationContext(), mGoodDealDetailed);

                // The shop list is fetched only if the detailed update reports success; otherwise
                // mShopLightList stays null and initBottomBar falls back to the share-only bar.
                if (isUpdated) {
                    mShopLightList = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.FOR_LIST_BOUNDEDTOSHOP, mGoodDealDetailed);
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mControlsView.setVisibility(View.VISIBLE);
                        mScrollView.setVisibility(View.VISIBLE);
                        mProgressMain.setVisibility(View.GONE);
                        // The image spinner is shown and the image hidden here;
                        // initInformationLayout's load callbacks swap them back once the image
                        // arrives or fails.
                        mProgressImage.setVisibility(View.VISIBLE);
                        mImageView.setVisibility(View.GONE);

                        initInformationLayout(mGoodDealDetailed);
                        initBottomBar(mShopLightList);
                    }
                });

                // Analytics run on the worker thread after the UI post, with one tag per view: a
                // beacon deep link first, then a partner deal, and the center's own deals
                // otherwise.
                if (deeplink != null && deeplink.isFromBeacon()) {
                    AnalyticsUtils.getInstance().tag(
                            AnalyticsUtils.KLATPage.KLATPage_Bons_plans_bons_plans_beacon_TITLE,
                            AnalyticsUtils.buildParam("TITLE", goodDealLight.getTitle()));
                } else if (goodDealLight.isPartner()) {
                    AnalyticsUtils.getInstance().tag(
                            AnalyticsUtils.KLATPage.KLATPage_Bons_plans_bons_plans_PARTNER_TITLE,
                            AnalyticsUtils.buildParam("PARTNER", mGoodDealDetailed.getPartnerXitiName(), "TITLE", goodDealLight.getTitle()));
                } else {
                    AnalyticsUtils.getInstance().tag(
                            AnalyticsUtils.KLATPage.KLATPage_Bons_plans_bons_plans_votre_centre_TITLE,
                            AnalyticsUtils.buildParam("TITLE", goodDealLight.getTitle()));
                }
            }
        }.start();
    }

    /**
     * Each optional field is shown only when it is not blank and hidden otherwise, so a deal
     * missing a field leaves no empty row.
     */
    private void initInformationLayout(final GoodDealDetailed goodDealDetailed) {
        if (StringUtils.isNotBlank(goodDealDetailed.getImageUrl())) {
            ImageLoader.getInstance().displayImage(goodDealDetailed.getImageUrl(), mImageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GoodDealRectoActivity.this, R.string.cannot_display_image_msg, Toast.LENGTH_SHORT).show();
                            mProgressImage.setVisibility(View.GONE);
                            mImageView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressImage.setVisibility(View.GONE);
                            mImageView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } else {
            // With no URL only the spinner is removed; the image view stays hidden from the
            // earlier UI post.
            mProgressImage.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(goodDealDetailed.getTitle())) {
            mTextViewTitle.setText(goodDealDetailed.getTitle());
            mTextViewTitle.setVisibility(View.VISIBLE);
        } else {
            mTextViewTitle.setVisibility(View.GONE);
        }

        if (StringUtils.isBlank(goodDealDetailed.getPartnerType())) {
            mTextViewCategory.setVisibility(View.GONE);
        } else {
            mTextViewCategory.setVisibility(View.VISIBLE);
            mTextViewCategory.setText(goodDealDetailed.getPartnerType());
        }

        // Permanent deals never show a date, whatever their validity label holds.
        if (!goodDealDetailed.isPermanent()) {
            String validityDate = goodDealDetailed.getValidityDateLabel();
            if (StringUtils.isNotBlank(validityDate)) {
                mTextViewDate.setText(validityDate);
                mTextViewDate.setVisibility(View.VISIBLE);
            } else {
                mTextViewDate.setVisibility(View.GONE);
            }
        } else {
            mTextViewDate.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(goodDealDetailed.getText())) {
            mTextViewDescription.setText(TextFormatUtils.trimAdditionalLineBreaks(Html.fromHtml(goodDealDetailed.getText())));
            mTextViewDescription.setVisibility(View.VISIBLE);
        } else {
            mTextViewDescription.setVisibility(View.GONE);
        }

        // Without conditions only the button that reveals them is hidden; mCgu keeps whatever text
        // the layout gives it.
        if (StringUtils.isNotBlank(goodDealDetailed.getConditionUtilisation())) {
            mCgu.setText(Html.fromHtml(goodDealDetailed.getConditionUtilisation()));
        } else {
            mButtonCgu.setVisibility(View.GONE);
        }

        int periodType = DateUtils.typeDatePeriodFromNewDeal(goodDealDetailed.getStartDate(), goodDealDetailed.getFinishDate());
        // Results -1 and 1 enable the button and 0 disables it with the start date; any other
        // result hides it, so the deal cannot be used from this page.
        if (periodType == -1 || periodType == 1) {
            mButtonUseGoodDeal.setText(R.string.use_good_deal);
            mButtonUseGoodDeal.setBackgroundColor(getResources().getColor(R.color.black_button_default));
            mButtonUseGoodDeal.setEnabled(true);
            mButtonUseGoodDeal.setVisibility(View.VISIBLE);
        } else if (periodType == 0) {
            // deal not started yet: show its start date on a disabled button
            String dealAvailableOn = StringUtils.replaceOnce(
                    getString(R.string.deal_available_the),
                    "XXX",
                    DateUtils.getDateLabel(goodDealDetailed.getStartDate()));
            mButtonUseGoodDeal.setText(dealAvailableOn);
            mButtonUseGoodDeal.setBackgroundColor(getResources().getColor(R.color.light_dark_gray));
            mButtonUseGoodDeal.setEnabled(false);
            mButtonUseGoodDeal.setVisibility(View.VISIBLE);
        } else {
            mButtonUseGoodDeal.setVisibility(View.GONE);
        }
    }

    private void initBottomBar(List<ShopLight> shopLightList) {
        // The no-shop branch turns the whole bar into a share button with a pressed-state
        // foreground and a share label; the shop branch instead reveals the action row and wires
        // its three buttons.
        if (shopLightList == null || shopLightList.isEmpty()) {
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

    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        // The action bar's back action first runs the parent's goBack and then the activity's
        // normal back handling.
        return new AbstractCustomActionBar(false, true, null, getString(R.string.good_deals)) {

            @Override
            public void goBack() {
                super.goBack();
                GoodDealRectoActivity.this.onBackPressed();
            }
        };
    }
}
