/*
 * Shows one shop as a header image and logo above a tabbed ViewPager, with call, share, map and
 * add-to-course buttons in a bottom bar. onCreate resolves a light shop from the extras and shows
 * a spinner. A background thread then builds and fills the detailed shop and posts back to the UI
 * thread to build the fragment list, tabs and images. A one-shot global layout pass computes the
 * minimum pager height, and each page change or late fragment view creation re-measures that
 * fragment so the pager is as tall as its content.
 */
package fr.zenrevan.chorus.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.adapters.PagerTabsFragmentAdapter;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.DataHandlerService;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.data.ShoppingCourseExtendedRequestListener;
import fr.zenrevan.chorus.fragments.ObservableFragment;
import fr.zenrevan.chorus.fragments.ShopCatalogsListFragment;
import fr.zenrevan.chorus.fragments.ShopGoodDealsListFragment;
import fr.zenrevan.chorus.fragments.ShopInformationFragment;
import fr.zenrevan.chorus.fragments.ShopNewsListFragment;
import fr.zenrevan.chorus.interfaces.OnFragmentViewInitializedListener;
import fr.zenrevan.chorus.model.detailed.ShopDetailed;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.StrictModeUtils;
import fr.zenrevan.chorus.views.CustomTabs;
import fr.zenrevan.chorus.views.ObservableScrollView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shop Activity which contains the different current tabs. All the logic is handled by this.
 * 
 */
public class ShopActivity extends FullScreenOnScrollActivity implements View.OnClickListener,
	ViewPager.OnPageChangeListener, ViewTreeObserver.OnGlobalLayoutListener, OnFragmentViewInitializedListener, CustomActionBar {

	/**
	 * Constant used to retrieve/store the shop in Bundle.
	 */
	public static final String SHOP_LIGHT_KEY = "shop_light_key";
	/**
	 * Constant used to retrieve/store the shop's id in Bundle.
	 */
	public static final String SHOP_LIGHT_ID_KEY = "shop_light_id_key";
	/**
	 * Constant used to retrieve/store the detailed shop.
	 */
	public static final String SHOP_DETAILED_KEY = "shop_detailed_key";

	public static final float VIEW_PAGER_SCROLL_THRESHOLD = 0.1f;

	private ImageButton mImageButtonCall;
	private ImageButton mImageButtonShare;
	private ImageButton mImageButtonMap;
	private ImageButton mImageButtonAddToCourse;
	private ViewPager mViewPager;
	private CustomTabs mPagerSlidingTabStrip;
	private ShopDetailed mShopDetailed;
	private View mLayoutBottomBar;
	private ObservableScrollView mScrollView;
	private View mControlsView;
	private ImageView mImageViewPlain;
	private ImageView mImageViewLogo;
	private ViewGroup mLayoutLogo;
	private View mLayoutContainer;
	private View mLayoutImage;
	private ProgressBar mProgressBar;
	private ProgressBar mImgProgressBar;

	private int mMinimumViewPagerHeight;
	private List<ObservableFragment> mFragmentsList;
	private int mScrollState;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there and may touch views.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StrictModeUtils.startIfDebugBuild();
		super.onCreate(savedInstanceState);
		
		final Bundle extras = getIntent().getExtras();
		// Accepts either a parcelable ShopLight or a non-zero id; getInt yields 0 for a missing
		// id, so 0 is treated as no id.
		if(extras == null || (extras.getParcelable(SHOP_LIGHT_KEY) == null && extras.getInt(SHOP_LIGHT_ID_KEY) == 0)){
			throw new IllegalArgumentException("A Shop or an ID have to be passed in parameters of ShopActivity");
		}

		ShopLight tmpLoadedShop = null;

		// When both are present the id wins, and the shop is loaded through DataHandler instead of
		// taken from the parcelable.
		if (extras.getInt(SHOP_LIGHT_ID_KEY) == 0) {
			tmpLoadedShop = (ShopLight) extras.getParcelable(SHOP_LIGHT_KEY);
		} else {
			tmpLoadedShop = DataHandler.getInstance().loadShopLight(extras.getInt(SHOP_LIGHT_ID_KEY));
		}

		setContentView(R.layout.activity_shop);
		mScrollView= ((ObservableScrollView) findViewById(R.id.scroll_view));
		mLayoutContainer = findViewById(R.id.layout_container);
		mLayoutImage = findViewById(R.id.layout_image);
		mControlsView = findViewById(R.id.layout_bottom_bar);
		mImageViewPlain = (ImageView) findViewById(R.id.image_view_plain);
		mImageViewLogo = (ImageView) findViewById(R.id.image_view_logo);
		mLayoutLogo = (ViewGroup) findViewById(R.id.layout_logo);
		mPagerSlidingTabStrip = (CustomTabs) findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mImageButtonCall = (ImageButton) findViewById(R.id.image_button_call);
		mImageButtonShare = (ImageButton) findViewById(R.id.image_button_share);
		mImageButtonMap = (ImageButton) findViewById(R.id.image_button_map);
		mImageButtonAddToCourse = (ImageButton) findViewById(R.id.image_button_add_to_course);
		mLayoutBottomBar = findViewById(R.id.layout_bottom_bar);
		mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
		mImgProgressBar = (ProgressBar) findViewById(R.id.img_progress);

		mImageButtonCall.setOnClickListener(this);
		mImageButtonShare.setOnClickListener(this);
		mImageButtonMap.setOnClickListener(this);
		mImageButtonAddToCourse.setOnClickListener(this);

		// Content stays hidden behind the spinner until the background load posts back and makes
		// the bar and scroll view visible.
		mProgressBar.setVisibility(View.VISIBLE);
		mLayoutBottomBar.setVisibility(View.GONE);
		mScrollView.setVisibility(View.GONE);

		loadDetailedShopAsync(this, tmpLoadedShop);

		// Same view id as mControlsView and mLayoutBottomBar; it is tinted with the center's main
		// colour.
		View bottomBarLayout = findViewById(R.id.layout_bottom_bar);
		if (bottomBarLayout != null) {
			bottomBarLayout.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
		}
	}

	@Override
	public AbstractCustomActionBar createCustomActionBar() {
		return new AbstractCustomActionBar(false, true, null, getString(R.string.shop)) {
			@Override
			public void goBack() {
				// Runs the base back handling first, then the activity's own back press.
				super.goBack();
				ShopActivity.this.onBackPressed();
			}

		};
	}

	public void setTitle(String mTitle) {
		updateTitle(mTitle);
	}

	private void loadDetailedShopAsync(final ShopActivity parent, final ShopLight mShopLight) {
		new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread; the views only read mShopDetailed in the runnable posted
				// below, after the update call has returned.
				mShopDetailed = new ShopDetailed(mShopLight);
				DataHandlerService.updateDetailedContent(getApplicationContext(), mShopDetailed);
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mLayoutBottomBar.setVisibility(View.VISIBLE);
						mScrollView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
						// The fragment list must exist before initGui, because initTabs hands
						// mFragmentsList to the pager adapter.
						mFragmentsList = initFragmentsList(mShopDetailed);
						initGui(mShopDetailed);
						// Registered only after the tabs and adapter exist, so onGlobalLayout can
						// measure the tab strip and size the first fragment.
						mLayoutContainer.getViewTreeObserver().addOnGlobalLayoutListener(parent);
						AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Shopping_TITLE_TITLE_accueil,
								AnalyticsUtils.buildParam("TITLE", mShopLight.getTitle()));
					}
				});
			}
		}.start();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result carrying a dealUsed extra is handled here; anything else goes to the
		// base class.
		if (resultCode == RESULT_OK && data.getExtras().containsKey("dealUsed")) {
			if (data.getBooleanExtra("dealUsed", false)) {
				int currentDealsPosition = mViewPager.getCurrentItem();
				// Asks the adapter for the item at the current position so that, when it is the
				// deals tab, its list is refreshed after a deal was used.
				Object currentDeals = mViewPager.getAdapter().instantiateItem(mViewPager, currentDealsPosition);
				if(currentDeals instanceof ShopGoodDealsListFragment) {
					((ShopGoodDealsListFragment) currentDeals).updateCurrentDealsList();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference against the fields set in onCreate, and each branch
		// reads mShopDetailed, which the loading thread sets before the content is shown.
		if (v == mImageButtonCall) {
			// A blank or null phone number shows an unavailable-feature toast instead of starting
			// the dialler.
			if (StringUtils.isNotBlank(mShopDetailed.getPhoneNumber())) {
				Actions.getInstance().startDialIntent(this, mShopDetailed.getPhoneNumber());
			} else {
				Toast.makeText(this, R.string.unavailable_feature, Toast.LENGTH_SHORT).show();
			}
		} else if (v == mImageButtonShare) {
			Actions.getInstance().displayShareIntent(this, mShopDetailed);
		} else if (v == mImageButtonMap) {
			Actions.getInstance().startMapActivity(this, mShopDetailed.getId());
		} else if (v == mImageButtonAddToCourse) {
			Actions.getInstance().addShopToPreference(this, mShopDetailed.getShopLight(), new ShoppingCourseExtendedRequestListener(this));
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The pager position indexes mFragmentsList directly, since the adapter was built from
		// that same list.
		updateViewPagerHeightAsync(mFragmentsList.get(position));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
	}

	@Override
	public void onGlobalLayout() {
		// Removed at once so the heights are computed a single time, from the first layout after
		// the content appears.
		mLayoutContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		int layoutContainerHeight = mLayoutContainer.getHeight();
		final int layoutImageHeight = mLayoutImage.getHeight();
		int viewPagerTabsHeight = mPagerSlidingTabStrip.getHeight();


		// The pager must at least fill the space left below the image and tabs. Example: a 1600 px
		// container with 16 px top and bottom padding, a 500 px image and 96 px tabs gives 1600 -
		// 32 - 500 - 96 = 972 px.
		mMinimumViewPagerHeight = (layoutContainerHeight
			- (mLayoutContainer.getPaddingTop() + mLayoutContainer.getPaddingBottom())
            - layoutImageHeight
            - viewPagerTabsHeight);

		// Sizes the pager for the first tab, which is the page shown first.
		updateViewPagerHeight(mFragmentsList.get(0));
		
		// Posted so it runs after the height change is laid out, leaving the screen scrolled to
		// the top.
		mScrollView.post(new Runnable() { 
		    public void run() { 
		    	mScrollView.scrollTo(0, 0); 
		    } 
		});
	}

	@Override
	public void onFragmentViewInitialized(Fragment fragment) {
		// Reached when a fragment that was selected before its view existed finishes creating it;
		// see updateViewPagerHeightAsync.
		updateViewPagerHeight(fragment);
	}

	private void initGui(ShopDetailed shopDetailed) {
		initTabs(shopDetailed.getTitle());
		initImageLayout(shopDetailed);
	}

	private void initImageLayout(ShopDetailed shopDetailed) {			
		if (StringUtils.isNotBlank(shopDetailed.getLogoUrl())) {
			ImageLoader.getInstance().displayImage(shopDetailed.getLogoUrl(), mImageViewLogo, new SimpleImageLoadingListener()  {
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					mImgProgressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mImgProgressBar.setVisibility(View.GONE);
				}
				
			});
		} else {
			mLayoutLogo.setVisibility(View.GONE);
		}

		if (StringUtils.isNotBlank(shopDetailed.getPlainImageUrl())) {
			ImageLoader.getInstance().displayImage(shopDetailed.getPlainImageUrl(), mImageViewPlain);
			// With a plain image behind it, the logo gets a white backing and loses its padding.
			mLayoutLogo.setBackgroundColor(Color.WHITE);
			mImageViewLogo.setPadding(0, 0, 0, 0);
		} else {
			mImageViewPlain.setVisibility(View.GONE);
			// Copies the current width and height into FrameLayout params so gravity can centre
			// the logo block once the plain image is hidden.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mLayoutLogo.getLayoutParams());
			params.gravity = Gravity.CENTER;
			mLayoutLogo.setLayoutParams(params);
		}
	}

	/**
	 * Initialize title tabs.
	 * 
	 * @param shopName name of the shop, used as the first tab title
	 */
	private void initTabs(String shopName) {
		if (mPagerSlidingTabStrip != null && mViewPager != null) {
			List<String> pageTitles = new ArrayList<String>();
			String brand = getString(R.string.brand);
			// The first title is the shop name, or the brand title when the name is blank. The deals,
			// news and catalogs titles follow the same conditions and order as initFragmentsList.
			if (StringUtils.isNotBlank(shopName)) {
				pageTitles.add(shopName);
			} else {
				pageTitles.add(brand);
			}
			if (mShopDetailed.hasDeals()) {
				pageTitles.add(getString(R.string.good_deals));
			}
			if (mShopDetailed.hasNews()) {
				pageTitles.add(getString(R.string.news));
			}
			if (mShopDetailed.hasCatalogues()) {
				pageTitles.add(getString(R.string.menu_catalogs));
			}

			// Pages and titles are paired by index, so any condition added here must also be added
			// in initFragmentsList.
			PagerTabsFragmentAdapter pagerAdapter = new PagerTabsFragmentAdapter<ObservableFragment>(getSupportFragmentManager(), mFragmentsList, pageTitles);
			mViewPager.setAdapter(pagerAdapter);
			mViewPager.addOnPageChangeListener(this);

			mPagerSlidingTabStrip.setTextColor(Color.BLACK);
			mPagerSlidingTabStrip.setSelectedTextColor(Color.WHITE);
			// Converts 12 sp to pixels for the current display density.
			mPagerSlidingTabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
			mPagerSlidingTabStrip.setDefaultColor(getResources().getColor(R.color.default_tab_unselected_color));
			mPagerSlidingTabStrip.setPressedColor(SharedPreferencesStorage.getCenter().getMainTransparentColor());
			mPagerSlidingTabStrip.setSelectedColor(SharedPreferencesStorage.getCenter().getMainColor());
			mPagerSlidingTabStrip.setViewPager(mViewPager);
			mPagerSlidingTabStrip.setTabs(pageTitles);
		}
	}

	/**
	 * Update height of the ViewPager, asynchronously if Fragment is not already initialized.
	 * 
	 * @param fragment
	 */
	private void updateViewPagerHeightAsync(ObservableFragment fragment) {
		// A newly selected page may not have its view yet; then the activity registers itself and
		// sizes the pager from onFragmentViewInitialized.
		if (fragment.isFragmentViewInitialized()) {
			updateViewPagerHeight(fragment);
		} else {
			fragment.setOnFragmentViewInitializedListener(this);
		}
	}

	private void updateViewPagerHeight(Fragment fragment) {
		// Width is fixed to the pager's width and height is left unspecified, so the measured
		// height is the content's full natural height.
		int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(mViewPager.getWidth(), View.MeasureSpec.EXACTLY);
		int measureSpecWidthHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		if(fragment.getView() != null) {
			// Measure the fragment's content so the ViewPager wraps it
			fragment.getView().measure(measureSpecWidth, measureSpecWidthHeight);
			int height = fragment.getView().getMeasuredHeight();
			ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
			// The pager never shrinks below the minimum: with a 972 px minimum, content measuring
			// 400 px gives 972, and content measuring 2000 px gives 2000, which the outer scroll
			// view then scrolls.
			lp.height = Math.max(mMinimumViewPagerHeight,height);
			mViewPager.setLayoutParams(lp);
			// Lets the tab strip refresh after the pager's size changed.
			mPagerSlidingTabStrip.updateView();
		}
	}

	private List<ObservableFragment> initFragmentsList(ShopDetailed shopDetailed) {
		List<ObservableFragment> fragmentsList = new ArrayList<ObservableFragment>();
		// The information fragment is always first; deals, news and catalogs follow only when the
		// shop has them, in the same order as the tab titles.
		fragmentsList.add(ShopInformationFragment.newInstance(shopDetailed));
		if (mShopDetailed.hasDeals()) {
			fragmentsList.add(ShopGoodDealsListFragment.newInstance(shopDetailed));
		}
		if (mShopDetailed.hasNews()) {
			fragmentsList.add(ShopNewsListFragment.newInstance(shopDetailed));
		}
		if (mShopDetailed.hasCatalogues()) {
			fragmentsList.add(ShopCatalogsListFragment.newInstance(shopDetailed));
		}
		return fragmentsList;

	}

}
