/*
 * Shows the user's Step-in point balance and hands navigation to the host activity through
 * HomeFragment.StepinCallback: one button opens the gift screen, another opens the shops list, and
 * a link unlinks the account. The balance comes from the fragment arguments when newInstance got a
 * non-negative value. Otherwise onCreateView fetches it from the session user and writes it into
 * the points text. While the unlink request runs, a loading overlay replaces the content views.
 * The host must implement the callback, or onAttach throws.
 */
package fr.zenrevan.chorus.fragments.stepin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class StepinFragment extends AbstractFragmentWithDefaultTopBarre {

	/**
	 * Argument key for the point count; StepinGiftFragment reads and writes its arguments under
	 * this same key.
	 */
	public static final String USER_STEPIN_POINTS = "user-stepin-points";

	/**
	 * Deep links passed to the host. STEPIN_APP and STEPIN_APP_STORES_LIST hold the same value,
	 * while STEPIN_APP_STORE differs from them only by a trailing slash.
	 */
	public static final String STEPIN_APP = "stepin://app/stores";
	public static final String STEPIN_APP_STORES_LIST = "stepin://app/stores";
	public static final String STEPIN_APP_GIFTS = "stepin://app/gifts";
	public static final String STEPIN_APP_STORE = "stepin://app/stores/";
	public static final String STEPIN_APP_LINK = "stepin://app/link";

	HomeFragment.StepinCallback stepinCallback = null;
	/**
	 * -1 means the balance is not known yet; any value above -1 is a real balance, including 0.
	 */
	private int stepinPoints = -1;


	private RelativeLayout loading;
	/**
	 * Views swapped with the loading overlay; they are only set in onCreateView, so showLoading
	 * and hideLoading need the view to exist.
	 */
	private View[] containers;

	public StepinFragment() {
		// Required empty public constructor
	}

    public static StepinFragment newInstance(int stepinPoints) {
    	StepinFragment fragment = new StepinFragment();
		// A negative count sets no arguments bundle, so onAttach leaves stepinPoints at -1 and the
		// view fetches it: newInstance(-1) fetches, while newInstance(0) shows "0".
		if(stepinPoints > -1) {
			Bundle bundle = new Bundle();
			bundle.putInt(USER_STEPIN_POINTS, stepinPoints);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(getArguments() != null) {
			stepinPoints = getArguments().getInt(USER_STEPIN_POINTS);
		}

		// The callback is required here; a host without it fails at attach time rather than on the
		// first click.
		if(context instanceof HomeFragment.StepinCallback) {
			stepinCallback = (HomeFragment.StepinCallback) context;
		} else {
			throw new IllegalArgumentException("StepinCallback is not implemented in parent");
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_stepin, container, false);

		TextView pointsTextView = (TextView) view.findViewById(R.id.points_textView);

		// When no count was passed in, the text stays as inflated until the asynchronous fetch
		// fills it.
		String points = stepinPoints > -1 ? String.valueOf(stepinPoints) : null;
		if(points != null) {
			pointsTextView.setText(points);
		} else {
			getStepinData(pointsTextView);
		}

		((TextView)view.findViewById(R.id.leftText)).setText(Html.fromHtml(getString(R.string.qu_est_ce_que_je_gagne)));
		((TextView)view.findViewById(R.id.rightText)).setText(Html.fromHtml(getString(R.string.ou_gagner_des_steps_b)));

		LinearLayout leftBottomButton = (LinearLayout) view.findViewById(R.id.leftBottomButton);
		LinearLayout rightBottomButton = (LinearLayout) view.findViewById(R.id.rightBottomButton);
		loading = (RelativeLayout) view.findViewById(R.id.progress);

		// Passes whatever stepinPoints holds at click time, which is still -1 if the fetch has not
		// returned.
		leftBottomButton.setOnClickListener(view1 -> {
			if(stepinCallback != null) {
				stepinCallback.onStartStepinGift(stepinPoints);
			}
		});

		rightBottomButton.setOnClickListener(view12 -> {
			if(stepinCallback != null) {
				stepinCallback.onStartStepinShopsList(HomeFragment.StepinScreen.MAIN);
			}
		});

		TextView disconnectTextView = (TextView) view.findViewById(R.id.disconnect);
		disconnectTextView.setText(Html.fromHtml(getString(R.string.se_d_connecter)));
		disconnectTextView.setOnClickListener(view13 -> disconnectStepinAccount());

		// Every entry gets the same visibility from showLoading and hideLoading, so their order
		// does not matter.
		containers = new View[]{
				view.findViewById(R.id.center_container),
				disconnectTextView,
				view.findViewById(R.id.bottom_container),
				view.findViewById(R.id.button_container)
		};
		return view;
	}

	private void disconnectStepinAccount() {
		// On success the overlay stays visible and the host takes over through onDisconnect. On a
		// failed status the server message is toasted; on a failure or an error the content is restored.
		showLoading();
		// bindToLifecycle ends the subscription with the fragment's lifecycle, and results are
		// handled on the main thread because they touch views.
		App.getApplication().getAccountManager()
				.unlinkStepIn()
				.compose(bindToLifecycle())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(responseStatus -> {

					if(responseStatus == ResponseStatus.SUCCESS) {
						stepinCallback.onDisconnect();
					} else {
						Toast.makeText(getContext(), responseStatus.getMessage(), Toast.LENGTH_SHORT).show();
						hideLoading();
					}
				}, error -> {
					RxException.propagate(error);
					hideLoading();
				});
	}

	@Override
	public void onDestroy() {
		// The view is never created when the screen is closed before it shows.
		if (loading != null) {
			hideLoading();
		}
		super.onDestroy();
	}

	/**
	 * Content is made INVISIBLE rather than GONE, so it keeps its layout space under the overlay.
	 */
	private void showLoading() {
		loading.setVisibility(View.VISIBLE);
		for (View container : containers) {
			container.setVisibility(View.INVISIBLE);
		}
	}

	private void hideLoading() {
		// Reverses showLoading: the overlay is removed from layout and every container is shown
		// again.
		loading.setVisibility(View.GONE);
		for (View container : containers) {
			container.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the session user to its step count, then stores it in stepinPoints so later gift clicks
	 * pass the fetched value instead of -1.
	 */
	private void getStepinData (TextView pointsTextView) {
		App.getApplication().getSessionManager().getUser()
				.map(user -> user.getStepinData().getUser().getSteps())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(points -> {
					stepinPoints = points;
					pointsTextView.setText(String.valueOf(stepinPoints));
				}, RxException::propagate);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


}
