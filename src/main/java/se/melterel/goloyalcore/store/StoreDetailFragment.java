/*
 * Shows the details of one store, loaded by its id. onCreate takes the id from the arguments, or
 * restores the id, store and offers from saved state. onCreateView greys out the phone, map and
 * offers buttons, then loadStoreData and loadOffers either reuse the objects already held or fetch
 * them from the web API. populateStoreViews fills the views and enables each button only when the
 * store has the data for it. The favourite button belongs to the activity toolbar: it is shown on
 * view creation and resume and hidden on pause and detach, and each toggle goes through the web
 * API before FavoritesManager is updated.
 */
package se.melterel.goloyalcore.store;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.favorites.FavoritesManager;
import se.melterel.goloyalcore.models.FavoritesBody;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.offers.OffersFragment;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.CircleTextView;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.GenericAlertDialog;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Constants;

public class StoreDetailFragment extends BaseFragment implements GenericAlertDialog.OnDialogFragmentClickListener {
    private static final String TAG = "StoreDetailFragment";

    /**
     * Static, so one value is shared by every instance; setFragmentProperties replaces it for all
     * of them, and its getHideFavoritesButton flag decides whether the toolbar favourite button is
     * shown.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);

    private static final String ARG_STORE_ID = "arg_store_id";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_STORE_ID_TAG = "saved_store_id_tag";
    private static final String SAVED_STORE_TAG = "saved_store_tag";
    private static final String SAVED_OFFERS_TAG = "saved_offers_tag";

    private ImageView mLogo, mOffersButtonImage;
    private Button mFavButton;
    private RelativeLayout mOffersButton;
    private ImageButton mPhoneButton, mMapButton;
    private TextView mInfoText;
    private CircleTextView mOfferBadge;

    private int mStoreId;
    private Store mStore;
    /**
     * Null means the offers are not loaded yet; loadOffers checks for null to decide whether to
     * send a request.
     */
    private ArrayList<Offer> mOffers;

    private static final String CALL_URI_PREFIX = "tel:";

    /**
     * Only the id travels in the arguments; the store itself is fetched in loadStoreData.
     */
    public static Fragment newInstance(int storeId) {
        StoreDetailFragment fragment = new StoreDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STORE_ID, storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments clear the store and offers so they get fetched. The saved-state branch
        // runs afterwards and overrides them, so a recreated fragment reuses the restored objects
        // and skips both requests.
        if (getArguments() != null) {
            mStoreId = getArguments().getInt(ARG_STORE_ID);
            mStore = null;
            mOffers = null;
            Log.d(TAG, "onCreate: args");
        }

        if (savedInstanceState != null){
            Log.d(TAG, "onCreate: Restoring state");
            mStoreId = savedInstanceState.getInt(SAVED_STORE_ID_TAG);
            mStore = (Store)savedInstanceState.getSerializable(SAVED_STORE_TAG);
            mOffers = (ArrayList<Offer>)savedInstanceState.getSerializable(SAVED_OFFERS_TAG);
            Log.d(TAG, "onCreate: null: " + (mStore == null));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_store, container, false);

        // The title stays blank until the store name is known; populateStoreViews, onResume and
        // onAttach set it.
        getActivity().setTitle("");
        displayProgressDialog(false);

        mLogo = (ImageView) view.findViewById(R.id.store_logo);

        // Looked up in the activity rather than in the inflated view, because the button sits in
        // the toolbar that other screens share.
        mFavButton = (Button) getActivity().findViewById(R.id.toolbar_favorite_button);
        // Shown only when the properties don't hide it and favourites are enabled; it is
        // re-enabled every time the view is created.
        if(!mFragProps.getHideFavoritesButton() && mGoLoyalCore.getProperties().isFavoritesEnabled())
            mFavButton.setVisibility(View.VISIBLE);
        mFavButton.setEnabled(true);
        mFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored until the store has loaded.
                if(mStore==null)
                    return;
                // Stays disabled until the request's callback re-enables it, so a second request
                // can't start while one is pending.
                mFavButton.setEnabled(false);
                // The current favourite state comes from FavoritesManager's local record, not from
                // the server.
                if(FavoritesManager.checkIfFavorite(mStore)) {
                    removeFromFavorites(mStore);
                } else {
                    addToFavorites (mStore);
                }

            }
        });

        mMapButton = (ImageButton) view.findViewById(R.id.store_map_button);
        if (!mGoLoyalCore.getProperties().isMapsEnabled()) {
            // With maps disabled, the map button is removed and the container's weight sum is set
            // to 2 for the buttons that remain.
            mMapButton.setVisibility(View.GONE);
            LinearLayout buttonContainer = (LinearLayout) view.findViewById(R.id.store_button_container);
            buttonContainer.setWeightSum(2);
        }
        mMapButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey));
        // Grey and disabled until populateStoreViews finds usable coordinates.
        mMapButton.setEnabled(false);

        mPhoneButton = (ImageButton) view.findViewById(R.id.store_phone_button);
        mPhoneButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey));
        mPhoneButton.setEnabled(false);

        mInfoText = (TextView) view.findViewById(R.id.store_info);

        mOffersButton = (RelativeLayout) view.findViewById(R.id.store_offers_button);
        // Disabled until loadOffers receives a non-empty list.
        mOffersButton.setEnabled(false);
        mOffersButtonImage = (ImageView)view.findViewById(R.id.store_offers_button_image);
        mOffersButtonImage.setClickable(false);
        mOffersButtonImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey));
        mOffersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the list held at click time; the button is only enabled once that list is
                // non-empty.
                replaceFragment(OffersFragment.newInstance(mOffers));
            }
        });

        mOfferBadge = (CircleTextView) view.findViewById(R.id.store_offers_button_badge);

        // Both calls run on every view creation; with restored state they reuse the held objects
        // instead of sending requests.
        loadStoreData();
        loadOffers();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The store and offers are saved so that onCreate can restore them and avoid fetching them
        // again.
        outState.putSerializable(SAVED_STORE_TAG, mStore);
        outState.putSerializable(SAVED_OFFERS_TAG, mOffers);
        outState.putInt(SAVED_STORE_ID_TAG, mStoreId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the first request is still pending, mStore is null and the title is set later by
        // populateStoreViews.
        if (mStore != null) {
            getActivity().setTitle(mStore.getName());
        }
        // Shows the button again, since onPause hides it.
        if(!mFragProps.getHideFavoritesButton() && mGoLoyalCore.getProperties().isFavoritesEnabled() && mFavButton != null)
            mFavButton.setVisibility(View.VISIBLE);
    }

    private void populateStoreViews() {

        // This runs before the isAdded check, so the last viewed store is saved even when the
        // response arrives after the fragment has been removed.
        if (mGoLoyalCore.getProperties().shouldSaveLastViewedStore() && mStore != null) {
            Preferences.setLastViewedStore(mStore);
        }

        // A response can arrive after the fragment is detached; the views and resources are not
        // touched then.
        if(!(isAdded())){
            return;
        }

        if (getActivity() != null) {
            getActivity().setTitle(mStore.getName());
        }

        updateFavoriteButton();

        Log.d(TAG, "populateStoreViews: " + mStore.getOffersCount());
        // A null count leaves the badge and offers button unchanged. For example, a count of 3
        // shows "3" on the badge. A count of 0 hides the badge and disables the offers button,
        // even if loadOffers already enabled it.
        if (mStore.getOffersCount() != null) {
            if (mStore.getOffersCount() > 0) {
                mOfferBadge.setText(String.valueOf(mStore.getOffersCount()));
                mOfferBadge.setSolidColor(Color.rgb(239, 83, 80));
                mOfferBadge.setVisibility(View.VISIBLE);
            } else {
                mOfferBadge.setVisibility(View.GONE);
                mOffersButtonImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey));
                mOffersButton.setEnabled(false);
            }
        }

        // An HTML description is converted to styled text; a null or empty one shows the
        // "unavailable" string instead.
        if (mStore.getDescription() != null && !mStore.getDescription().equals("")) {
            CharSequence infoText = HtmlText.fromHtml(mStore.getDescription());
            mInfoText.setText(infoText);
        } else {
            mInfoText.setText(getString(R.string.store_info_unavailable));
        }

        // The logo is loaded only for a non-empty image URL; otherwise the layout's default stays.
        if (mStore.getImage() != null && !mStore.getImage().isEmpty()) {
            GlideImageLoader.load(getActivity(), mStore.getImage(), mLogo);
        }

        if (mStore.getPhone() != null) {
            mPhoneButton.setEnabled(true);
            mPhoneButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.black));
            mPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The permission is checked at click time. If it is granted, a confirmation
                    // dialog is shown. If it is denied, the system shows no rationale and the app
                    // has asked before, an error message naming the app is shown. Otherwise the
                    // permission is requested, and the result goes to the activity with
                    // PERMISSIONS_REQUEST_CALL_PHONE as the request code.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        showPhoneCallDialog(mStore.getPhone());
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) && Preferences.getPermissionPhoneAsked()) {
                            mErrorHandler.handle(getActivity().getString(R.string.permission_phone_message, getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager())));
                        } else {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CALL_PHONE}, Constants.PERMISSIONS_REQUEST_CALL_PHONE);
                        }
                    }
                }
            });
        } else {
            mPhoneButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey));
            mPhoneButton.setEnabled(false);
        }

        // Disable the map button if coordinates are unavailable
        if (mStore.getLat() != null && mStore.getLng() != null && mGoLoyalCore.getProperties().isMapsEnabled() && (mStore.getLat() != 0 || mStore.getLng() != 0)) {
            mMapButton.setEnabled(true);
            mMapButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.black));
            mMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole store is passed as a serialized argument to the map screen.
                    replaceFragment(StoreDetailMapFragment.newInstance(mStore));
                }
            });
        } else {
            mMapButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey));
            mMapButton.setEnabled(false);
        }
    }

    public void showPhoneCallDialog(String phoneNumber) {
        // This fragment is the dialog's listener, so confirming runs onOkClicked, which places the
        // call. The dialog is shown through the activity's framework fragment manager.
        GenericAlertDialog.newInstance(this,
                getString(R.string.store_phone_alert_title),
                getString(R.string.store_phone_alert_message, phoneNumber),
                getString(R.string.generic_yes),
                getString(R.string.generic_cancel),
                null)
                .show(getActivity().getFragmentManager(), "dialog");
    }

    /**
     * The request body holds only the store id, or nothing if the id is null. The local favourite
     * state and icon change only on success, and the button is re-enabled in both outcomes.
     */
    private void addToFavorites(final Store store) {
        ArrayList<Integer> list = new ArrayList <>();
        if (store.getId()!=null) list.add(store.getId());
        mGoLoyalCore.getWebApi().updateFavorites(new FavoritesBody(list,null,null), new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse response) {
                FavoritesManager.updateFavorite(store,true);
                updateFavoriteButton();
                mFavButton.setEnabled(true);
            }

            @Override
            public void onError(int code, String message) {
                mFavButton.setEnabled(true);
                mErrorHandler.handle(code,message);
            }
        });
    }

    /**
     * Mirrors addToFavorites, but deletes the favourite and marks the store as not a favourite on
     * success.
     */
    private void removeFromFavorites(final Store store) {
        ArrayList<Integer> list = new ArrayList <>();
        if (store.getId()!=null) list.add(store.getId());
        mGoLoyalCore.getWebApi().deleteFavorites(new FavoritesBody(list,null,null), new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse response) {
                FavoritesManager.updateFavorite(store,false);
                updateFavoriteButton();
                mFavButton.setEnabled(true);
            }

            @Override
            public void onError(int code, String message) {
                mFavButton.setEnabled(true);
                mErrorHandler.handle(code,message);
            }
        });
    }

    /**
     * Sets a filled or outlined heart according to FavoritesManager. Nothing happens when the
     * fragment is detached or favourites are disabled.
     */
    private void updateFavoriteButton() {
        if(getActivity() == null) { return; }

        if(mGoLoyalCore.getProperties().isFavoritesEnabled()) {
            if (FavoritesManager.checkIfFavorite(mStore)) {
                mFavButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorite_filled_white_24dp));
            } else {
                mFavButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorite_border_white_24dp));
            }
        }
    }

    private void loadStoreData(){
        // The progress dialog is shown only while the network fetch runs; a held store is
        // displayed straight away.
        if (mStore == null){
            displayProgressDialog(true, null, getString(R.string.generic_loading));
            mGoLoyalCore.getWebApi().getStoreById(mStoreId, new ResponseCallback<Store>() {
                @Override
                public void onSuccess(Store store) {
                    mStore = store;
                    populateStoreViews();
                    displayProgressDialog(false);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.d(TAG, "getStoreById call failed: " + errorCode + " - " + errorMessage);
                    mErrorHandler.handle(errorCode, errorMessage);
                    displayProgressDialog(false);
                }
            });
        } else {
            populateStoreViews();
        }
    }

    private void loadOffers(){
        if (mOffers == null) {
            // On error, mOffers stays null, so the next view creation tries again.
            mGoLoyalCore.getWebApi().getStoreOffersById(mStoreId, new ResponseCallback<List<Offer>>() {
                @Override
                public void onSuccess(List<Offer> offers) {
                    // The result is cast to ArrayList so it fits the field that gets serialized
                    // and passed on to OffersFragment.
                    mOffers = (ArrayList) offers;
                    if (mOffers != null && mOffers.size() != 0) {
                        mOffersButtonImage.setColorFilter(ContextCompat.getColor(mOffersButtonImage.getContext(), R.color.black));
                        mOffersButton.setEnabled(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.d(TAG, "getStoreOffersById call failed: " + errorCode + " - " + errorMessage);
                    mErrorHandler.handle(errorCode, errorMessage);
                }
            });
        } else if (mOffers.size() != 0) {
            mOffersButtonImage.setColorFilter(ContextCompat.getColor(mOffersButtonImage.getContext(), R.color.black));
            mOffersButton.setEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When a store was restored, the title can be set as soon as the fragment is attached.
        if (getActivity() != null && mStore != null) {
            getActivity().setTitle(mStore.getName());
        }
    }

    @Override
    public void onDetach() {
        // Hide the toolbar favorites button.
        super.onDetach();
        // The toolbar button outlives this fragment, so it is hidden on detach as well as on pause
        // to keep it off other screens.
        if (mFavButton != null) {mFavButton.setVisibility(View.GONE);}
    }

    @Override
    public void onPause() {
        // Hide the toolbar favorites button.
        super.onPause();
        if (mFavButton != null) {mFavButton.setVisibility(View.GONE);}
    }

    @Override
    public void onCancelClicked(GenericAlertDialog dialog) {
    }

    @Override
    public void onOkClicked(GenericAlertDialog dialog) {
        // ACTION_CALL places the call directly rather than opening the dialer, which is why the
        // CALL_PHONE permission is checked before this dialog is shown.
        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse(CALL_URI_PREFIX + mStore.getPhone()));
        startActivity(phoneIntent);
    }

    @Override
    public void onNeutralClicked(GenericAlertDialog dialog) {
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    /**
     * Static: this changes the properties for every instance, including ones that already exist.
     */
    public static void setFragmentProperties(FragmentProperties mFragProps) {
        StoreDetailFragment.mFragProps = mFragProps;
    }
}
