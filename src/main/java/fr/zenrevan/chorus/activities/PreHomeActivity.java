/*
 * Shows a full-screen image loaded from the URL in the launching intent, over a background colour
 * also taken from the extras, and then finishes with a result code. A load failure or cancellation
 * finishes at once with RESULT_CANCELED. A successful load hides the spinner and, when a positive
 * TTL in seconds is given, a background thread waits that long and then closes with
 * RESULT_CANCELED. A touch anywhere closes with RESULT_OK. Every exit goes through close(), which
 * adds a fade transition.
 */
package fr.zenrevan.chorus.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.FeaturesHelper;
import fr.zenrevan.ibeacon.platform.utils.Logger;

/**
 * Activity used to display an interstitial.
 */
public class PreHomeActivity extends BaseActivity{
	
	/**
	 * The URL passed to get the interstitial.
	 */
	public static final String INTERSTITIAL_URL_KEY = "interstitial_url_key";
	/**
	 * The background color used if the image can't be displayed.
	 */
	public static final String BACKGROUND_COLOR_KEY = "background_color_key";
	/**
	 * Extra holding the display time in seconds; 0 or absent leaves the image up until it is
	 * touched or closed.
	 */
	public static final String TTL_KEY = "ttl";
	
	public static final int REQUEST_CODE = 10005;

	public FeaturesHelper.FEATURES[] forbiddenFeatures = { FeaturesHelper.FEATURES.STIMSHOP };

	private static final String TAG = "PreHomeActivity";
	private static final Logger logger = Logger.getInstance();

	private ImageView mImageView;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle extras = getIntent().getExtras();
		if(extras == null || extras.getString(INTERSTITIAL_URL_KEY) == null){
			throw new IllegalArgumentException("A URL has to be passed in parameters of InterstitialActivity");
		}
		
		AnalyticsUtils.getInstance().click(AnalyticsUtils.KLATClick.KLATClick_Prehome_SHOWYES, null);

		setContentView(R.layout.activity_prehome);
		mProgress = (ProgressBar) findViewById(R.id.progressBar);
		mImageView = (ImageView) findViewById(R.id.bg_prehome);
		// Bundle.getInt returns 0 when the key is missing, which is a fully transparent colour.
		mImageView.setBackgroundColor(extras.getInt(BACKGROUND_COLOR_KEY));
		ImageLoader.getInstance().displayImage(extras.getString(INTERSTITIAL_URL_KEY), mImageView, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				logger.w(TAG, "onLoadingFailed " + failReason.toString());
				cancelClose();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				logger.w(TAG, "onLoadingComplete");
				mProgress.setVisibility(View.GONE);
				// Example: a ttl of 5 makes the thread sleep 5000 ms before closing, while a ttl
				// of 0 starts no thread at all.
				final int ttl = extras.getInt(TTL_KEY);
				if(ttl > 0) {
					new Thread() {
						
						@Override
						public void run() {
							try {
								logger.d(TAG, "Sleep TTL = " + ttl);
								Thread.sleep(ttl * 1000);
							} catch (Exception e) {
								logger.e(TAG, "Error during sleep", e);
							}
							// Reached even when the sleep throws, so the screen still closes, only
							// sooner.
							cancelClose();
						}
					}.start();
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				logger.w(TAG, "onLoadingCancelled");
				cancelClose();
			}
		});
	}

	private void cancelClose() {
		// The timer thread, the loader callbacks and the close button can all reach this, and the
		// isFinishing check keeps a later call from overwriting the result or finishing a second
		// time.
		if(!isFinishing()){
			setResult(RESULT_CANCELED);
			close();
		}
	}
	
	public void onCloseClick(View v) {
		cancelClose();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the activity, records the SHOWNO click and closes with
		// RESULT_OK, unlike the cancel paths.
		AnalyticsUtils.getInstance().click(AnalyticsUtils.KLATClick.KLATClick_Prehome_SHOWNO, null);
		setResult(RESULT_OK);
		close();
		return true;
	}


	private void close(){
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
