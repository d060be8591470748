/*
 * Shows the welcome screen, records a page view, and gives the OK view a filled, antialiased
 * circular background in the center's main colour. Any touch on the activity finishes it.
 */
package fr.zenrevan.chorus.activities;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.MotionEvent;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.util.AnalyticsUtils;

/**
 * Activity used to display Welcome message.
 */
public class WelcomeActivity extends BaseActivity {
	
	public static final int REQUEST_CODE = 10006;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Non_logge_felicitation, null);
		
		ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
		shapeDrawable.getPaint().setColor(SharedPreferencesStorage.getCenter().getMainColor());
		shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
		shapeDrawable.getPaint().setAntiAlias(true);
		
		findViewById(R.id.ok).setBackground(shapeDrawable);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the activity and closes it without setting a result.
		finish();
		return true;
	}
}
