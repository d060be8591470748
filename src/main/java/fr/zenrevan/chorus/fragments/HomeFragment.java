/*
 * Builds the home screen as a set of optional blocks inside a pull-to-refresh layout. A refresh
 * runs an AsyncTask: its background step loads the center settings and the home lists through
 * DataHandler, picks one item per list using rotation positions kept in SharedPreferencesStorage,
 * and packs them into a DataResult. Its UI step hands that result to fillUI, which decides which
 * blocks show and rebuilds their views. Refreshes start when the view is created, on a pull
 * gesture and on a RefreshAndResetHome bus event, and only the pull advances the rotation. A host
 * activity implementing StepinCallback is handed to the STEPIN block's view.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.fragments.home.b.HomeB1View;
import fr.zenrevan.chorus.fragments.home.b.HomeBXXXView;
import fr.zenrevan.chorus.fragments.home.c.HomeC1View;
import fr.zenrevan.chorus.fragments.home.c.HomeC2View;
import fr.zenrevan.chorus.fragments.home.c.HomeC3View;
import fr.zenrevan.chorus.fragments.home.c.HomeCXXXView;
import fr.zenrevan.chorus.fragments.home.d.HomeD1View;
import fr.zenrevan.chorus.fragments.home.d.HomeD2View;
import fr.zenrevan.chorus.fragments.home.d.HomeD3View;
import fr.zenrevan.chorus.fragments.home.d.HomeDXXXView;
import fr.zenrevan.chorus.fragments.home.e.HomeE1View;
import fr.zenrevan.chorus.fragments.home.e.HomeEXXXView;
import fr.zenrevan.chorus.fragments.home.gl.HomeGLView;
import fr.zenrevan.chorus.fragments.home.m.HomeM1View;
import fr.zenrevan.chorus.fragments.home.m.HomeMXXXView;
import fr.zenrevan.chorus.fragments.home.n.HomeN1View;
import fr.zenrevan.chorus.fragments.home.n.HomeN2View;
import fr.zenrevan.chorus.fragments.home.n.HomeN3View;
import fr.zenrevan.chorus.fragments.home.n.HomeNXXXView;
import fr.zenrevan.chorus.fragments.home.s.HomeS1View;
import fr.zenrevan.chorus.fragments.home.s.HomeSXXXView;
import fr.zenrevan.chorus.fragments.home.stepin.HomeSTEPIN1View;
import fr.zenrevan.chorus.fragments.home.stepin.HomeSTEPINXXXView;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.HighLight;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.services.RSiBeaconKlepierreSharedArea;
import fr.zenrevan.chorus.stepin.StepinReceiver;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class HomeFragment extends AbstractFragmentWithDefaultTopBarre implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Methods a host activity implements to receive STEPIN actions; onAttach picks it up only if
	 * the context implements this interface.
	 */
	public interface StepinCallback {
		void onStartStepinApplication(String applicationId);

		void onStartStepinGift(int shopId);

		void onStartStepinHome(int shopId);

		void onStartStepinNoAccount();

		void onStartStepinShopsList(StepinScreen screen);

		void onEndStepinShopList(StepinScreen screen);

		void onEndStepinGift(int shopId);

		void onDisconnect();
	}

	
	/**
	 * Stays null when the host does not implement StepinCallback, and fillUI then passes null to
	 * the STEPIN view's setCallback.
	 */
	private StepinCallback mStepinCallback = null;

	public enum StepinScreen {
		HOME, MAIN, GIFT
	}

	private static final String TAG = "HomeFragment";

	/**
	 * Container views are looked up in onViewCreated, and fillUI calls methods on them without
	 * null checks, so fillUI must only run after onViewCreated.
	 */
	private SwipeRefreshLayout mSwipeContainer;
	
	private FrameLayout mBlockB;
	/**
	 * Each block view field holds the view most recently added to its container; fillUI replaces
	 * it on every refresh that shows the block.
	 */
	private HomeBXXXView mBlockBView;

	private FrameLayout mBlockE;
	private HomeEXXXView mBlockEView;

	private FrameLayout mBlockN;
	private HomeNXXXView mBlockNView;

	private FrameLayout mBlockGL;
	private HomeGLView mBlockGLView;

	private FrameLayout mBlockD;
	private HomeDXXXView mBlockDView;

	private FrameLayout mBlockS;
	private HomeSXXXView mBlockSView;

	private FrameLayout mBlockC;
	private HomeCXXXView mBlockCView;

	private FrameLayout mBlockM;
	private HomeMXXXView mBlockMView;

	private FrameLayout mBlockSTEPIN;
	private HomeSTEPINXXXView mBlockSTEPINView;

	private StepinReceiver mStepinReceiver;
	
	/**
	 * Visibility flags recomputed from scratch at the start of every fillUI call; no other method
	 * shown here reads them.
	 */
	private boolean mShowBlockB = false;
	private boolean mShowBlockE = false;
	private boolean mShowBlockN = false;
	private boolean mShowBlockGL = false;
	private boolean mShowBlockD = false;
	private boolean mShowBlockS = false;
	private boolean mShowBlockC = false;
	private boolean mShowBlockM = false;
	private boolean mShowBlockSTEPIN = false;

	@Override
	public boolean registerBus() {
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A context that does not implement the interface leaves the callback null rather than
		// failing with a cast exception.
		if (context instanceof StepinCallback) {
			mStepinCallback = (StepinCallback) context;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Timber.d("onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		// The fragment listens for pull-to-refresh gestures, which call onRefresh.
		mSwipeContainer = ((SwipeRefreshLayout) findViewById(R.id.swipe_container));
		mSwipeContainer.setOnRefreshListener(this);
		mBlockB = (FrameLayout) findViewById(R.id.container_b);
		mBlockE = (FrameLayout) findViewById(R.id.container_e);
		mBlockN = (FrameLayout) findViewById(R.id.container_n);
		mBlockGL = (FrameLayout) findViewById(R.id.container_gl);
		mBlockD = (FrameLayout) findViewById(R.id.container_d);
		mBlockS = (FrameLayout) findViewById(R.id.container_s);
		mBlockC = (FrameLayout) findViewById(R.id.container_c);
		mBlockM = (FrameLayout) findViewById(R.id.container_m);
		mBlockSTEPIN = (FrameLayout) findViewById(R.id.container_stepin);

		// With empty user stats no refresh runs here, so the blocks stay empty until a pull or a
		// bus event triggers one.
		if (!App.getApplication().getSessionManager().getUserStat().isEmpty()) {
			Timber.d("Refresh - onViewCreated increment=false");
			refresh(false);
		}
	
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only refreshes an existing STEPIN view; on the first resume fillUI may not have created
		// it yet, and onPostExecute refreshes it after the blocks are built.
		if ((mBlockSTEPINView != null)&& !App.getApplication().getSessionManager().getUserStat().isEmpty()) {
			mBlockSTEPINView.refresh(getContext());
		}
	}

	/***
	 * Refresh block data
	 */
	
	private class DataResult {
		/**
		 * Values picked in the background thread for one refresh; null references mean the
		 * matching block has nothing to show, and the counts are copied from the center.
		 */
		public CatalogLight catalog1;
		public CatalogLight catalog2;
		public ShopLight shop0;
		public HighLight eventRef;
		public Center.HomeEventType eventType;
		public String eventDeeplink;
		public NewsLight news;
		public GoodDealLight dealLight1;
		public GoodDealLight dealLight2;
		public ShopLight shop1;
		public int newsCount;
		public int dealsCount;
		public int shopsCount;
		public int catalogsCount;
	};

	/**
	 * Allow to refresh blank space
	 */
	
	private class RefreshHome extends AsyncTask<Boolean, String, DataResult> {
		@Override
		protected DataResult doInBackground(Boolean... params) {
			// Runs off the UI thread; params[0] is the increment flag passed to execute in
			// refresh.
			return getDataAndUpdateHome(params[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is switched on through the view's message queue rather than directly.
			if(mSwipeContainer != null)
				mSwipeContainer.post(() -> mSwipeContainer.setRefreshing(true));
		}

		@Override
		protected void onPostExecute(DataResult dataResult) {
			super.onPostExecute(dataResult);
			// AsyncTask does not call onPostExecute for a cancelled task, so a superseded refresh
			// neither stops the spinner nor fills the blocks here.
			if(mSwipeContainer != null)
				mSwipeContainer.setRefreshing(false);
			// A home left before its refresh ends has no context to build its blocks with.
			if (dataResult != null && getContext() != null)
				fillUI(dataResult);
			// Runs after fillUI, so it reaches the STEPIN view that fillUI just created.
			if ((getContext() != null)&& (mBlockSTEPINView != null))
				mBlockSTEPINView.refresh(getContext());
		}
	}
	

	/**
	 * The latest launched task; kept so the next refresh can cancel it.
	 */
	private RefreshHome mRefreshHome;
	/**
	 * Starts a new background refresh, cancelling any earlier task so that only the latest one
	 * reaches onPostExecute. The increment flag makes the rotation advance to the next item in
	 * each list.
	 */
	private void refresh(boolean increment) {
		Timber.d("Refresh - Refresh Home Fragment");

		// Cancel the previous refresh before launching a new one
		if(mRefreshHome != null) {
			Timber.d("Refresh - Refresh Home Fragment - cancel current refresh thread");
			// Cancelling with interrupt does not undo positions an earlier task may already have
			// saved.
			mRefreshHome.cancel(true);
		}
		mRefreshHome = (RefreshHome) new RefreshHome().execute(increment);
	}

	@Override
	public void onRefresh() {
		// A refresh was forced by the user so, increment !
		Timber.d("Refresh - onRefresh increment=true");
		refresh(true);
	}

	@Subscribe
	public void onRefreshAndResetHomeEvent(Event.RefreshAndResetHome event) {
		Timber.d("Refresh - Received RefreshAndResetHome event increment=false");
		SharedPreferencesStorage.resetCurrentPos();
		refresh(false);
	}

	/**
	 * Loads every source the home needs, resolves the highlighted event, and picks the current
	 * item of each rotating list. It saves the positions it used and returns them wrapped in a
	 * DataResult, which is never null. Runs on the background thread, so it must not touch views.
	 */
	private DataResult getDataAndUpdateHome(boolean increment) {
		Center center = SharedPreferencesStorage.getCenter();
		List<GoodDealLight> bps = DataHandler.getInstance().loadGoodDealsList(
				DataHandler.GoodDealsListType.HP_SHOP);
		List<NewsLight> news = DataHandler.getInstance()
				.loadNewsList(DataHandler.NewsListType.HP);
		List<GoodDealLight> mainBps = DataHandler
				.getInstance()
				.loadGoodDealsList(DataHandler.GoodDealsListType.HP_MAIN);
		List<CatalogLight> catalog = DataHandler.getInstance().loadCatalogsList(
				DataHandler.CatalogsListType.HP);
		List<ShopLight> shopsLight = DataHandler.getInstance().loadShopsList(
				DataHandler.ShopsListType.HP);

		// Null lists become empty ones so the size checks below need no null handling; an empty
		// list yields no item for its block.
		if (bps == null) {
			bps = new ArrayList<>();
		}
		if (news == null) {
			news = new ArrayList<>();
		}
		if (mainBps == null) {
			mainBps = new ArrayList<>();
		}
		if (catalog == null) {
			catalog = new ArrayList<>();
		}
		if (shopsLight == null) {
			shopsLight = new ArrayList<>();
		}

		DataResult data = new DataResult();
		// Block B's shop is loaded only for a SHOP home; other home types leave shop0 null and
		// fillUI hides the block.
		if (center.getHomeType() == Center.HomeType.SHOP) {
			data.shop0 = DataHandler.getInstance().loadShopLight(
					center.getHomeShopId());
		} else {
			data.shop0 = null;
		}

		HighLight h = null;
		// Ids of zero or below mean no highlight, and every event branch below except the last
		// then falls through to NA.
		if (center.getmHomeEventHighlightId() > 0) {
			h = DataHandler.getInstance().loadHighlight(
					center.getmHomeEventHighlightId());
		}

		int deeplinkId = -1;
		// A missing or non-numeric id keeps -1, e.g. "42" gives 42 but "abc" stays -1, which fails
		// the deeplinkId > 0 checks; the URI branch reads the raw string instead.
		try {
			deeplinkId = Integer.parseInt(center.getmHomeEventDeeplinkId());
		} catch (Exception e) {
			// Invalid or missing id: keep -1
		}

		// DEAL, GAME, CATALOG and NEWS each need a loaded highlight, a positive id and a target
		// that loads under that id; if the target is missing the event falls back to NA and block
		// E is hidden.
		Center.HomeEventType hType = center.getHomeEventType();
		if (hType == Center.HomeEventType.DEAL && h != null
				&& deeplinkId > 0) {
			data.eventRef = h;
			data.eventType = Center.HomeEventType.DEAL;
			if (DataHandler.getInstance().loadGoodDealLight(deeplinkId) != null) {
				data.eventDeeplink = String.valueOf(deeplinkId);
			} else {
				data.eventRef = null;
				data.eventType = Center.HomeEventType.NA;
			}
		} else if (hType == Center.HomeEventType.GAME && h != null
				&& deeplinkId > 0) {
			data.eventRef = h;
			data.eventType = Center.HomeEventType.GAME;
			if (DataHandler.getInstance().loadHighlight(deeplinkId) != null) {
				data.eventDeeplink = String.valueOf(deeplinkId);
			} else {
				data.eventRef = null;
				data.eventType = Center.HomeEventType.NA;
			}
		} else if (hType == Center.HomeEventType.CATALOG
				&& h != null && deeplinkId > 0) {
			data.eventRef = h;
			data.eventType = Center.HomeEventType.CATALOG;
			if (DataHandler.getInstance().loadCatalogLight(deeplinkId) != null) {
				data.eventDeeplink = String.valueOf(deeplinkId);
			} else {
				data.eventRef = null;
				data.eventType = Center.HomeEventType.NA;
			}
		} else if (hType == Center.HomeEventType.NEWS
				&& h != null && deeplinkId > 0) {
			data.eventRef = h;
			data.eventType = Center.HomeEventType.NEWS;
			if (DataHandler.getInstance().loadNewsLight(deeplinkId) != null) {
				data.eventDeeplink = String.valueOf(deeplinkId);
			} else {
				data.eventRef = null;
				data.eventType = Center.HomeEventType.NA;
			}
		} else if (hType == Center.HomeEventType.URI
				&& h != null) {
			data.eventRef = h;
			data.eventType = Center.HomeEventType.URI;
			// URI events keep the raw deeplink text; an empty string is stored as null, and the
			// highlight still shows.
			String deeplinkStr = center.getmHomeEventDeeplinkId();
			if (deeplinkStr == null || deeplinkStr.equalsIgnoreCase("")) {
				data.eventDeeplink = null;
			} else {
				data.eventDeeplink = deeplinkStr;
			}
		} else {
			data.eventRef = null;
			data.eventType = Center.HomeEventType.NA;
		}
		data.newsCount = center.getNbActu();
		data.dealsCount = center.getNbDeals();
		data.shopsCount = center.getNbShops();
		data.catalogsCount = center.getNbCatalogs();

		// The stored array order is news, shop deals, main deals, first catalog, shops, and the
		// save at the end of this method writes back the same order.
		int[] currentPositions = SharedPreferencesStorage.getCurrentPos();
		int newsPosition = currentPositions[0];
		int bpPosition = currentPositions[1];
		int mainBpPosition = currentPositions[2];
		int catalogFirstPosition = currentPositions[3];
		int shopsPosition = currentPositions[4];

		// Increment positions each time we rotate the blank space
		if (increment) {
			// Catalogs advance by two because each refresh shows a pair.
			newsPosition++;
			bpPosition++;
			mainBpPosition++;
			shopsPosition++;
			catalogFirstPosition = catalogFirstPosition + 2;
		}

		// Wrapping resets to zero rather than taking a modulo: with 5 catalogs and stored position
		// 4, 4 + 2 = 6 wraps to 0, not 1. An empty list also gives 0, and that 0 is saved.
		if (newsPosition >= news.size()) { // Wrap around when past the end of the list
			newsPosition = 0;
		}
		if (bpPosition >= bps.size()) {
			bpPosition = 0;
		}
		if (mainBpPosition >= mainBps.size()) {
			mainBpPosition = 0;
		}
		if (shopsPosition >= shopsLight.size()) {
			shopsPosition = 0;
		}
		if (catalogFirstPosition >= catalog.size()) {
			catalogFirstPosition = 0;
		}

		Timber.d("Refresh - News="+newsPosition+", mRefreshCountBp="+bpPosition+", mRefreshCountMainBp="+mainBpPosition
				+", mRefreshCountCatalog="+catalogFirstPosition+", mRefreshCountShop="+shopsPosition);

		// The earlier wrap already bounds each position, so the guards inside these branches do
		// not change it.
		if (news != null && news.size() > 0) {
			if (newsPosition >= news.size()){ newsPosition = 0; }
			data.news = news.get(newsPosition);
		}
		if (bps != null && bps.size() > 0) {
			if (bpPosition >= bps.size()){ bpPosition = 0; }
			data.dealLight1 = (bps.get(bpPosition));
		} else {
			data.dealLight1 = (null);
		}
		// Any failure reading the beacon shared area leaves this null, and the rotating main deal
		// list is used instead.
		Number numberOfDealToShow = null;
		try {
			numberOfDealToShow = ((RSiBeaconKlepierreSharedArea) App
					.getBeaconManager().getSharedAreaDatasource())
					.getCurrentSpecialXXX("deal");
		} catch (Exception e) {
		}

		// A value from the shared area overrides the rotation for the second deal; if no deal
		// loads under that id, dealLight2 is null even when mainBps has items.
		if (numberOfDealToShow != null) {
			data.dealLight2 = DataHandler.getInstance().loadGoodDealLight(
					numberOfDealToShow.intValue());
		} else if (mainBps != null && mainBps.size() > 0) {
			if (mainBpPosition >= mainBps.size()){ mainBpPosition = 0; }
			data.dealLight2 = (mainBps.get(mainBpPosition));
		} else {
			data.dealLight2 = null;
		}

		if (catalog != null && catalog.size() > 0) {
			if (catalogFirstPosition >= catalog.size()){ catalogFirstPosition = 0; }
			data.catalog1 = (catalog.get(catalogFirstPosition));

			// The second catalog is the next one, wrapping to index 0: with 5 catalogs at position
			// 4 the pair is 4 and 0, and with a single catalog both fields hold the same item.
			int next = catalogFirstPosition + 1;
			if (next >= catalog.size()) {
				data.catalog2 = (catalog.get(0));
			} else {
				data.catalog2 = (catalog.get(next));
			}
		}
		if (shopsLight != null && shopsLight.size() > 0) {
			if (shopsPosition >= shopsLight.size()){ shopsPosition = 0; }
			data.shop1 = (shopsLight.get(shopsPosition));
		}

		// Save positions to know which element we will take for the next time
		SharedPreferencesStorage.setCurrentPos(new int[]{newsPosition, bpPosition, mainBpPosition, catalogFirstPosition, shopsPosition});
		// Positions are saved before returning, including those of lists that were empty, so the
		// next refresh starts from them.
		return data;
	}

	/***
	 * Update UI
	 */
	private void fillUI(DataResult data) {
		// Builds every block from the DataResult. Each block's container is cleared, then either
		// gets a freshly built view or stays empty, so blocks left from the previous refresh are
		// always removed.
		Center center = SharedPreferencesStorage.getCenter();

		mShowBlockB = false;
		mShowBlockE = false;
		mShowBlockGL = false;
		mShowBlockSTEPIN = false;

		// N, D and M are always wanted; whether they show still depends on the data checks in
		// their sections below.
		mShowBlockN = true;
		mShowBlockD = true;
		mShowBlockM = true;
		// Blocks C and S are exclusive: catalogs take the slot when any exist, otherwise the shop
		// block shows.
		if (DataHandler.getInstance().hasCatalogs()) {
			mShowBlockC = true;
			mShowBlockS = false;
		} else {
			mShowBlockC = false;
			mShowBlockS = true;
		}
		if (Config.hasMyPlay()){
			mShowBlockGL = true;
		} else {
			mShowBlockGL = false;
		}
		if (Config.hasSTEPIN()){
			mShowBlockSTEPIN = true;
		} else {
			mShowBlockSTEPIN = false;
		}

		// Block B is tied to SHOP homes and block E to EVENT homes whose event resolved; any other
		// home type shows neither.
		if (center.getHomeType() == Center.HomeType.SHOP) {
			mShowBlockB = true;
		} else if (center.getHomeType() == Center.HomeType.EVENT) {
			mShowBlockE = true;
			if (data.eventType == Center.HomeEventType.NA) {
				mShowBlockE = false;
			}
		}

		//////////////////
		// BLOCK B
		/////////////////
		if (mShowBlockB && data.shop0 != null) {
			// Clearing first keeps each container at most one child, since a new view is added on
			// every refresh.
			mBlockB.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockBView = null;
			mBlockBView = new HomeB1View(getActivity());
			mBlockB.addView(mBlockBView);
			mBlockBView.setData(data.shop0);
		} else {
			mBlockB.removeAllViews(); // Clear the view (if not empty)
		}

		//////////////////
		// BLOCK E
		/////////////////
		if (mShowBlockE && data.eventRef != null && data.eventType != Center.HomeEventType.NA) {
			mBlockE.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockEView = null;
			mBlockEView = new HomeE1View(getActivity());
			mBlockE.addView(mBlockEView);
			mBlockEView.setData(data.eventRef, data.eventType, data.eventDeeplink);
		} else {
			mBlockE.removeAllViews(); // Clear the view (if not empty)
		}

		//////////////////
		// BLOCK N
		/////////////////
		if (mShowBlockN && data.news != null) {
			mBlockN.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockNView = null;
			// Determine the model to use
			switch (data.news.getDisplayFormat()) {
				// Formats other than 2 and 3 use the first layout because default shares its case
				// with 1.
				case 1:
				default:
					mBlockNView = new HomeN1View(getActivity());
					break;
				case 2:
					mBlockNView = new HomeN2View(getActivity());
					break;
				case 3:
					mBlockNView = new HomeN3View(getActivity());
					break;
			}
			mBlockN.addView(mBlockNView);
			mBlockNView.setData(data.news, data.newsCount);
		} else {
			mBlockN.removeAllViews(); // Clear the view (if not empty)
		}

		//////////////////
		// BLOCK GL
		/////////////////
		if (mShowBlockGL) {
			mBlockGL.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockGLView = new HomeGLView(getActivity());
			mBlockGL.addView(mBlockGLView);
		} else {
			mBlockGL.removeAllViews(); // Clear the view (if not empty)
		}
		//////////////////
		// BLOCK D
		/////////////////
		if (mShowBlockD && (data.dealLight1 != null || data.dealLight2 != null)) {
			// The block shows when at least one deal exists, but the layout depends on which deals
			// have a non-empty image URL.
			mBlockD.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockDView = null;

			boolean dealPicture1 = false;
			if (data.dealLight1 != null &&
					data.dealLight1.getImageUrl() != null &&
					!data.dealLight1.getImageUrl().equalsIgnoreCase("")) {
				dealPicture1 = true;
			}

			boolean dealPicture2 = false;
			if (data.dealLight2 != null &&
					data.dealLight2.getImageUrl() != null &&
					!data.dealLight2.getImageUrl().equalsIgnoreCase("")) {
				dealPicture2 = true;
			}

			// Both images use D1, only the first D2, only the second D3; with no image on either
			// deal no view is built and the container stays empty.
			if (dealPicture1 && dealPicture2) {
				mBlockDView = new HomeD1View(getActivity());
			} else if (dealPicture1) {
				mBlockDView = new HomeD2View(getActivity());
			} else if (dealPicture2) {
				mBlockDView = new HomeD3View(getActivity());
			}

			if (mBlockDView != null) {
				mBlockD.addView(mBlockDView);
				mBlockDView.setData(data.dealLight1, data.dealLight2, data.dealsCount);
			}
		} else {
			mBlockD.removeAllViews(); // Clear the view (if not empty)
		}

		//////////////////
		// BLOCK C
		/////////////////
		if (mShowBlockC && data.catalog1 != null && data.catalog2 != null) {
			// Both catalogs must exist; since catalog2 is set whenever catalog1 is, a non-empty
			// catalog list is enough.
			mBlockC.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockCView = null;
			// Same-format pairs pick C2 for format 1 and C1 for format 2; a mixed pair uses C3.
			if ((data.catalog1.getDisplayFormat() == 1) &&
					(data.catalog2.getDisplayFormat() == 1)) {
				mBlockCView = new HomeC2View(getActivity());
				mBlockCView.setData(data.catalog1, data.catalog2, data.catalogsCount);
			} else if ((data.catalog1.getDisplayFormat() == 2) &&
					(data.catalog2.getDisplayFormat() == 2)) {
				mBlockCView = new HomeC1View(getActivity());
				mBlockCView.setData(data.catalog1, data.catalog2, data.catalogsCount);
			} else if ((data.catalog1.getDisplayFormat() == 2) &&
					(data.catalog2.getDisplayFormat() == 1)) {
				mBlockCView = new HomeC3View(getActivity());
				mBlockCView.setData(data.catalog1, data.catalog2, data.catalogsCount);
			} else if ((data.catalog1.getDisplayFormat() == 1) &&
					(data.catalog2.getDisplayFormat() == 2)) {
				// Arguments are swapped so C3 always receives the format 2 catalog first, matching
				// the other C3 case.
				mBlockCView = new HomeC3View(getActivity());
				mBlockCView.setData(data.catalog2, data.catalog1, data.catalogsCount);
			} else {
				// Any other format combination falls back to the format 1 pair layout.
				mBlockCView = new HomeC2View(getActivity());
				mBlockCView.setData(data.catalog1, data.catalog2, data.catalogsCount);
			}
			mBlockC.addView(mBlockCView);
		} else {
			mBlockC.removeAllViews(); // Clear the view (if not empty)
		}

		//////////////////
		// BLOCK S
		/////////////////
		if (mShowBlockS && data.shop1 != null) {
			// Block S shows the rotating shop together with the center's shop count.
			mBlockS.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockSView = new HomeS1View(getActivity());
			mBlockS.addView(mBlockSView);
			mBlockSView.setData(data.shop1, data.shopsCount);
		} else {
			mBlockS.removeAllViews(); // Clear the view (if not empty)
		}

		//////////////////
		// BLOCK M
		/////////////////
		if (mShowBlockM) {
			mBlockM.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockMView = new HomeM1View(getActivity());
			mBlockM.addView(mBlockMView);
		} else {
			mBlockM.removeAllViews(); // Clear the view (if not empty)
		}

		//////////////////
		// BLOCK STEPIN
		/////////////////
		if (mShowBlockSTEPIN) {
			// A new STEPIN view is built on every refresh and handed the host callback, which may
			// be null.
			mBlockSTEPIN.removeAllViews(); // Clear the view (even if empty) before deleting the content
			mBlockSTEPINView = new HomeSTEPIN1View(getActivity());
			mBlockSTEPIN.addView(mBlockSTEPINView);
			mBlockSTEPINView.setCallback(mStepinCallback);
		} else {
			mBlockSTEPIN.removeAllViews(); // Clear the view (if not empty)
		}
	}
}
