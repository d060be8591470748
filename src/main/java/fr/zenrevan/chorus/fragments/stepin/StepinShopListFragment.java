/*
 * Shows the user's shops and step count, and runs an account-linking flow when a shop is tapped
 * without a linked account. Each resume reloads the session user's data, swaps it into the list
 * adapter and posts view updates through a main-looper Handler that is dropped on pause. Tapping a
 * shop opens an external deep link when an account exists. Otherwise linkDeviceStart registers a
 * StepinReceiver, which calls back into onLink, onError or onResult. Those callbacks clear
 * isLinking, reload through onResume and unregister the receiver. While isLinking is true,
 * progress stays visible and the steps block is not hidden.
 */
package fr.zenrevan.chorus.fragments.stepin;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.model.StepinShop;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.stepin.IStepinLogin;
import fr.zenrevan.chorus.stepin.StepinReceiver;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

public class StepinShopListFragment extends AbstractFragmentWithDefaultTopBarre implements IStepinLogin{

    /**
     * Argument key under which newInstance stores the StepinScreen constant's name for onCreate to
     * parse back.
     */
    private static final String fromHomeParam = "fromHome";

    /**
     * Host activity, cast in onAttach; it receives the back action and the deep-link launches.
     */
    private HomeFragment.StepinCallback mCallback;

    /**
     * Screen that opened this fragment, handed back to the callback when the back button is
     * pressed.
     */
    private HomeFragment.StepinScreen fromHome;

    private LinearLayout stepsContainer;
    private ProgressBar progress;

    private ImageView backButton;

    private ListView mListView;
    private ShopsAdapter mAdapter;
    private List<StepinShop> mData;
    private Handler uiHandler;

    /**
     * True from linkDeviceStart until the linking flow ends. While set, loadShops leaves the
     * progress bar up and updateSteps keeps the steps block visible.
     */
    private boolean isLinking;
    /**
     * Derived from the loaded user data; decides whether a shop tap opens the external app or
     * starts linking.
     */
    private boolean hasStepinAccount;

    private StepinReceiver mStepinReceiver;

    private TextView mStepsCounter;

    private AlertDialog alertDialog;

    /**
     * The enum travels as its name() string, so onCreate can rebuild it with valueOf.
     */
    public static StepinShopListFragment newInstance(HomeFragment.StepinScreen stepinScreen) {
        StepinShopListFragment fragment = new StepinShopListFragment();
        Bundle args = new Bundle();
        args.putString(fromHomeParam, stepinScreen.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host cannot receive the callbacks used by the back
        // button, shop taps and the link dialog.
        if(!(context instanceof HomeFragment.StepinCallback)) {
            throw new ClassCastException("Parent context must implement StepingCallback interface to provied inside actions");
        }
        mCallback = (HomeFragment.StepinCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // valueOf throws if the stored name matches no constant; newInstance always stores a valid
        // one.
        fromHome = HomeFragment.StepinScreen.valueOf(getArguments().getString(fromHomeParam));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v= inflater.inflate(R.layout.fragment_stepin_shop_list, container, false);
        stepsContainer = v.findViewById(R.id.steps);
        progress = v.findViewById(R.id.progress);
        backButton = v.findViewById(R.id.back_button);
        mListView = v.findViewById(R.id.list_view);
        mStepsCounter = v.findViewById(R.id.steps_counter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onEndStepinShopList(fromHome);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; the linking callbacks also call onResume directly to force the
        // same reload.
        loadShops();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pending UI posts are dropped on every pause, so they do not outlive the visible
        // fragment. The receiver stays registered until destroy.
        if(uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        uiHandler = null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Reads the session user, maps it to its step data and handles the result on the main thread.
     * An existing adapter is kept and only its list is replaced, so setupList can choose between
     * attaching and notifying. Errors are passed to RxException.propagate.
     */
    private void loadShops() {
        App.getApplication().getSessionManager().getUser()
                .map(User::getStepinData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // An empty user inside the step data counts as having no account.
                    hasStepinAccount = !data.getUser().isEmpty();
                    updateSteps(data.getUser().getSteps());
                    mData = data.getShopList();
                    // The adapter is created once and then reused; later loads only swap its list.
                    if(mAdapter == null) {
                        mAdapter = new ShopsAdapter(getContext(), mData);
                    } else {
                        mAdapter.mData = mData;
                    }
                    setupList();
                    // During linking the progress bar stays visible; the flow's end callbacks
                    // clear isLinking before reloading, so that later load hides it.
                    if(!isLinking) {
                        hideProgress();
                    }
                }, RxException::propagate);
    }

    /**
     * Created lazily because onPause nulls the field; the first post after a resume gets a fresh
     * handler.
     */
    private Handler getUIHandler(){
        if(uiHandler == null){
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    private void setupList() {
        // The first load attaches the adapter through a posted runnable, which rechecks the list
        // view. Later loads, once an adapter is set, only notify it of the new data.
        if(mListView == null || mListView.getAdapter() == null) {
            getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(mListView != null) {
                        mListView.setAdapter(mAdapter);
                    }
                }
            });
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A value of -1 hides the block unless linking is in progress. For example, steps -1 with
     * isLinking false gives INVISIBLE, yet the counter text is still set to "-1".
     */
    private void updateSteps(int steps) {
        getUIHandler().post(() -> {
            if(steps == -1 && !isLinking) {
                stepsContainer.setVisibility(View.INVISIBLE);
            } else {
                stepsContainer.setVisibility(View.VISIBLE);
            }
            mStepsCounter.setText(String.valueOf(steps));
        });

    }

    /**
     * With an account, the shop's oid is appended to the stores URI and passed to the host;
     * without one, linking starts.
     */
    private void onItemClicked(StepinShop shop) {
        if(hasStepinAccount) {
            mCallback.onStartStepinApplication("stepin://app/stores/" + shop.getOid());
        } else {
            linkDeviceStart();
        }
    }

    private void linkDeviceStart() {
        // Progress and isLinking are set first and cleared again if the method returns early below.
        showPreparing();
        isLinking = true;
        // Linking is skipped when an account already exists or the external app is not installed
        // on the device.
        if(hasStepinAccount || !App.getApplication().isStepinInstalledOnDevice()) {
            isLinking = false;
            hideProgress();
            return;
        }
        // Any earlier receiver is dropped first, so at most one is registered by this fragment.
        unregisterReceiver();
        mStepinReceiver = new StepinReceiver(this);
        if(getContext() != null) {
            getContext().registerReceiver(mStepinReceiver, StepinReceiver.getIntentFilter());
            // The completion callback ends linking and reloads, so the progress bar and steps
            // visibility are refreshed.
            StepinReceiver.checkStepinAccount(getContext(), () -> {
                isLinking = false;
                onResume(); //(re)load data
            });
        }
    }

    private void showPreparing() {
        showProgress();
    }

    /**
     * Only acts when attached and a receiver exists. Nulling the field makes repeated calls, for
     * example from onResult and then onDestroy, do nothing.
     */
    private void unregisterReceiver() {
        if(getContext() != null && mStepinReceiver != null) {
            getContext().unregisterReceiver(mStepinReceiver);
            mStepinReceiver = null;
        }
    }

    @Override
    public void onError(boolean requestLogin) {
        isLinking = false;
        onResume(); //(re)load data
        unregisterReceiver();
    }

    @Override
    public void onLink(String mStepinToken, IStepinLogin listener) {
        if(getContext() == null)  {
            return;
        }
        // The message template is filled with the title of the center stored in
        // SharedPreferencesStorage.
        String msg = String.format(getContext().getString(R.string.stepin_connection_message), SharedPreferencesStorage.getCenter().getTitle());
        String title = getContext().getString(R.string.stepin_connection_title);
        // Only one connection dialog exists at a time; onLink calls while it is open are ignored.
        // Both buttons and a cancel reset alertDialog to null.
        if(alertDialog == null) {
            alertDialog = new AlertDialog.Builder(getContext())
                    .setPositiveButton(getContext().getString(R.string.generic_ok), (dialogInterface, i) -> {
                        if(mStepinToken == null || mStepinToken.isEmpty()) {
                            mCallback.onStartStepinApplication("stepin://app/link");
                        } else {
                            listener.onResult(true);
                        }
                        dialogInterface.dismiss();
                        alertDialog = null;
                    }).setNegativeButton(getContext().getString(R.string.stepin_connection_cancel), (dialogInterface, i) -> {
                        isLinking = false;
                        dialogInterface.dismiss();
                        listener.onResult(false);
                        alertDialog = null;
                    }).setOnCancelListener(dialogInterface -> {
                        isLinking = false;
                        listener.onResult(false);
                        alertDialog = null;
                    }).setTitle(title)
                    .setMessage(msg)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * A successful link refreshes the session token before reloading. Refresh failure takes the
     * same path as success, so the screen is reloaded in every case. Each branch clears isLinking
     * before onResume so the progress bar can hide.
     */
    @Override
    public void onResult(boolean isLinked) {
        if(isLinked) {
            App.getApplication().getSessionManager().refreshToken().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                                isLinking = false;
                                onResume();//(re)load data
                                unregisterReceiver();
                            },
                            error -> {
                                isLinking = false;
                                onResume();//(re)load data
                                unregisterReceiver();
                            });

        } else {
            isLinking = false;
            onResume();//(re)load data
            unregisterReceiver();
        }
    }

    /**
     * Inner non-static class, so its rows can use the fragment's getContext and onItemClicked.
     * loadShops replaces mData directly.
     */
    private class ShopsAdapter extends BaseAdapter {

        Context mContext;

        List<StepinShop> mData;

        public ShopsAdapter(Context context, List<StepinShop> data) {
            mContext = context;
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public StepinShop getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the item id; the adapter does not give stable ids.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            Holder holder;
            // View holder: child views are looked up once per inflated row and cached in its tag
            // for recycled rows.
            if(view == null) {
                 view = LayoutInflater.from(getContext()).inflate(R.layout.stepin_shops_items, parent, false);
                holder = new Holder();
                holder.mName = view.findViewById(R.id.name);
                holder.mImage = view.findViewById(R.id.image);
                holder.mButton = view.findViewById(R.id.steps_button);
                holder.mAddress = view.findViewById(R.id.address);
                holder.mSteps = view.findViewById(R.id.steps_to_win);
                holder.view = view;
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            StepinShop item = getItem(i);
            holder.mName.setText(item.getName());
            holder.mAddress.setText(item.getAddress());
            holder.mSteps.setText(String.valueOf(item.getStepsToWin()));
            // The listener is set again on every bind because a recycled row may now show a
            // different shop.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(item);
                }
            });
            // The photo is loaded by the image loader into the recycled row's image view.
            ImageLoader.getInstance().displayImage(item.getPhoto(), holder.mImage);
            return view;
        }

        private class Holder {
            private TextView mName, mAddress;
            private ImageView mImage;
            private RelativeLayout mButton;
            private TextView mSteps;

            private View view;
        }
    }

    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
    }
}
