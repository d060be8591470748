/*
 * Loads the bundled params.json asset into a JSONObject through a lazily created single instance,
 * and the typed getters read from it by enum key. The constructor reads the whole asset into
 * memory and parses it as UTF-8. If anything fails, it logs the error and leaves the data null.
 * Each getter checks that data is loaded and that the key is present, logs any failure and returns
 * a default (null for strings, 0 for numbers) instead of throwing. Callers therefore cannot tell a
 * missing key from a stored zero.
 */
package fr.zenrevan.chorus.util;

import android.content.res.AssetManager;
import android.util.Log;

import fr.zenrevan.chorus.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Functions to read params from assets/params.json file
 */
public class ParamsUtils {
	public static String TAG = "ParamsUtils";
	/**
	 * Created by the first getInstance call that finds it null; later calls return the same
	 * object.
	 */
	private static ParamsUtils self = null;
	/**
	 * Null when the asset could not be opened or parsed; every getter then returns its default.
	 */
	private final JSONObject data;

	public static ParamsUtils getInstance() {
		if (self == null) {
			self = new ParamsUtils();
		}
		return (self);
	}

	private ParamsUtils() {
		JSONObject tmpdata = null;

		// Get params file
		AssetManager am = App.getAppContext().getAssets();
		ByteArrayOutputStream bos = null;
		InputStream stream = null;
		try {
			stream = am.open("params.json");
			bos = new ByteArrayOutputStream();
			// Copies the stream in chunks of up to 1000 bytes; n is the count read into each
			// chunk, so only that many bytes are written.
			byte[] buffer = new byte[1000];
			int n;
			while (stream.available() > 0) {
				n = stream.read(buffer);
				bos.write(buffer, 0, n);
			}
			tmpdata = new JSONObject(bos.toString("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "Impossible de charger le fichier de params", e);
		} finally {
			// Close failures are ignored, including the case where opening failed and stream or
			// bos is still null.
			try {
				stream.close();
			} catch (Exception e) {
			}
			try {
				bos.close();
			} catch (Exception e) {
			}
		}

		data = tmpdata;
	}

	public enum KLParams {
		PARAM_MallID("PARAM_MallID"),
		PARAM_InscrNewsletter("PARAM_InscrNewsletter"),
		PARAM_InscrNewsletterSMS("PARAM_InscrNewsletterSMS"),
		PARAM_BeaconAppKey("PARAM_BeaconAppKey"),
		PARAM_BeaconDir("PARAM_BeaconDir"),
		PARAM_NAOAppKey("PARAM_NAOAppKey"),
		PARAM_CarteUrl("PARAM_CarteUrl"),
		PARAM_CarteUrlOAuth("PARAM_CarteUrlOAuth"),
		PARAM_TypeCGU("PARAM_TypeCGU"),
		PARAM_TypeMap("PARAM_TypeMap"),
		PARAM_TypeParking("PARAM_TypeParking"),
		PARAM_ApiUrl("PARAM_ApiUrl"),
		PARAM_AppUrl("PARAM_AppUrl"),
		PARAM_Currency("PARAM_Currency"),
		PARAM_EventsCatId("PARAM_EventsCatId"),
		PARAM_RestaurantsCatId("PARAM_RestaurantsCatId"),
		PARAM_ServicesCatId("PARAM_ServicesCatId"),
		PARAM_ShoppingCatId("PARAM_ShoppingCatId"),
		PARAM_MyPlayAppKey("PARAM_MyPlayAppKey"),
		PARAM_MapwizeAppKey("PARAM_MapwizeAppKey"),
		PARAM_MapwizeSecurity("PARAM_MapwizeSecurity"),
		PARAM_MapwizeCenterId("PARAM_MapwizeCenterId"),
		/**
		 * For these two constants the JSON key differs from the constant name by an underscore,
		 * e.g. PARAM_Firebase_Country.
		 */
		PARAM_FirebaseCountry("PARAM_Firebase_Country"),
		PARAM_FirebaseMall("PARAM_Firebase_Mall"),
		PARAM_ApiUrlV2("PARAM_ApiUrlV2"),
		PARAM_MallColor("PARAM_MallColor"),
		PARAM_StepinKeys("PARAM_StepinKeys"),
		PARAM_CritizrParams("PARAM_CritizrParams");

		private final String key;

		KLParams(String state) {
			this.key = state;
		}
	}

	public String getParamAsString(KLParams key) {
		String tmpval = null;

		try {
			if (data == null) {
				throw new Exception("Data is null");
			}
			if (!data.has(key.key)) {
				throw new Exception("Key '" + key.key + " is invalid");
			}

			tmpval = data.getString(key.key);
		} catch (Exception e) {
			Log.e(TAG, "getParamAsString error", e);
		}

		return (tmpval);
	}

	/**
	 * A key that is absent or holds a value getInt cannot convert yields 0 after logging.
	 */
	public int getParamAsInt(KLParams key) {
		int tmpval = 0;

		try {
			if (data == null) {
				throw new Exception("Data is null");
			}
			if (!data.has(key.key)) {
				throw new Exception("Key '" + key.key + " is invalid");
			}

			tmpval = data.getInt(key.key);
		} catch (Exception e) {
			Log.e(TAG, "getParamAsInt error", e);
		}

		return (tmpval);
	}

	public long getParamAsLong(KLParams key) {
		long tmpval = 0;

		try {
			if (data == null) {
				throw new Exception("Data is null");
			}
			if (!data.has(key.key)) {
				throw new Exception("Key '" + key.key + " is invalid");
			}

			tmpval = data.getLong(key.key);
		} catch (Exception e) {
			Log.e(TAG, "getParamAsLong error", e);
		}

		return (tmpval);
	}
}
