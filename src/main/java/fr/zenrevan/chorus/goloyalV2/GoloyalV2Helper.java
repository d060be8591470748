/*
 * Lazy singleton that wraps the GoPlay library for the logged-in user. init must run first and
 * only once. If Config.hasMyPlay() is false, the helper is marked as not concerned and every other
 * method returns without doing anything. Otherwise init stores the context and initializes GoPlay
 * with the API URL and key from string resources. startLogged and tryToUpdateUser both need the
 * user's GoloyalV2 login, password and customer info; they launch GoPlay's activity or push an
 * update. Failures are thrown as plain Exception.
 */
package fr.zenrevan.chorus.goloyalV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.model.User;

import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.models.CustomerInfo;

import timber.log.Timber;

public class GoloyalV2Helper {

    private static GoloyalV2Helper uniqInstance = null;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static GoloyalV2Helper getInstance()
	{
		if (uniqInstance == null)
		{
			uniqInstance = new GoloyalV2Helper();
		}

        return uniqInstance;
    }

    public void init(Context ctx) throws Exception {
        // A second init after a successful first one throws. The disabled path never sets _ctx.
        if (_ctx != null) {
            throw new Exception("GoloyalV2Helper is already initialized");
        }
        if (Config.hasMyPlay() == false) {
            _concerned = false;
            return;
        }

        Timber.d("Init GoloyalV2Helper");

        _concerned = true;
        _ctx = ctx;

        String url = ctx.getString(R.string.GoLoyalAPIBaseURL);
        String key= ctx.getString(R.string.GoLoyalAPIKey);
        String appName = "  ";

        se.melterel.goloyalcore.goplay.Config config = new se.melterel.goloyalcore.goplay.Config(appName,url,key);
        GoPlay.getInstance().init(ctx,config);
    }

    public void startLogged(Activity activity,User user) throws Exception {
        // The disabled check comes first, so a disabled helper returns quietly even if init never
        // ran.
        if (_concerned == false) {
            return;
        }
        if (_ctx == null) {
            throw new Exception("GoloyalV2Helper is not initialized");
        }
        if (user == null) {
            throw new Exception("GoloyalV2Helper user is not available");
        }
        // Login, password and customer info are all required; if any is null, an exception is
        // thrown before GoPlay is called.
        String login = user.getGoloyalV2().getLogin();
        String password = user.getGoloyalV2().getPassword();
        CustomerInfo info = user.getGoloyalV2CustomerInfo();
        if (login == null || password == null || info == null) {
            throw new Exception("User GOLoyalV2 is not available");
        }
        // GoPlay builds the intent, and it is started from the given activity.
        Intent intent = GoPlay.getInstance().createIntent(activity,info,login,password);
        activity.startActivity(intent);
    }

    public void startNotLogged() throws Exception {
        if (_concerned == false) {
            return;
        }
        if (_ctx == null) {
            throw new Exception("GoloyalV2Helper is not initialized");
        }
        throw new Exception("Not implemented");
    }

    public void tryToUpdateUser(User user) throws Exception {
        if (_concerned == false) {
            return;
        }
        if (_ctx == null) {
            throw new Exception("GoloyalV2Helper is not initialized");
        }
        if (user == null) {
            throw new Exception("GoloyalV2Helper user is not available");
        }
        String login = user.getGoloyalV2().getLogin();
        String password = user.getGoloyalV2().getPassword();
        CustomerInfo info = user.getGoloyalV2CustomerInfo();
        if (login == null || password == null || info == null) {
            throw new Exception("User GOLoyalV2 is not available");
        }

        // The outcome is only logged through the callback; nothing is reported back to the caller.
        GoPlay.getInstance().updateUser(info, login, password, new GoPlay.UpdateUserCallback() {
            @Override
            public void onUpdateSuccess() {
                Timber.d("GoloyalV2 - Update User - Success");
            }
            @Override
            public void onUpdateError(int i, String s) {
                Timber.w("GoloyalV2 - Update User - Error code="+i+", msg="+s);
            }
        });
    }

    private Context _ctx = null;
    /**
     * Defaults to true, so before init the methods reach the context check and throw "not
     * initialized".
     */
    private boolean _concerned = true;
}
