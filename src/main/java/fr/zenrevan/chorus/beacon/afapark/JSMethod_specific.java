/*
 * Script-callable helpers that look up a key in the parent manager's two AFAPARK indexes. Each
 * lookup returns null when no parent is set or the key is absent.
 */
package fr.zenrevan.chorus.beacon.afapark;

import com.google.gson.JsonArray;

import fr.zenrevan.chorus.iBeaconV2.js.JSMethod_xxx;

import java.util.HashMap;

public class JSMethod_specific extends JSMethod_xxx {

	/**
	 * Reads the manager's maps on every call, so a rebuilt mapping is seen without re-attaching.
	 */
	private BeaconMillenaireManager _parent = null;

	public JSMethod_specific(BeaconMillenaireManager parent) { this._parent = parent;  }

	// Method
	public Object getPlaceForKey(String key) throws Exception {
		if ( this._parent == null )
			return null;

		HashMap<String, JsonArray> mapping = this._parent.getMappingPark();
		if ( mapping == null )
			return null;

		// Keys carry a "k_" prefix, so the script must pass "k_" plus the entry key.
		return mapping.get(key);
	}

	private Object _getPlaceForKey(String strArg1) throws Exception {
		String param1 = JSMethod_xxx.convertFromJSString(strArg1);
		Object result = getPlaceForKey(param1);

		// Converts the raw JsonArray, or null, into a value the script can use within the attached
		// context and scope.
		return JSMethod_xxx.convertToJSObject(super.js_ctx, super.js_scope, result);
	}

	public Object getCoordForKey(String key) throws Exception {
		if ( this._parent == null )
			return null;

		HashMap<String, JsonArray> mapping = this._parent.getMappingParkGeoguidage();
		if ( mapping == null )
			return null;

		// Returns [title, lat, lng, level] from the geoguidance index.
		return mapping.get(key);
	}

	private Object _getCoordForKey(String strArg1) throws Exception {
		String param1 = JSMethod_xxx.convertFromJSString(strArg1);
		Object result = getCoordForKey(param1);

		return JSMethod_xxx.convertToJSObject(super.js_ctx, super.js_scope, result);
	}

	@Override
	public String[] getMethodName() {
		// Four names are exposed, each underscore variant converting its argument from and its
		// result to script values.
		return new String[] { "_getPlaceForKey", "getPlaceForKey", "_getCoordForKey", "getCoordForKey" };
	}

	@Override 
	public Class[][] getParamaters() {
		// Two parameter lists, each a single String.
		return new Class[][] { { String.class, }, { String.class } };
	}

}
