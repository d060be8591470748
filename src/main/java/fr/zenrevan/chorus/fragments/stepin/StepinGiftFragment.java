/*
 * Gift screen: shows the user's step count, the gift's price in steps, how many steps are still
 * missing, and the gift photo. The count comes from the arguments when it is above -1, otherwise
 * from the session user. Gift data is reloaded from the session user on each resume. The back
 * button, the link text and the bottom bar all route through HomeFragment.StepinCallback, and
 * going back hands the current count to the host.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.network.RxException;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class StepinGiftFragment extends AbstractFragmentWithDefaultTopBarre {

    /**
     * Views written by loadData; they are assigned in onCreateView, which runs before onResume
     * triggers loadData.
     */
    private TextView mainTextView;
    private TextView priceTextView;
    private ImageView giftImageView;

    private HomeFragment.StepinCallback stepinCallback;
    /**
     * -1 means unknown, and the count is then fetched in onCreateView.
     */
    private int stepinPoints = -1;

    public StepinGiftFragment() {
        // Required empty public constructor
    }

    /**
     * Always stores the argument, even -1; onAttach then reads -1 back and the view takes the
     * fetch path, just as with the no-argument factory.
     */
    public static StepinGiftFragment newInstance(int stepinPoints) {
        StepinGiftFragment fragment = new StepinGiftFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(StepinFragment.USER_STEPIN_POINTS, stepinPoints);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * No arguments bundle, so stepinPoints stays -1 and the count is fetched.
     */
    public static StepinGiftFragment newInstance() {
        StepinGiftFragment fragment = new StepinGiftFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the callback; otherwise attaching throws before the arguments
        // are read.
        if(context instanceof HomeFragment.StepinCallback) {
            stepinCallback = (HomeFragment.StepinCallback) context;
        } else {
            throw new IllegalArgumentException("StepinCallback is not implemented in parent");
        }

        if(getArguments() != null) {
            stepinPoints = getArguments().getInt(StepinFragment.USER_STEPIN_POINTS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_stepin_gifts, container, false);

        view.findViewById(R.id.back_button).setOnClickListener(view1 -> goBack());

        TextView stepCounter = (TextView) view.findViewById(R.id.steps_counter);
        mainTextView = (TextView) view.findViewById(R.id.main_text_view);
        priceTextView = (TextView) view.findViewById(R.id.price_text_view);
        giftImageView = (ImageView) view.findViewById(R.id.gift_image);
        TextView linkTextView = (TextView) view.findViewById(R.id.link_text_view);
        LinearLayout bottomBar = (LinearLayout) view.findViewById(R.id.bottom_bar);

        if(stepinPoints > -1) {
            stepCounter.setText(String.valueOf(stepinPoints));
        } else {
            App.getApplication().getSessionManager().getUser()
                    .map(user -> user.getStepinData().getUser().getSteps())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(stepinPoints -> {
                        this.stepinPoints = stepinPoints;
                        stepCounter.setText(String.valueOf(this.stepinPoints));
                    }, RxException::propagate);
        }

        linkTextView.setText(Html.fromHtml(getString(R.string.ou_gagner_des_steps)));
        linkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(stepinCallback != null) {
                    stepinCallback.onStartStepinShopsList(HomeFragment.StepinScreen.GIFT);
                }
            }
        });
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(stepinCallback != null) {
                    stepinCallback.onStartStepinApplication(StepinFragment.STEPIN_APP_GIFTS);
                }
            }
        });

        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the gift text and price are refreshed whenever the screen comes
        // back to the foreground.
        loadData();
    }

    private void loadData() {
        App.getApplication().getSessionManager().getUser()
                .map(user -> user.getStepinData().getGift())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stepinGift -> {
                    // Missing steps are the gift price minus stepinPoints: a price of 500 with 120
                    // points shows "380". The value uses whatever stepinPoints holds when the gift
                    // arrives, so a -1 gives 501, and more points than the price gives a negative
                    // number.
                    String mainText = getString(R.string.stepin_gift_main_text, String.valueOf(stepinGift.getSteps() - stepinPoints));
                    mainTextView.setText(Html.fromHtml(mainText));
                    priceTextView.setText(String.format(getString(R.string.stepin_steps_counter), stepinGift.getSteps()));
                    // The photo value is handed straight to the shared ImageLoader, which loads it
                    // into the gift view.
                    ImageLoader.getInstance().displayImage(stepinGift.getPhoto(), giftImageView);
                }, RxException::propagate);
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the current count, which may be -1 if the fetch has not completed.
     */
    private void goBack() {
        if(stepinCallback != null) {
            stepinCallback.onEndStepinGift(stepinPoints);
        }
    }
}
