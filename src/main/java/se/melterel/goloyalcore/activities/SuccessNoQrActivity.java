/*
 * Confirms a completed voucher purchase or offer use, reading a Voucher or an Offer from the
 * intent. The voucher is checked first, so it wins if both are passed, and with neither only the
 * generic title and the date are set. The shown time is fixed when the screen is first created and
 * carried through recreation in the saved instance state, so rotating keeps the original time. A
 * pulsing scale animation runs on the success icon until onDestroy cancels it, and the back button
 * is swallowed so the close button is the way out.
 */
package se.melterel.goloyalcore.activities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.utils.DateFormatter;

/**
 * Screen to be displayed when an action is successfully completed. Appearance is based on which
 * item is bought/used. One of passed {@link Voucher} and {@link Offer} should be null, the not null one
 * defines the view/result.
 * 
 */
public class SuccessNoQrActivity extends BaseActivity {

	public static final String ARG_VOUCHER = "arg_voucher";
	public static final String ARG_OFFER = "arg_offer";

	/**
	 * Bundle key for mDate, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String TAG_SAVED_DATE = "tag_saved_date";

	private Offer mOffer;
	private Voucher mVoucher;

	private String mDate;

	/**
	 * Kept so onDestroy can cancel it; with an infinite repeat count the animation has no end of
	 * its own.
	 */
	private ObjectAnimator mAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_success_no_qr);
		setTitle(getString(R.string.feedback_title_success));

		TextView feedbackMsg = (TextView) findViewById(R.id.feedback_message_text);
		TextView feedbackItemName = (TextView) findViewById(R.id.feedback_item_name_text);
		TextView feedbackStoreName = (TextView) findViewById(R.id.feedback_store_name_text);
		TextView feedbackAdditional = (TextView) findViewById(R.id.feedback_additional_text);
		TextView feedbackDate = (TextView) findViewById(R.id.feedback_date_text);
		Button closeButton = (Button) findViewById(R.id.feedback_close_button);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent startIntent = getIntent();
		mVoucher = (Voucher) startIntent.getSerializableExtra(ARG_VOUCHER);
		mOffer = (Offer) startIntent.getSerializableExtra(ARG_OFFER);

		if (mVoucher != null) {
			// A positive price means points were spent: price 50 shows the bought message and the
			// subtracted-points line with "50". A price of 0 or below shows the free message and
			// hides the extra line.
			if (mVoucher.getPrice() > 0) {
				feedbackMsg.setText(getString(R.string.feedback_success_voucher_bought));
				feedbackAdditional.setVisibility(View.VISIBLE);
				feedbackAdditional.setText(getString(R.string.feedback_success_subtracted_points,
						Integer.toString(mVoucher.getPrice())));
			} else {
				feedbackMsg.setText(getString(R.string.feedback_success_voucher_free));
				feedbackAdditional.setVisibility(View.GONE);
			}

			feedbackItemName.setText(mVoucher.getTitle());

			// The store row is hidden for both a null and an empty store name.
			if (mVoucher.getStore() != null && !mVoucher.getStore().isEmpty()) {
				feedbackStoreName.setText(mVoucher.getStore());
				feedbackStoreName.setVisibility(View.VISIBLE);
			} else {
				feedbackStoreName.setVisibility(View.GONE);
			}
		} else if (mOffer != null) {
			feedbackMsg.setText(getString(R.string.feedback_success_offer_used));

			// Points are mentioned only when positive; an offer worth 0 points hides the extra
			// line.
			if (mOffer.getPoints() > 0) {
				feedbackAdditional.setVisibility(View.VISIBLE);
				feedbackAdditional.setText(getString(R.string.feedback_success_gained_points,
						Integer.toString(mOffer.getPoints())));
			} else {
				feedbackAdditional.setVisibility(View.GONE);
			}

			feedbackItemName.setText(mOffer.getTitle());

			if (mOffer.getStore() != null && !mOffer.getStore().isEmpty()) {
				feedbackStoreName.setText(mOffer.getStore());
				feedbackStoreName.setVisibility(View.VISIBLE);
			} else {
				feedbackStoreName.setVisibility(View.GONE);
			}

		}

		// The current time is formatted as yyyy-MM-dd HH:mm:ss and then passed through
		// DateFormatter with the same pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = sdf.format(new Date());
		// On recreation the saved string replaces the fresh one, so the screen keeps the moment it
		// first opened.
		if (savedInstanceState != null) {
			mDate = (String) savedInstanceState.get(TAG_SAVED_DATE);
		} else {
			mDate = DateFormatter.format("yyyy-MM-dd HH:mm:ss", timeString, true);	
		}
		feedbackDate.setText(mDate);
		
		startAnimation();
	}

	private void startAnimation() {
		ImageView imageView = (ImageView) findViewById(R.id.feedback_icon_success);
		// Scales the icon up to 1.2 times; REVERSE with INFINITE repeats makes each 310 ms pass
		// alternate between growing and shrinking back.
		PropertyValuesHolder pvScaleX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
		PropertyValuesHolder pvScaleY = PropertyValuesHolder.ofFloat("scaleY", 1.2f);
		ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(imageView, pvScaleX, pvScaleY);
		mAnimator = objAnim;
		objAnim.setDuration(310L);
		objAnim.setRepeatCount(ObjectAnimator.INFINITE);
		objAnim.setRepeatMode(ObjectAnimator.REVERSE);
		objAnim.start();
	}

	@Override
	protected void onDestroy() {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putString(TAG_SAVED_DATE, mDate);
	}

	@Override
	public void sessionIdLoaded() {
	}

	// disable back button for this activity
	@Override
	public void onBackPressed() {
	}
}
