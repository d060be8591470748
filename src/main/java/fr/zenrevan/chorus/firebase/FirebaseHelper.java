/*
 * Wraps Firebase Analytics in a lazily created singleton. init must be called once with a Context
 * before tag does anything. Until then tag silently drops events, and a second init throws. tag
 * copies a String map into a Bundle of string parameters and logs it under the given event name.
 */
package fr.zenrevan.chorus.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.util.Map;

public class FirebaseHelper {
	private static final String TAG = FirebaseHelper.class.getName();
	private static final Logger logger = Logger.getInstance();
	private static FirebaseHelper uniqInstance;
	private Context _ctx = null;
	private FirebaseAnalytics _analytics = null;

	/**
	 * @return unique instance of firebasehelper
	 */
	public static FirebaseHelper getInstance() {
		if (uniqInstance == null) {
			uniqInstance = new FirebaseHelper();
		}
		return uniqInstance;
	}

	/**
	 * Init firebasehelper singleton
	 * 
	 * @param ctx
	 *            Context
	 */
	public void init(Context ctx) throws Exception {
		// A non-null context means init already ran; the check rejects re-initialisation instead
		// of swapping the analytics instance.
		if (this._ctx != null) {
			throw new Exception("FirebaseHelper is already initailized");
		}
		logger.d(TAG, "Init firebasehelper");
		this._ctx = ctx;
		_analytics = FirebaseAnalytics.getInstance(this._ctx);
		logger.d(TAG, "FB token - " + FirebaseInstanceId.getInstance().getToken());
	}

	/**
	 * Tag an event, does nothing if Firebasehelper is not initialized
	 * 
	 * @param name
	 *            Event name
	 * @param data
	 *            parameters
	 */
	public void tag(String name, Map<String, String> data) throws Exception {
		if (this._analytics != null) {
			// A null map leaves the bundle null, so the event is logged with no parameters.
			Bundle bundle = null;
			if ((data != null) && (data.keySet() != null)) {
				bundle = new Bundle();
				for (String key : data.keySet()) {
					bundle.putString(key, data.get(key));
				}
			}
			this._analytics.logEvent(name, bundle);
		}
	}
}
