/*
 * Tracks which activity is in the foreground by counting resumes and pauses through lifecycle
 * callbacks registered on the application. isBackground reports true whenever the count is zero or
 * less, and getActiveActivity returns the last resumed activity until a pause clears it.
 */
package fr.zenrevan.chorus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import timber.log.Timber;

public class AppLifeCycleHelper implements Application.ActivityLifecycleCallbacks
{
    private int activeActivityCount = 0;
    private Activity activeActivity = null;

    public AppLifeCycleHelper(Context context, boolean registerForInactivityChe)
    {
        this(context);
    }

    public AppLifeCycleHelper(Context context)
    {
        // Below API 18 no callbacks are registered, so the count stays 0 and isBackground reports
        // true.
        if (Build.VERSION.SDK_INT < 18)
        {
            Timber.w("AppLifeCycleHelper requires API 18 or higher.");
            return;
        }

        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Raised to at least 1 so that a resume after the count drifted negative still marks the
        // app as foreground; for example, -2 becomes -1 and is clamped to 1.
        ++activeActivityCount;
        if (activeActivityCount < 1)
        {
            activeActivityCount = 1;
        }

        Timber.d("AppLifeCycle - app is in foreground");
        activeActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // There is no floor here, so extra pauses can push the count below zero; isBackground
        // treats any value up to zero as background.
        --activeActivityCount;
        if (activeActivityCount < 1)
        {
            Timber.d("AppLifeCycle - app is in background");
        }

        activeActivity = null;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    public void init()
    {
        Timber.d("AppLifeCycle - app is in background (init)");
    }

    public boolean isBackground()
    {
        if (activeActivityCount <= 0) return true;

        return false;

    }

    public Activity getActiveActivity()
    {
        return activeActivity;
    }
}
