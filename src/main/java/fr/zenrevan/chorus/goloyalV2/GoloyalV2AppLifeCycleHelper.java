/*
 * Keeps a list of activities whose launch intent carries the gl_crt extra, so they can be finished
 * together. On API 18 or higher the constructor registers the helper with the Application for
 * activity lifecycle callbacks; on lower levels it only logs a warning. Tracked activities not
 * flagged with gl_crt_ismain are added on create and removed on destroy. popToRootExceptForMe
 * finishes every tracked activity except the one passed in. The other callbacks only read the same
 * extras.
 */
package fr.zenrevan.chorus.goloyalV2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

import timber.log.Timber;

public class GoloyalV2AppLifeCycleHelper implements Application.ActivityLifecycleCallbacks {

    public GoloyalV2AppLifeCycleHelper(Context ctx){
        if(Build.VERSION.SDK_INT < 18){
            Timber.w("AppLifeCycleHelper requires API 18 or higher.");
            return;
        }

        // Registration goes through the Application, so callbacks arrive for every activity of the
        // app, not only the given context.
        Application app = (Application) ctx.getApplicationContext();
        app.registerActivityLifecycleCallbacks(this);
    }

    public GoloyalV2AppLifeCycleHelper(Context ctx, boolean flag){
        this(ctx);
    }

    /**
     * The loop only calls finish; each entry leaves the list later, when its onActivityDestroyed
     * runs.
     */
    public void popToRootExceptForMe(Activity activity) {
        for (Activity stacked:stack) {
            if (stacked != activity) {
                stacked.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        String glCrt = null;
        Boolean glCrtIsMain = false;
        // Any exception while reading the intent leaves glCrt null, so that activity is ignored.
        try {
            glCrt = activity.getIntent().getStringExtra("gl_crt") ;
            glCrtIsMain = activity.getIntent().getBooleanExtra("gl_crt_ismain",false);
        } catch (Exception e) { }

        // Only the presence of gl_crt matters; its value is not used.
        if (glCrt == null) {
            return;
        }

        // Activities flagged as main are never stacked, so popToRootExceptForMe never finishes
        // them.
        if (glCrtIsMain == false) {
            stack.add(activity);
        }

        Timber.d("GLAppLifeCycleHelper - create "+activity.getClass().getName()+" - "+glCrtIsMain+" ("+stack.size()+")");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        String glCrt = null;
        Boolean glCrtIsMain = false;
        try {
            glCrt = activity.getIntent().getStringExtra("gl_crt") ;
            glCrtIsMain = activity.getIntent().getBooleanExtra("gl_crt_ismain",false);
        } catch (Exception e) { }

        if (glCrt == null) {
            return;
        }

        if (glCrtIsMain == false) {
            // Mirrors the add in onActivityCreated; removing an activity that is not listed
            // changes nothing.
            stack.remove(activity);

        }

        Timber.d("GLAppLifeCycleHelper - destroy "+activity.getClass().getName()+" - "+glCrtIsMain+" ("+stack.size()+")");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String glCrt = null;
        Boolean glCrtIsMain = false;
        try {
            glCrt = activity.getIntent().getStringExtra("gl_crt") ;
            glCrtIsMain = activity.getIntent().getBooleanExtra("gl_crt_ismain",false);
        } catch (Exception e) { }
        if (glCrt == null) {
           return;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String glCrt = null;
        Boolean glCrtIsMain = false;
        try {
            glCrt = activity.getIntent().getStringExtra("gl_crt") ;
            glCrtIsMain = activity.getIntent().getBooleanExtra("gl_crt_ismain",false);
        } catch (Exception e) { }

        if (glCrt == null) {
            return;
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        String glCrt = null;
        Boolean glCrtIsMain = false;
        try {
            glCrt = activity.getIntent().getStringExtra("gl_crt") ;
            glCrtIsMain = activity.getIntent().getBooleanExtra("gl_crt_ismain",false);
        } catch (Exception e) { }

        if (glCrt == null) {
            return;
        }
	}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        String glCrt = null;
        Boolean glCrtIsMain = false;
        try {
            glCrt = activity.getIntent().getStringExtra("gl_crt") ;
            glCrtIsMain = activity.getIntent().getBooleanExtra("gl_crt_ismain",false);
        } catch (Exception e) { }

        if (glCrt == null) {
           return;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        String glCrt = null;
        Boolean glCrtIsMain = false;
        try {
            glCrt = activity.getIntent().getStringExtra("gl_crt") ;
            glCrtIsMain = activity.getIntent().getBooleanExtra("gl_crt_ismain",false);
        } catch (Exception e) { }

        if (glCrt == null) {
           return;
        }

    }

    public void init() {

    }

    /**
     * Non-main tracked activities in creation order, updated only from the lifecycle callbacks.
     */
    private ArrayList<Activity> stack = new ArrayList<>();

}
