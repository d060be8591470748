/*
 * Base class for Rhino host objects that exposes chosen Java methods of a subclass as JavaScript
 * functions, and converts values between Rhino and Gson. A subclass supplies pairs of method names
 * and their parameter types. attach stores the context and scope, finds each method by reflection
 * and puts a FunctionObject for it into the scope. The static converters turn JavaScript objects
 * and arrays into Gson trees on the way in, and Gson trees back into Rhino objects on the way out,
 * recursing through nested values.
 */
package fr.zenrevan.ibeacon.platform.javascript.methods;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Method;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public abstract class JSMethod_xxx extends ScriptableObject {

	/**
	 * Names come in pairs: an even index holds the Java method declared on the subclass, and the
	 * next odd index holds the name it takes in the script scope.
	 */
	public abstract String[] getMethodName();
	/**
	 * Holds one parameter-type array per name pair, so entry k belongs to names 2k and 2k+1.
	 */
	public abstract Class[][] getParamaters();

	/**
	 * Set by attach for use by subclass methods; stays null until attach runs.
	 */
	protected Context js_ctx = null;
	protected Scriptable js_scope = null;

	@Override
	public String getClassName() {
		// Returns the fully qualified Java class name, so each subclass reports its own name.
		return this.getClass().getName();
	}

	/**
	 * attach function to a given scope
	 */
	public void attach ( Context my_ctx, Scriptable my_scope ) throws Exception {
		this.js_ctx = my_ctx;
		this.js_scope = my_scope;

		String[] arr_name = this.getMethodName();
		Class[][] arr_args = this.getParamaters();

		Method m;
		// Steps over the name pairs two at a time; for example, names {"doLog","log"} with params
		// {{String.class}} binds doLog(String) as log. Only methods declared directly on the
		// concrete class are found. A missing method aborts with NoSuchMethodException, and pairs
		// bound before it stay in the scope.
		for (int i = 0; i < arr_name.length; i = i + 2) {
			try {
				m = this.getClass().getDeclaredMethod(arr_name[i], arr_args[i / 2]);
			} catch (NoSuchMethodException e) {
				throw e;
			}
			my_scope.put(arr_name[i + 1], my_scope, new FunctionObject(arr_name[i + 1], m, this));
		}

	}
	
	/**
	 * Maps null, or the text "undefined" in any casing (such as "Undefined"), to null; every other
	 * string is returned as is.
	 */
	public static String convertFromJSString(String obj) throws Exception {
		if (obj==null) {
			return null;
		} else if (obj.equalsIgnoreCase("undefined")) {
			return null;
		}
		return obj;
	}

	/**
	 * Script objects and arrays become Gson trees; strings, numbers and booleans pass through;
	 * null and Undefined give null; any other type throws.
	 */
	public static Object convertFromJSObject(Object obj) throws Exception {
		if (obj==null) {
			return null;
		} else if ( obj instanceof Undefined ) {
			return null;				
		} else if (obj instanceof NativeObject) {
			return convertJsonFromJS(obj);
		} else if (obj instanceof NativeArray) {
			return convertJsonFromJS(obj);
		} else if (obj instanceof String) {
			return obj;
		} else if (obj instanceof Number) {
			return obj;
		} else if (obj instanceof Boolean) {
			return obj;
		}
		
		throw new Exception("Invalid JS Type :" + obj.getClass().getName() );
	}

	/**
	 * Java null becomes Undefined, Gson trees become native objects, and strings, numbers and
	 * booleans pass through; any other type throws.
	 */
	public static Object convertToJSObject ( Context ctx, Scriptable scope, Object obj ) throws Exception {

		if (obj==null) {
			return Undefined.instance;
		} else if ( obj instanceof JsonElement ) {
			return convertJsonToJS(ctx, scope, (JsonElement) obj);	
		} else if ( obj instanceof String ) {
			return (String)obj;
		} else if ( obj instanceof Number ) {
			return (Number)obj;
		} else if ( obj instanceof Boolean ) {
			return (Boolean)obj;
		}

		throw new Exception("Invalid Java Type :" + obj.getClass().getName() );

	}

	private static Object convertJsonToJS(Context ctx, Scriptable scope, JsonElement json) throws Exception {

		if (json==null) {
			return Undefined.instance;
		} else if ( json instanceof JsonNull ) {
			return Undefined.instance;
		} else if ( json instanceof JsonPrimitive ) {

			JsonPrimitive pri = (JsonPrimitive) json;

			if ( pri.isString() ) {
				return pri.getAsString();
			} else if  ( pri.isBoolean() ) {
				return pri.getAsBoolean();
			} else if  ( pri.isNumber() ) {
				return pri.getAsNumber();
			}

			throw new Exception("Invalid Json(java) type " + json.getClass().getName() + " : " + json.toString() );

		} else if ( json instanceof JsonObject ) {

			// Copies each key in Gson entry order and converts its value recursively.
			Scriptable js_obj = ctx.newObject(scope);
			JsonObject jso = (JsonObject)json;
			for (Map.Entry<String,JsonElement> entry : jso.entrySet() ) {
				js_obj.put(entry.getKey(), js_obj, convertJsonToJS(ctx, scope, entry.getValue()) );
			}

			return js_obj;

		} else if ( json instanceof JsonArray ) {

			JsonArray jso = (JsonArray) json;

			// Elements keep their positions; for example, [1,"a"] becomes a native array with two
			// slots.
			Object[] objArray = new Object[jso.size()];

			int i = 0;
			for (JsonElement elem : jso) {
				objArray[i] = convertJsonToJS(ctx, scope, elem);
				i = i + 1;
			}

			return ctx.newArray(scope,objArray);

		}

		throw new Exception("Invalid Json(java) type " + json.getClass().getName() + " : " + json.toString() );

	}

	/**
	 * Null becomes JsonNull. Object keys are turned into strings, so a numeric key 0 becomes "0".
	 * A value of any unhandled type, such as a nested Undefined, reaches the final throw.
	 */
	private static JsonElement convertJsonFromJS(Object obj) throws Exception {
		if ( obj == null ) {
			return JsonNull.INSTANCE;
		} else if ( obj instanceof Number ) {
			return new JsonPrimitive((Number)obj);
		} else if ( obj instanceof Boolean ) {
			return new JsonPrimitive((Boolean)obj);
		} else if ( obj instanceof String ) {
			return new JsonPrimitive((String)obj);
		} else if (obj instanceof NativeArray) {
			JsonArray jsonArray = new JsonArray();
			NativeArray arr = (NativeArray )obj;
			for (Object elem : arr) {
				jsonArray.add(convertJsonFromJS(elem));
			}
			return jsonArray;
		} else if (obj instanceof NativeObject) {
			JsonObject json = new JsonObject();
			NativeObject nat_obj = (NativeObject)obj;
			for (Object key : nat_obj.keySet()) {
				json.add(key.toString(), convertJsonFromJS( nat_obj.get(key)) );
			}
			return json;
		}
		
		throw new Exception("Invalid Json(js) type " + obj.getClass().getName() + " : " + obj.toString() );
	}

}
