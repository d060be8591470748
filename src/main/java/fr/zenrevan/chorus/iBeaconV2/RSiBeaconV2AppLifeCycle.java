/*
 * Tracks resumed-minus-paused activities across the app to tell whether it is in the background.
 * The constructor registers this instance for lifecycle callbacks on the application context.
 * Below API 18 it only logs a warning, so the count stays at zero and isBackground keeps returning
 * true.
 */
package fr.zenrevan.chorus.iBeaconV2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class RSiBeaconV2AppLifeCycle implements Application.ActivityLifecycleCallbacks
{
	private static final String TAG = RSiBeaconV2AppLifeCycle.class.getCanonicalName();

	private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance();

	public RSiBeaconV2AppLifeCycle(Context mContext)
	{
		if (Build.VERSION.SDK_INT < 18)
		{
			logger.w(TAG, "RSiBeaconV2AppLifeCycle requires API 18 or higher.");
		}
		else
		{
			((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(this);
		}
	}

	public RSiBeaconV2AppLifeCycle(Context mContext, boolean flag)
	{
		this(mContext);
	}

	public void init()
	{
		//normal dummy function for after creation
	}

	private int activeActivityCount = 0;

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override public void onActivityStopped(Activity activity) {
	}

	@Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		activeActivityCount++;
		// If earlier pauses drove the count negative, a resume resets it to 1 rather than leaving
		// it at 0 or below.
		if (activeActivityCount < 1)
		{
			activeActivityCount = 1;
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		activeActivityCount--;
	}

	@Override public void onActivityStarted(Activity activity) {
	}

	public boolean isBackground()
	{
		// True before the first resume and whenever every resumed activity has paused again.
		return (activeActivityCount <= 0);
	}

}
